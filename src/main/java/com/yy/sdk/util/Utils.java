/*
 * Static helpers for an Android client: reading connectivity and telephony state, packing IPv4
 * addresses into ints, hashing, picking random addresses, crash-tolerant file storage, TEA
 * encryption, and a few preference and formatting helpers. The network methods share the
 * MODE_SET_2G and MODE_SET_3G subtype sets built in the static block. getConnectionMagic builds
 * its key by calling getMyNetworkType, getSimOperatorType and getWifiSSID in turn. str2Ip,
 * getIPArray and getIpString all keep the first octet in the low byte, so values pass between them
 * unchanged. readFileLocked, writeFileLocked and clearFileLocked share a ".bak" companion file
 * that lets a read recover from an interrupted write, and teaEncrypt works on int arrays that
 * byteArrayToIntArray and intArrayToByteArray convert from and to little-endian bytes.
 */
package com.yy.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.yy.sdk.proto.IpInfo;
import com.yy.sdk.proto.lbs.CImLinkdInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Utils {

    /**
     * Suffix strings returned by getNetworkType and mapped back to the NET_* ints by
     * translateNetType; the empty Unknown value maps to NET_UNKNOWN_TYPE there.
     */
    public static class NetworkType {
        public static final String Unknown = "";
        public static final String Wifi = ",w";
        public static final String Mobile2G = ",2";
        public static final String Mobile3G = ",3";
    }

    /**
     * NET_* codes returned by getMyNetworkType and translateNetType and taken by
     * getConnectionBaseTime and getConnectionMagic.
     */
    public final static int NET_WIFI = 1;

    public final static int NET_2G = 2;

    public final static int NET_3G = 3;

    public final static int NET_UNKNOWN_TYPE = 5;

    /**
     * Mobile subtype values compared against NetworkInfo.getSubtype(), filled once in the static
     * block below. A subtype in neither set counts as 3G in getNetworkType but as NET_UNKNOWN_TYPE
     * in getMyNetworkType.
     */
    public final static HashSet<Integer> MODE_SET_3G = new HashSet<Integer>();
    public final static HashSet<Integer> MODE_SET_2G = new HashSet<Integer>();

    private static final String TAG = "lorlator-util";

    public final static int SIM_OPERATOR_UNKNOWN = 0;

    public final static int SIM_OPERATOR_CM = 1;

    public final static int SIM_OPERATOR_CT = 3;

    public final static int SIM_OPERATOR_CU = 2;

    /**
     * Amount added to the running sum before each TEA round in teaEncrypt; int overflow wraps the
     * sum modulo 2^32.
     */
    private static final int TEA_DELTA = 0x9e3779b9;

    private static final int TEA_SUM = 0xc6ef3720;

    /**
     * Filled by isSysPhoneIdle on its first call from whatever Context is passed then; later calls
     * reuse it and ignore their own Context.
     */
    private static TelephonyManager sTelMgr = null;

    static {
        MODE_SET_2G.add(1);
        MODE_SET_2G.add(2);
        MODE_SET_2G.add(4);
        MODE_SET_2G.add(7);
        MODE_SET_2G.add(11);

        MODE_SET_3G.add(3);
        MODE_SET_3G.add(5);
        MODE_SET_3G.add(6);
        MODE_SET_3G.add(8);
        MODE_SET_3G.add(9);
        MODE_SET_3G.add(10);
        MODE_SET_3G.add(12);
        MODE_SET_3G.add(13);
        MODE_SET_3G.add(14);
        MODE_SET_3G.add(15);

    }

    /**
     * Language codes returned by getCurLanguageType.
     */
    private static final short LANGUAGE_ZH_CN = 1;
    private static final short LANGUAGE_EN = 2;
    private static final short LANGUAGE_ZH_TW = 3;
    private static final short LANGUAGE_DE = 4;
    private static final short LANGUAGE_FR = 5;
    private static final short LANGUAGE_JA = 6;
    private static final short LANGUAGE_RU = 7;
    private static final short LANGUAGE_ES = 8;
    private static final short LANGUAGE_PT = 9;

    private static final short LANGUAGE_KO = 10;
    private static final short LANGUAGE_AR = 11;

    private static final short LANGUAGE_ID = 12;

    /**
     * If the telephony service is missing, the null TelephonyManager raises the
     * NullPointerException caught below, and the empty-string default is returned.
     */
    public static String getSimOperator(Context context) {
        String operator = "";
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            operator = tm.getSimOperator();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return operator;
    }

    /**
     * Any non-digit character collapses the whole result to "0", while an empty or null operator
     * string is returned unchanged. Unlike getSimOperator, this method does not catch a missing
     * telephony service.
     */
    public static String getMccMncCode(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String strNetOperator = telMgr.getNetworkOperator();
        if (!TextUtils.isEmpty(strNetOperator)) {
            for (int i = 0; i < strNetOperator.length(); i++) {
                int code = strNetOperator.charAt(i);
                if (!Character.isDigit(code)) {
                    strNetOperator = "0";
                    break;
                }
            }
        }
        Log.v("lorlator-call", "network operator=" + strNetOperator);
        return strNetOperator;
    }

    /**
     * Matches the SIM operator string exactly against fixed lists, e.g. "46001" gives
     * SIM_OPERATOR_CU (2). An empty or unlisted string stays SIM_OPERATOR_UNKNOWN.
     */
    public static int getSimOperatorType(Context context) {
        String operator = getSimOperator(context);
        int opName = SIM_OPERATOR_UNKNOWN;
        if (!TextUtils.isEmpty(operator)) {
            if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
                opName = SIM_OPERATOR_CM;
            } else if (operator.equals("46001") || operator.equals("46006")) {
                opName = SIM_OPERATOR_CU;
            } else if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011") || operator.equals("46099")) {
                opName = SIM_OPERATOR_CT;
            }
        }
        return opName;
    }

    public static String getConnectionMagic(Context context) {
        int networkType = getMyNetworkType(context);
        int operatorType = getSimOperatorType(context);
        return getConnectionMagic(context, networkType, operatorType);
    }

    /**
     * On Wi-Fi the key is "Wifi" plus the SSID. On any other network type it is "Operator" plus
     * the operator code, e.g. operatorType 2 gives "Operator2". Because the branches are
     * exclusive, Wi-Fi with no readable SSID returns null without trying the operator branch.
     */
    public static String getConnectionMagic(Context context, int networkType, int operatorType) {
        if (networkType == NET_WIFI) {
            String ssid = Utils.getWifiSSID(context);
            if (!TextUtils.isEmpty(ssid))
                return "Wifi" + ssid;
        } else if (operatorType != SIM_OPERATOR_UNKNOWN) {
            return "Operator" + operatorType;
        }
        // can't generate a magic
        return null;
    }

    /**
     * Lowercase hex MD5 of the string's bytes in the platform default charset, 32 characters long.
     * Any failure is logged and yields an empty string rather than null.
     */
    public static String md5(String s) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(s.getBytes());
            sb.append(bytesToHexString(digest));
        } catch (Exception e) {
            Log.e(TAG, "md5", e);
        }
        return sb.toString();
    }

    /**
     * Same as the String overload, but hashes the given bytes directly.
     */
    public static String md5(byte[] bs) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(bs);
            sb.append(bytesToHexString(digest));
        } catch (Exception e) {
            Log.e(TAG, "md5", e);
        }
        return sb.toString();
    }

    /**
     * Masking with 0xFF turns a signed byte into 0..255, and values under 16 get a leading zero so
     * each byte is exactly two digits, e.g. {0x0A, -1} gives "0aff". An empty array gives an empty
     * string.
     */
    public static String bytesToHexString(byte[] bs) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bs) {
            int v = b & 0xFF;
            if (v < 16)
                sb.append("0");
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    /**
     * Splits an int whose low byte holds the first octet, the layout str2Ip produces, into bytes
     * in octet order; 0x04030201 gives {1,2,3,4}.
     */
    public static byte[] getIPArray(int ip) {
        byte[] ipAddr = new byte[4];

        ipAddr[0] = (byte) ip;
        ipAddr[1] = (byte) (ip >>> 8);
        ipAddr[2] = (byte) (ip >>> 16);
        ipAddr[3] = (byte) (ip >>> 24);
        return ipAddr;
    }

    public static String getIpString(int ip) {
        return (ip & 0xFF) + "." + (ip >>> 8 & 0xFF) + "." + (ip >>> 16 & 0xFF)
                + "." + (ip >>> 24 & 0xFF);
    }

    /**
     * Inverse of getNetworkType's suffixes; null, "" or any other string gives NET_UNKNOWN_TYPE.
     */
    public static int translateNetType(String netTypeStr) {
        if (NetworkType.Wifi.equals(netTypeStr))
            return NET_WIFI;

        if (NetworkType.Mobile2G.equals(netTypeStr))
            return NET_2G;

        if (NetworkType.Mobile3G.equals(netTypeStr))
            return NET_3G;

        return NET_UNKNOWN_TYPE;
    }

    /**
     * Returns "" when no network is active or the active one is neither Wi-Fi nor mobile. A mobile
     * subtype in neither set is logged and reported as Mobile3G.
     */
    public static String getNetworkType(Context context) {
        String network = "";
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            int type = netInfo.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                network = NetworkType.Wifi;
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                int subType = netInfo.getSubtype();
                if (MODE_SET_2G.contains(subType)) {
                    network = NetworkType.Mobile2G;
                } else if (MODE_SET_3G.contains(subType)) {
                    network = NetworkType.Mobile3G;
                } else {
                    Log.w(TAG, "[getNetworkType]unknown mobile subtype:"
                            + subType + ", consider as 3G.");
                    network = NetworkType.Mobile3G;
                }
            }
        }
        return network;
    }

    /**
     * Checks mobile, then Wi-Fi, then the active network, and returns true as soon as one is
     * connected or connecting. Each check has its own try, so a NullPointerException in one still
     * lets the next run.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan != null) {
            try {
                NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mobileInfo != null && mobileInfo.isConnectedOrConnecting()) {
                    return true;
                }
            } catch (NullPointerException e) {
                Log.w(TAG, "get mobile network info failed", e);
            }

            try {
                NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiInfo != null && wifiInfo.isConnectedOrConnecting()) {
                    return true;
                }
            } catch (NullPointerException e) {
                Log.w(TAG, "get wifi network info failed", e);
            }

            try {
                NetworkInfo activeInfo = conMan.getActiveNetworkInfo();
                if (activeInfo != null && activeInfo.isConnectedOrConnecting()) {
                    return true;
                }
            } catch (NullPointerException e) {
                Log.w(TAG, "get active network info failed", e);
            }
        }

        return false;
    }

    /**
     * Integer twin of getNetworkType with the same branches, except that an unlisted mobile
     * subtype stays NET_UNKNOWN_TYPE instead of counting as 3G.
     */
    public static int getMyNetworkType(Context ctx) {
        int net = NET_UNKNOWN_TYPE;
        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            int type = netInfo.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                net = NET_WIFI;
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                int subType = netInfo.getSubtype();
                if (MODE_SET_2G.contains(subType)) {
                    net = NET_2G;
                } else if (MODE_SET_3G.contains(subType)) {
                    net = NET_3G;
                } else {
                    net = NET_UNKNOWN_TYPE;

                }
            }
        }
        return net;
    }

    /**
     * Returns null unless the active network is Wi-Fi; any error while reading the connection info
     * is swallowed and also yields null.
     */
    public static String getWifiSSID(Context ctx) {
        String name = null;
        if (getMyNetworkType(ctx) == NET_WIFI) {
            try {
                WifiManager mng = (WifiManager) ctx
                        .getSystemService(Context.WIFI_SERVICE);

                WifiInfo wifiInfo = mng.getConnectionInfo();
                if (wifiInfo != null) {
                    name = wifiInfo.getSSID();
                }
            } catch (Throwable tt) {

            }
        }

        return name;
    }

    /**
     * Returns a signal bucket from 0 to 4 via calculateSignalLevel with 5 levels. It also returns
     * 0 when not on Wi-Fi or on failure, so callers cannot tell those cases from the weakest
     * level.
     */
    public static int getWifiSignal(Context ctx) {
        if (getMyNetworkType(ctx) == NET_WIFI) {
            try {
                WifiManager mng = (WifiManager) ctx
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = mng.getConnectionInfo();
                return WifiManager
                        .calculateSignalLevel(wifiInfo.getRssi(), 5);
            } catch (Exception ex) {
                Log.w("lorlator-call", "detect isWifiSignalWeak fail", ex);
            }
        }

        return 0;
    }

    /**
     * Base timeout in milliseconds: 2000 on Wi-Fi, 3000 on 3G, and 4000 on 2G and on any other
     * value, including NET_UNKNOWN_TYPE.
     */
    public static int getConnectionBaseTime(int networkType) {
        int connTimeout = 4000;
        if (networkType == NET_WIFI) {
            connTimeout = 2000;
        } else {
            if (networkType == NET_3G) {
                connTimeout = 3000;
            } else if (networkType == NET_2G) {
                connTimeout = 4000;
            }
        }

        return connTimeout;
    }

    public static int str2Ip(String ip) {
        try {
            InetAddress ipAddr = InetAddress.getByName(ip);
            byte[] bytes = ipAddr.getAddress();

            int a = byte2int(bytes[0]);
            int b = byte2int(bytes[1]);
            int c = byte2int(bytes[2]);
            int d = byte2int(bytes[3]);

            return d << 24 | c << 16 | b << 8 | a;
        } catch (UnknownHostException e) {
            return 0;
        }
    }

    /**
     * Unsigned value of a byte, built from the low 7 bits plus bit 7 when the byte is negative,
     * e.g. (byte)0xC8 gives 0x48 | 0x80 = 200; the result is the same as b & 0xFF.
     */
    private static int byte2int(byte b) {
        int l = b & 0x07f;

        if (b < 0) {
            l |= 0x080;
        }
        return l;
    }

    /**
     * Reports idle only when the system call state and YYPhoneStateListener agree. The listener is
     * queried on every call, before the system state is compared.
     */
    public static boolean isSysPhoneIdle(Context ctx) {
        if (sTelMgr == null) {
            sTelMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        }

        boolean isphoneidle = YYPhoneStateListener.getInstance().isPhoneIdle();
        return sTelMgr.getCallState() == TelephonyManager.CALL_STATE_IDLE && isphoneidle;
    }

    /**
     * Builds one IpInfo per link entry, in input order. An IP string that cannot be resolved
     * becomes 0, and both tcpPorts and udpPorts are set from m_vecPort.
     */
    public static List<IpInfo> convertIp(List<CImLinkdInfo> linkds) {
        List<IpInfo> result = new ArrayList<IpInfo>();
        for (CImLinkdInfo linkd : linkds) {
            IpInfo ip = new IpInfo();
            ip.ip = Utils.str2Ip(linkd.m_strIp);
            ip.tcpPorts = linkd.m_vecPort;
            ip.udpPorts = linkd.m_vecPort;
            result.add(ip);
        }
        return result;
    }

    /**
     * Maps the configured locale's language to a LANGUAGE_* code. For Chinese the country decides:
     * "tw" gives ZH_TW and any other country gives ZH_CN. Missing resources, an empty language and
     * any language without a branch below all fall back to ZH_CN.
     */
    public static short getCurLanguageType(Context context) {
        short languageType = LANGUAGE_ZH_CN;
        Resources resources = context.getResources();
        if (resources == null) {
            return languageType;
        }
        Configuration config = resources.getConfiguration();
        String language = config.locale.getLanguage();
        String country = config.locale.getCountry();
        if (TextUtils.isEmpty(language)) {
            languageType = LANGUAGE_ZH_CN;
        } else {
            if (language.equalsIgnoreCase(Locale.CHINESE.getLanguage())) {
                if ("tw".equalsIgnoreCase(country)) {
                    languageType = LANGUAGE_ZH_TW;
                } else {
                    languageType = LANGUAGE_ZH_CN;
                }
            } else if (language.equalsIgnoreCase(Locale.ENGLISH.getLanguage())) {
                languageType = LANGUAGE_EN;
            } else if (language.equalsIgnoreCase(Locale.FRENCH.getLanguage())) {
                languageType = LANGUAGE_FR;
            } else if (language.equalsIgnoreCase(Locale.GERMAN.getLanguage())) {
                languageType = LANGUAGE_DE;
            } else if (language.equalsIgnoreCase(Locale.JAPANESE.getLanguage())) {
                languageType = LANGUAGE_JA;
            } else if (language.equalsIgnoreCase(Locale.KOREAN.getLanguage())) {
                languageType = LANGUAGE_KO;
            } else if (language.equalsIgnoreCase("in")) {
                languageType = LANGUAGE_ID;
            } else if (language.equalsIgnoreCase("pt")) {
                languageType = LANGUAGE_PT;
            } else if (language.equalsIgnoreCase("ru")) {
                languageType = LANGUAGE_RU;
            }
        }
        Log.i(TAG, "getCurLanguageType(" + language + ") country(" + country + ") type(" + languageType + ")");
        return languageType;
    }

    /**
     * Returns a random element and removes it from the caller's list, with two fixed cases. A
     * single address is returned but left in the list, and with exactly two the first is removed
     * and returned.
     */
    public static InetAddress getOneRandomAddress(
            ArrayList<InetAddress> addresses) {
        if (addresses == null || addresses.isEmpty())
            return null;

        if (addresses.size() == 1)
            return addresses.get(0);

        if (addresses.size() == 2) {
            return addresses.remove(0);
        }

        // Seeding with the current time means two calls in the same millisecond pick the same
        // index.
        Random random = new Random(System.currentTimeMillis());
        InetAddress addr = addresses.remove(random.nextInt(addresses.size()));
        return addr;
    }

    /**
     * Moves up to count addresses out of addrs into a new list. When addrs holds no more than
     * count, all of them move in order and addrs is emptied. Otherwise count random picks are
     * removed, e.g. 5 addresses with count 2 leave 3 in addrs.
     */
    public static ArrayList<InetAddress> getRandomAddress(
            ArrayList<InetAddress> addrs, int count) {
        ArrayList<InetAddress> retAddrs = new ArrayList<InetAddress>();

        if (addrs == null || addrs.isEmpty() || count <= 0) {
            return retAddrs;
        }

        if (addrs.size() <= count) {
            // retain the original order
            retAddrs.addAll(addrs);
            addrs.clear();
            return retAddrs;
        }

        int i = 0;
        Random random = new Random(System.currentTimeMillis());
        while (i < count) {
            InetAddress addr = addrs.remove(random.nextInt(addrs.size()));
            retAddrs.add(addr);
            ++i;
        }

        return retAddrs;
    }

    /**
     * A null element throws NullPointerException when it is unboxed.
     */
    public static long[] toLongArray(List<Long> phones) {
        long[] ret = new long[phones.size()];
        for (int i = 0; i < phones.size(); ++i) {
            ret[i] = phones.get(i);
        }

        return ret;
    }

    /**
     * Resolves a name inside a fixed subdirectory of the app's private files directory; neither
     * the directory nor the file is created here.
     */
    public static File getPersistentFile(Context context, String fileName) {
        File dir = new File(context.getFilesDir(), "yymeet");
        return new File(dir, fileName);
    }

    /**
     * Not a cryptographic signature: just the package name and the device model joined by a space.
     */
    public static String getSignature(Context ctx) {
        return ctx.getPackageName() + " " + Build.MODEL;
    }

    /**
     * MD5 hex of the DER encoding of the first signing certificate. Any failure, such as an empty
     * signatures array, is logged and returns null.
     */
    public static String getPackageSignature(Context ctx) {
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature sign = packageInfo.signatures[0];
            InputStream is = new ByteArrayInputStream(sign.toByteArray());
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
            return md5(cert.getEncoded());
        } catch (Exception e) {
            Log.w(TAG, "get package signature failed", e);
        }
        return null;
    }

    /**
     * Works with writeFileLocked's backup scheme. A surviving .bak means a write did not finish,
     * so the backup replaces the main file before reading. Returns null when no file exists or the
     * read fails.
     */
    public static byte[] readFileLocked(File file) {
        File backupFile = makeBackupFile(file);
        if (backupFile.exists()) {
            Log.trace(TAG, file.getAbsolutePath() + " restore from backup");
            if (!file.delete()) {
                Log.w(TAG, "readFile delete file " + file.getAbsolutePath() + " failed");
            }

            if (!backupFile.renameTo(file)) {
                Log.w(TAG, "readFile rename file " + file.getAbsolutePath() + " failed");
            }
        }

        if (!file.exists()) {
            return null;
        }

        byte[] bytes = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);

            // The whole file is read into one array, sized from its length cast to int.
            bytes = new byte[(int)file.length()];
            // A short read is only logged; the array is still returned, with its unread tail left
            // as zeros.
            if (fis.read(bytes) != bytes.length) {
                Log.w(TAG, "read file " + file.getAbsolutePath() + " length not equal");
            }
        } catch (Exception e) {
            Log.e(TAG, "read file " + file.getPath() + " failed", e);
            bytes = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.w(TAG, "close file " + file.getPath() + " failed", e);
                }
            }
        }

        return bytes;
    }

    /**
     * Before writing, the current contents are kept as .bak. If a .bak already exists, that older
     * copy is kept as the last complete version and the main file is dropped. The backup is
     * deleted only after the data is written and synced, so a failed write leaves it for
     * readFileLocked to restore.
     */
    public static void writeFileLocked(File file, byte[] bytes) {
        File backupFile = makeBackupFile(file);
        if (file.exists()) {
            if (!backupFile.exists()) {
                if (!file.renameTo(backupFile)) {
                    Log.w(TAG, "writeFile rename file " + file.getAbsolutePath() + " failed");
                }
            } else {
                /* backup file exist, only delete the current file */
                if (!file.delete()) {
                    Log.w(TAG, "writeFile delete file " + file.getAbsolutePath() + " failed");
                }
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(bytes);
            // Forces the bytes to disk before the backup is removed; without this, a crash could
            // lose both copies.
            fos.getFD().sync();
            fos.close();

            backupFile.delete();
        } catch (Exception e) {
            Log.e(TAG, "write file " + file.getPath() + " failed", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.w(TAG, "close file " + file.getPath() + " failed", e);
                }
            }
        }
    }

    /**
     * Removes both the file and its backup so that readFileLocked cannot restore old contents.
     */
    public static void clearFileLocked(File file) {
        File backupFile = makeBackupFile(file);
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "delete file " + file.getAbsolutePath() + " failed");
        }

        if (backupFile.exists() && !backupFile.delete()) {
            Log.w(TAG, "delete backup file " + file.getAbsolutePath() + " failed");
        }
    }

    /**
     * Backup path is the main path with ".bak" appended; all three file methods use this same
     * name.
     */
    private static File makeBackupFile(File mainFile) {
        return new File(mainFile.getPath() + ".bak");
    }

    /**
     * Prints both ints as unsigned values, e.g. uid -1 and ssrcId 5 give "4294967295-5".
     */
    public static String genStringCallId(int uid, int ssrcId) {
        return (uid & 0xFFFFFFFFL) + "-" + (ssrcId & 0xFFFFFFFFL);
    }

    /**
     * Reads each four bytes as one little-endian int, e.g. {1,0,0,0,0,1,0,0} gives {1, 256}. Null
     * returns null, and a length not divisible by 4 throws.
     */
    public static int[] byteArrayToIntArray(byte[] array) {
        if (array == null) {
            return null;
        }

        if (array.length % 4 != 0) {
            throw new IllegalArgumentException("byte array length should be a multiple of 4.");
        }

        int[] ints = new int[array.length / 4];
        ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).
            asIntBuffer().get(ints);
        return ints;
    }

    /**
     * Inverse of byteArrayToIntArray: each int becomes four little-endian bytes, so {256} gives
     * {0,1,0,0}. Null returns null.
     */
    public static byte[] intArrayToByteArray(int[] array) {
        if (array == null) {
            return null;
        }

        ByteBuffer bb = ByteBuffer.allocate(array.length * 4);
        bb.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(array);
        return bb.array();
    }

    /**
     * Encrypts each pair of ints as one 64-bit block, using 32 rounds under a four-int key. The
     * result goes to a new array and plainText is left unchanged. An odd length, or a key other
     * than four ints, throws.
     */
    public static int[] teaEncrypt(int[] plainText, int[] key) {
        if (plainText.length % 2 != 0) {
            throw new IllegalArgumentException("value length should be even.");
        }

        if (key.length != 4) {
            throw new IllegalArgumentException("key length should be 4.");
        }

        int[] cipherText = new int[plainText.length];

        int k0 = key[0];
        int k1 = key[1];
        int k2 = key[2];
        int k3 = key[3];

        for (int i = 0; i < plainText.length; i += 2) {
            int v0 = plainText[i];
            int v1 = plainText[i + 1];

            // sum restarts for every block, so identical plaintext pairs give identical cipher
            // pairs.
            int sum = 0;
            for (int j = 32; j > 0; --j) {
                sum += TEA_DELTA;
                // + binds tighter than ^, so this is ((v1 << 4) + k0) ^ (v1 + sum) ^ ((v1 >>> 5) +
                // k1). Here >>> shifts in zeros, and every addition wraps modulo 2^32.
                v0 += (v1 << 4) + k0 ^ v1 + sum ^ (v1 >>> 5) + k1;
                // Uses the v0 just updated on the line above, so these two lines must stay in this
                // order.
                v1 += (v0 << 4) + k2 ^ v0 + sum ^ (v0 >>> 5) + k3;
            }

            cipherText[i] = v0;
            cipherText[i + 1] = v1;
        }

        return cipherText;
    }

    /**
     * Returns 0 if the package info cannot be read.
     */
    public static int getPackageVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * commit writes synchronously before returning, and the method returns true without looking at
     * commit's result.
     */
    public static boolean saveIncomingBoardCast(Context context, String boardcast) {
        SharedPreferences.Editor sharedata = context.getSharedPreferences(BOARD_CAST_SP, 0)
                .edit();
        sharedata.putString(INCOMING_CALL_BOARD_CAST_KEY, boardcast);
        sharedata.commit();
        return true;
    }

    /**
     * Returns "" when nothing has been saved.
     */
    public static String getIncomingBoardCast(Context context) {
        SharedPreferences sharedata = context.getSharedPreferences(BOARD_CAST_SP, 0);
        return sharedata.getString(INCOMING_CALL_BOARD_CAST_KEY, "");
    }

    /**
     * Preferences file name and key shared by the two methods above.
     */
    private static String BOARD_CAST_SP = "BoardCastSp";
    private static String INCOMING_CALL_BOARD_CAST_KEY = "incomingBoardCast";

    /**
     * Two-digit year, month and day, an underscore, then 24-hour hours, minutes and seconds, in
     * the default locale read when the class loads.
     */
    private static final SimpleDateFormat DATE_FORMAT_yyMMdd_HHmmss = new SimpleDateFormat("yyMMdd_HHmmss", Locale.getDefault());

    public static String getFormatedTime(Date date) {
        return DATE_FORMAT_yyMMdd_HHmmss.format(date);
    }
}
