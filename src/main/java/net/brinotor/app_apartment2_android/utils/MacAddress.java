/*
 * Finds a MAC address for the device. getMacAddress prefers Wi-Fi: it asks WifiManager, then runs
 * cat on the wlan0 sysfs file. getMacATV tries eth0 first through EthMacAddress.getATVMAC, falls
 * back to a new MacAddress's Wi-Fi lookup, and returns the result without colons and in lowercase.
 */
package net.brinotor.app_apartment2_android.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class MacAddress {
    /**
     * Once this holds a value, later getMacAddress calls on the same instance skip the file read.
     * They keep that value unless WifiManager reports a usable address.
     */
    private String macAddress = "";
    private Context ctx;

    public MacAddress(Context context) {
        ctx = context;
        macAddress = "";
    }

    /**
     * Uses the WifiManager address first, unless it is the placeholder 02:00:00:00:00:00 that
     * Android 6 and later give every app, then the first line of /sys/class/net/wlan0/address.
     * Returns "" when both fail, never null.
     */
    public String getMacAddress() {

        try {
            WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();

            if (info.getMacAddress() != null && !info.getMacAddress().equals("")
                    && !info.getMacAddress().equals("02:00:00:00:00:00")) {
                macAddress = info.getMacAddress();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        if (macAddress.equals("")) {
            try {
                // exec splits the command on spaces and runs cat with no shell. Only the first
                // line of its output is read.
                Process e = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
                InputStreamReader ir = new InputStreamReader(e.getInputStream());
                LineNumberReader input = new LineNumberReader(ir);
                String str = "";
                String nextLine = "";
                while (str != null) {
                    str = input.readLine();
                    if (str != null) {
                        nextLine = str.trim();
                        break;
                    }
                }
                // If there is no output or the first line is blank, macAddress stays as it was.
                if (!nextLine.equals("")) {
                    macAddress = nextLine;
                }
                System.out.println("macSerial" + nextLine);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return macAddress;
    }

    /**
     * For example, "00:1A:2B:3C:4D:5E" becomes "001a2b3c4d5e". The broad catch also covers a
     * NullPointerException from getATVMAC, which leads to the Wi-Fi fallback.
     */
    public String getMacATV() {
        String macString = "";
        try {
            macString = new EthMacAddress(ctx).getATVMAC();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(macString==null|| macString.equals("")) {
            macString = new MacAddress(ctx).getMacAddress();
            Log.d("MacAddress","wifi mac:" + macString);

        }
        macString = macString.replace(":","").trim();

        Log.d("getMacaddress()", "MacAdd is " + macString);

        return macString.toLowerCase();
    }
}
