/*
 * Reads the device's eth0 hardware address in several ways and returns it as text.
 * getEthMacAddress reads the sysfs file first, then the NetworkInterface bytes. getMacAddress3 and
 * getMacaddress fall back to the Wi-Fi lookup in MacAddress when that gives nothing, and
 * getMacaddress also strips the colons. getATVMAC builds the address only from NetworkInterface,
 * through bytes2HexString and getValidString. getMacAddress reads a system property by reflection
 * instead.
 */
package net.brinotor.app_apartment2_android.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;

public class EthMacAddress {
    /**
     * After construction, only getEthMacAddress writes this field, so it keeps the last result
     * that method produced.
     */
    private String EthmacAddress = "";
    private Context ctx;

    public EthMacAddress(Context context) {
        ctx = context;
        EthmacAddress = "";
    }

    /**
     * Calls the hidden static android.os.SystemProperties.get by reflection, so the receiver
     * passed to invoke is ignored. Any failure, such as a missing class or method or a refused
     * access, yields "".
     */
    public String getMacAddress() {
        String macSerial = "";

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            macSerial = (String) get.invoke(c, "ubootenv.var.ethaddr");

        } catch (Exception e) {
            e.printStackTrace();
            macSerial = "";
        }
        return macSerial;
    }

    public String getMacAddress3() {
        Boolean hasProceeded = false;
        String MacAdd = "";

        try {
            MacAdd = getEthMacAddress();

        } catch (Exception e) {

        }


        // Null comes from a read failure or a failed NetworkInterface lookup, and "" from an empty
        // result. Either way the Wi-Fi address is used instead, which MacAddress returns as ""
        // rather than null.
        if (MacAdd == null || MacAdd.equals("")) {
            MacAddress mac = new MacAddress(ctx);
            MacAdd = mac.getMacAddress();
            System.out.println("wifi mac" + MacAdd);

        }

        Log.d("getMacaddress()", "MacAdd is " + MacAdd);

        return MacAdd;
    }

    public String getEthMacAddress() {


        try {
            String strMacAddr = null;
            // The assignment inside the condition stores the file text in the field, trimmed of the
            // file's line break. Only an empty file falls back to the NetworkInterface
            // lookup. A read failure returns null, not "".
            if ((EthmacAddress = loadFileAsString("/sys/class/net/eth0/address").trim()).equals("")) {
                strMacAddr = getEthMacaddress2();
                EthmacAddress = strMacAddr;
            }


        } catch (IOException e) {

            e.printStackTrace();
            return null;
        }
        return EthmacAddress;
    }

    /**
     * Returns the whole file, line breaks included, read in 1024-character chunks. This is why
     * getEthMacAddress trims the result.
     */
    public String loadFileAsString(String fileName) throws java.io.IOException {
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(
                new FileReader(fileName));
        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
    }

    /**
     * Joins the eth0 bytes as uppercase pairs separated by colons, for example {0x0A, 0x1B}
     * becomes "0A:1B". Any exception, including an absent interface (getByName gives null) or a
     * null address, returns null.
     */
    private String getEthMacaddress2() {
        try {
            NetworkInterface ni = NetworkInterface.getByName("eth0");
            byte[] mac = ni.getHardwareAddress();
            StringBuffer buf = new StringBuffer();
            for (int idx = 0; idx < mac.length; idx++) {
                if (idx != 0) {
                    buf.append(':');
                }
                System.out.println("b:" + (mac[idx] & 0xFF));
                // The & 0xFF turns the signed byte into 0..255, so (byte) -1 becomes 255 and then
                // "ff". A single digit is padded, so 0x0A gives "a" and then "0a".
                String s = Integer.toHexString(mac[idx] & 0xFF);
                if (s.length() == 1) {
                    s = "0" + s;
                }
                buf.append(s);
            }
            return buf.toString().toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getMacaddress() {
        String MacAdd = "";

        try {
            MacAdd = getEthMacAddress();

        } catch (Exception e) {

        }


        if (MacAdd == null || MacAdd.equals("")) {
            MacAddress mac = new MacAddress(ctx);
            MacAdd = mac.getMacAddress();
            System.out.println("wifi mac" + MacAdd);

        }
        // Removes the separators, so "00:11:22:AA:BB:CC" becomes "001122AABBCC". If both lookups
        // fail, the result is "".
        MacAdd = MacAdd.replace(":", "").trim();

        Log.d("getMacaddress()", "MacAdd is " + MacAdd);

        return MacAdd;
    }

    /**
     * Only SocketException is caught here. Other exceptions, such as a NullPointerException when
     * eth0 or its address is absent, reach the caller.
     */
    public String getATVMAC() {
        try {
            NetworkInterface ni = NetworkInterface.getByName("eth0");
            byte[] mac = ni.getHardwareAddress();
            String macStr = bytes2HexString(mac);
            if ("".equals(macStr)) {
                macStr = null;
            } else {
                macStr = macStr.toUpperCase();
            }

            String macString = getValidString(macStr);

            return macString;
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return "";
    }
    /**
     * Two uppercase hex digits per byte with no separator, for example {0x00, 0x1A} gives "001A".
     * An empty array gives "".
     */
    public static String bytes2HexString(byte[] b) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            buffer.append(hex.toUpperCase());
        }
        return buffer.toString();
    }
    /**
     * Needs a non-null string. Tracing "A1B2C3": the regex appends a colon after each pair, giving
     * "A1:B2:C3:", and the substring then drops the final colon.
     */
    private static String getValidString(String mac) {
        String macString = mac.replaceAll("(.{2})", "$1:");
        //得到一共有17个字符，去掉最后一个:
        return macString.substring(0, macString.length() - 1);
    }
}
