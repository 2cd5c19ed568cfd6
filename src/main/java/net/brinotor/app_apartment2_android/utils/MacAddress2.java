/*
 * Finds a MAC address for the device in the same way as MacAddress, but nests its own copy of the
 * eth0 reader as an inner class. getMacAddress prefers the WifiManager address, then the wlan0
 * sysfs file. getMacATV tries the inner class's getATVMAC first and falls back to Wi-Fi. The inner
 * class's own Wi-Fi fallbacks in getMacAddress3 and getMacaddress call the top-level MacAddress,
 * not this class.
 */
package net.brinotor.app_apartment2_android.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;

public class MacAddress2 {
    /**
     * Stays set across calls to getMacAddress. A stored value stops later calls from reading the
     * file again, though a usable WifiManager address still replaces it.
     */
    private String macAddress = "";
    private Context ctx;

    public MacAddress2(Context context) {
        ctx = context;
        macAddress = "";
    }

    /**
     * Uses the WifiManager address first, unless it is the placeholder 02:00:00:00:00:00 of
     * Android 6 and later, then the first trimmed line of /sys/class/net/wlan0/address. Returns ""
     * when both fail, never null.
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
        // The file is read only when WifiManager gave nothing usable and no earlier call stored an
        // address.
        if (macAddress.equals("")) {
            try {
                // The command is split on spaces and cat runs directly, with no shell. Its
                // standard output is read through the process's input stream.
                Process e = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
                InputStreamReader ir = new InputStreamReader(e.getInputStream());
                LineNumberReader input = new LineNumberReader(ir);
                String str = "";
                String nextLine = "";
                // The loop stops at the first line. If the stream ends at once, nextLine stays ""
                // and macAddress is unchanged.
                while (str != null) {
                    str = input.readLine();
                    if (str != null) {
                        nextLine = str.trim();
                        break;
                    }
                }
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
     * For example, eth0 "00:1A:2B:3C:4D:5E" becomes "001a2b3c4d5e". If neither eth0 nor Wi-Fi
     * yields an address, the result is "".
     */
    public String getMacATV() {
        String macString = "";
        try {
            // The inner class is not static, so this instance becomes its enclosing object. The
            // broad catch also handles a NullPointerException thrown when eth0 is absent.
            macString = new MacAddress2.EthMacAddress(ctx).getATVMAC();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(macString==null|| macString.equals("")) {
            // A new instance is used, so this lookup starts with an empty macAddress and always
            // tries the file if WifiManager fails.
            macString = new MacAddress2(ctx).getMacAddress();
            Log.d("MacAddress","wifi mac:" + macString);

        }
        macString = macString.replace(":","").trim();

        Log.d("getMacaddress()", "MacAdd is " + macString);

        return macString.toLowerCase();
    }

    /**
     * An inner, non-static copy of the eth0 reader, so it can only be created through a
     * MacAddress2 instance. Its own ctx field hides the outer one.
     */
    public class EthMacAddress {
        private String EthmacAddress = "";
        private Context ctx;

        public EthMacAddress(Context context) {
            ctx = context;
            EthmacAddress = "";
        }

        /**
         * Reads "ubootenv.var.ethaddr" through the static SystemProperties.get by reflection. Any
         * failure returns "".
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


            if (MacAdd == null || MacAdd.equals("")) {
                // Falls back to the top-level MacAddress, so this path never uses the enclosing
                // MacAddress2.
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
                // Stores the trimmed file text (no trailing newline) in the field. Only an empty
                // file triggers the NetworkInterface lookup. A read failure returns null.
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
         * Returns the full file text, line breaks included, in 1024-character chunks. The
         * IOException goes to getEthMacAddress, which turns it into null.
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
         * Produces uppercase colon-separated pairs, for example {0x0A, 0xFF} gives "0A:FF". A
         * missing interface or address causes an exception, which returns null.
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
            // Strips the colons from the result, so "0A:FF" becomes "0AFF". An empty result from
            // both sources stays "".
            MacAdd = MacAdd.replace(":", "").trim();

            Log.d("getMacaddress()", "MacAdd is " + MacAdd);

            return MacAdd;
        }

        /**
         * Builds the address only from NetworkInterface, with colons and in uppercase. Only
         * SocketException is caught, so a NullPointerException for a missing eth0 reaches
         * getMacATV, which catches it.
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
         * Pads each byte to two uppercase digits with no separator, for example {0x05} gives "05".
         */
        public String bytes2HexString(byte[] b) {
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
         * Inserts a colon after each pair and cuts the last character, for example "0AFF" gives
         * "0A:FF:" and then "0A:FF".
         */
        private  String getValidString(String mac) {
            String macString = mac.replaceAll("(.{2})", "$1:");
            //得到一共有17个字符，去掉最后一个:
            return macString.substring(0, macString.length() - 1);
        }
    }
}
