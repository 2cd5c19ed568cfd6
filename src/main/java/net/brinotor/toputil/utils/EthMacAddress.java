/*
 * Looks up the device's Ethernet MAC address in several ways and formats it as text.
 * getEthMacAddress reads the eth0 sysfs file and falls back to the eth0 NetworkInterface.
 * getMacAddress3 and getMacaddress fall back further to MacAddress's Wi-Fi lookup, and the latter
 * strips colons. getATVMAC takes a separate path through NetworkInterface, bytes2HexString and
 * getValidString to build an upper-case colon-separated address.
 */
package net.brinotor.toputil.utils;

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
     * Caches the last value produced by getEthMacAddress; the constructor resets it to empty.
     */
    private String EthmacAddress = "";

    private Context ctx;

    public EthMacAddress(Context context) {
        ctx = context;
        EthmacAddress = "";
    }

    /**
     * Reads the ubootenv.var.ethaddr system property through reflection on the hidden
     * SystemProperties class; the static get ignores the receiver passed to invoke. Returns an
     * empty string if the lookup fails.
     */
    public String getMacAddress() {
        String serial = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            serial = (String) get.invoke(c, "ubootenv.var.ethaddr");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serial;
    }

    public String getMacAddress3() {
        Boolean mac = false;
        String macaddress = "";

        try {
            macaddress = getEthMacAddress();
        } catch (Exception e) {
        }

        // An empty or null Ethernet result switches to the Wi-Fi address, which keeps its colons
        // here.
        if (macaddress == null || macaddress.equals("")) {
            MacAddress macadd = new MacAddress(ctx);
            macaddress = macadd.getMacAddress();
            System.out.println("wifi mac" + macaddress);
        }
        Log.d("getMacaddress()","MacAdd is "+macaddress );
        return macaddress;
    }

    public String getEthMacAddress() {
        try {
            // Trim removes the trailing newline that the sysfs file ends with.
            EthmacAddress = loadFileAsString("/sys/class/net/eth0/address").trim();
            if (EthmacAddress.equals("")||EthmacAddress==null){
                EthmacAddress = getEthMacaddress2();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return EthmacAddress;
    }

    public String loadFileAsString(String fileName) throws IOException {
        // Reads the whole file in chunks of up to 1024 characters and returns it unchanged.
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
    }

    private String getEthMacaddress2() {

        String macSerial = null;
        try {
            NetworkInterface iF = NetworkInterface.getByName("eth0"); // Linux 爲 eth0
            byte[] addr = iF.getHardwareAddress(); // 獲得網卡硬件地址
            StringBuffer mac = new StringBuffer();
            for (int i = 0; i < addr.length; i++) {
                if (i != 0) {
                    mac.append(':');
                }
                System.out.println("b:" + (addr[i] & 0xFF));
                // Masking with 0xFF turns the signed byte into 0..255, e.g. byte -1 becomes 255,
                // "ff"; a single digit such as "a" for 10 is padded to "0a".
                String s = Integer.toHexString(addr[i] & 0xFF);
                if (s.length() == 1) {
                    s = '0' + s;
                }
                mac.append(s);
            }
            macSerial = mac.toString().toUpperCase();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return macSerial;

    }



    public String getMacaddress() {
        String macaddress = "";

        try {
            macaddress = getEthMacAddress();
        } catch (Exception e) {
        }

        if (macaddress == null || macaddress.equals("")) {
            MacAddress macadd = new MacAddress(ctx);
            macaddress = macadd.getMacAddress();
            System.out.println("wifi mac" + macaddress);
        }

        // Colons are removed only after the fallback, so both sources give the same shape, e.g.
        // "0A:FF" becomes "0AFF".
        macaddress = macaddress.replace(":", "").trim();
        Log.d("getMacaddress()","MacAdd is "+macaddress );
        return macaddress;

    }

    public String getATVMAC() {
        String macStr = "";
        try {
            String eth0_mac = null;
            NetworkInterface iF = NetworkInterface.getByName("eth0"); //linux下的乙太網卡名字為eth0
            // Hex digits come back with no separators, e.g. bytes 0x0A and 0xFF give "0AFF".
            String macSrc = bytes2HexString(iF.getHardwareAddress());

            if (macSrc != null && !"".equals(macSrc)) {
                eth0_mac = macSrc.toUpperCase();
            }
            macStr = getValidString(eth0_mac);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return macStr;
    }





    /**
     * 將位元組陣列轉換為十六進位字串
     */
    public static String bytes2HexString(byte[] bArray) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bArray.length; ++i) {
            String sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() == 1) {
                sTemp = "0" + sTemp;
            }

            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * 每兩個字元插入冒號,獲得有效的字串
     */
    private static String getValidString(String eth0_mac) {
        // Appends a colon after every pair, turning "0AFF" into "0A:FF:", then drops the final
        // colon to give "0A:FF".
        String validStr = eth0_mac.replaceAll("(.{2})", "$1:");
        validStr = validStr.substring(0, validStr.length() - 1);
        return validStr;
    }




}
