/*
 * Finds the Wi-Fi MAC address and builds the device identifier used elsewhere. getMacAddress asks
 * WifiManager first and otherwise reads the wlan0 sysfs address through a shell command. getMacATV
 * prefers the Ethernet address from EthMacAddress and falls back to getMacAddress on a fresh
 * instance, then normalizes the result to lower-case hex without colons.
 */
package net.brinotor.toputil.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class MacAddress {


    /**
     * Kept across calls, so a value found earlier is returned again by a later call whose
     * WifiManager lookup fails, because the shell step is then skipped.
     */
    private String macAddress = "";

    private Context ctx;


    public MacAddress(Context ctx) {
        this.ctx = ctx;
        macAddress = "";
    }

    public String getMacAddress() {

        try {
            WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();

            if (wifiInf.getMacAddress() != null && !wifiInf.getMacAddress().equals("")) {
                macAddress = wifiInf.getMacAddress();
            }
        } catch (Exception e) {
        }

        // Only reached when WifiManager gave nothing or threw; only the first line of the command
        // output is used.
        if (macAddress.equals("")) {
            String str = "";
            String macSerial = "";
            try {
                Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
                InputStreamReader ir = new InputStreamReader(pp.getInputStream());
                LineNumberReader input = new LineNumberReader(ir);

                while (str != null) {
                    str = input.readLine();
                    if (str != null) {
                        macSerial = str.trim();// 去空格
                        break;
                    }
                }
                if (!macSerial.equals("")) {
                    macAddress = macSerial;
                }
                System.out.println("macSerial" + macSerial);

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return macAddress;
    }

    public String getMacATV() {
        String tempMac = "";
        try {
            EthMacAddress ethaddr = new EthMacAddress(ctx);
            tempMac = ethaddr.getATVMAC();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exceptions from the Ethernet lookup are caught above, so a failure there also lands on
        // this Wi-Fi fallback.
        if (tempMac == null || tempMac.equals("")) {
            MacAddress macadd = new MacAddress(ctx);
            tempMac = macadd.getMacAddress();
            System.out.println("wifi mac" + tempMac);
        }

        // For example, "0A:FF" ends as "0aff" after colon removal and lower-casing.
        tempMac = tempMac.replace(":", "").trim();
        Log.d("getMacaddress()","MacAdd is "+tempMac );
        return tempMac.toLowerCase();
    }

}
