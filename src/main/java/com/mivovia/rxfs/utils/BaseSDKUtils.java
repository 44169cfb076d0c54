/*
 * Builds device identifiers and returns them as uppercase MD5 hex, reads values from the app's
 * manifest meta-data, writes debug logs only when a static flag is on, and picks and creates a
 * storage directory. getUniqueId, getDeviceId and getLocalMac each pass their raw value through
 * toMD5, and getLocalMac may also use getMacAddress. The flag is shared state: isLog sets it and
 * logD reads it.
 */
package com.mivovia.rxfs.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.UUID;

public class BaseSDKUtils {
    public static String TAG = "WebviewJuHepro";
    /**
     * Off by default. Only isLog changes it, so logD prints nothing until isLog(true) is called.
     */
    private static boolean isLogger = false;

    public BaseSDKUtils() {
    }

    /**
     * Returns "" when there is no meta-data, the key is missing, or any exception occurs.
     * Non-string values go through toString, so an integer 5 comes back as "5".
     */
    public static String getMetaParam(Context context, String keyName) {
        String value = "";

        try {
            ApplicationInfo appInfo = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(appInfo.metaData != null) {
                Object objValue = appInfo.metaData.get(keyName);
                if(objValue != null) {
                    value = objValue.toString();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return value;
    }

    public static boolean isLog(boolean log) {
        isLogger = log;
        return isLogger;
    }

    public static void logD(String tag, String message) {
        if(isLogger) {
            // Prepending "" turns a null message into the text "null".
            Log.d(tag, "" + message);
        }

    }

    /**
     * If androidId is null, concatenation gives "null" plus the serial. A random UUID is used only
     * when androidId is null and the serial is unknown as well, so only then does each call return
     * a different value.
     */
    public static String getUniqueId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String serialNumber = Build.SERIAL;
        String result = androidId + serialNumber;

        try {
            if(androidId == null && Build.UNKNOWN.equals(serialNumber)) {
                result = UUID.randomUUID().toString();
            }

            return toMD5(result).toUpperCase();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            // Falls back to the raw value, not hashed, when MD5 is unavailable.
            return result;
        }
    }

    public static String getDeviceId(Context cx) {
        String devID = "";

        try {
            // checkStatePermission is false below API 23, so on those devices this method always
            // returns "".
            if(checkStatePermission(cx)) {
                TelephonyManager telephonyManager = (TelephonyManager)cx.getSystemService(Context.TELEPHONY_SERVICE);
                // A null device ID makes toMD5 throw a NullPointerException, which the catch turns
                // into "".
                devID = telephonyManager.getDeviceId();
                return toMD5(devID).toUpperCase();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Below API 23, allow keeps its initial false and no permission check runs.
     */
    public static boolean checkStatePermission(Context cx) {
        boolean allow = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(PermissionChecker.checkSelfPermission(cx, Manifest.permission.READ_PHONE_STATE) != PermissionChecker.PERMISSION_GRANTED) {
                allow = false;
            } else {
                allow = true;
            }
        }

        return allow;
    }

    public static String getLocalMac(Context context) {
        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String mac = "";
        if(info != null) {
            try {
                mac = info.getMacAddress();
                Log.d("mac", "mac:" + mac);
                // Newer Android versions report a fixed placeholder; read the real address from the interfaces instead
                if(mac != null && TextUtils.equals(mac, "02:00:00:00:00:00")) {
                    String tempMac = getMacAddress();
                    Log.d("mac", "temp:" + tempMac);
                    if(!TextUtils.isEmpty(tempMac)) {
                        mac = tempMac;
                    }
                }

                // If no interface address is found, the placeholder itself is hashed. A null mac
                // throws inside toMD5 and ends in "".
                return toMD5(mac).toUpperCase();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Returns only the wlan0 address. Addresses of other interfaces overwrite macSerial but are
     * dropped, and the result is "" when no wlan0 has an address or enumeration fails.
     */
    public static String getMacAddress() {
        String macSerial = "";

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while(interfaces.hasMoreElements()) {
                NetworkInterface nif = interfaces.nextElement();
                byte[] macBytes = nif.getHardwareAddress();
                if(macBytes != null && macBytes.length != 0) {
                    StringBuilder macBuilder = new StringBuilder();

                    for(byte b : macBytes) {
                        // Each byte prints as two uppercase hex digits plus a colon, so bytes
                        // 0x0A,0x1B give "0A:1B:" before trimming.
                        macBuilder.append(String.format("%02X:", b));
                    }

                    if(macBuilder.length() > 0) {
                        // Removes the trailing colon. The builder is never empty here because
                        // macBytes has at least one byte.
                        macBuilder.deleteCharAt(macBuilder.length() - 1);
                    }

                    macSerial = macBuilder.toString();
                    Log.d("mac", "interfaceName=" + nif.getName() + ", mac=" + macSerial);
                    if(TextUtils.equals(nif.getName(), "wlan0")) {
                        return macSerial;
                    }
                }
            }

            return "";
        } catch (SocketException ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public static String toMD5(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // getBytes uses the platform default charset, and a null text throws a
        // NullPointerException.
        digest.update(text.getBytes());
        byte[] messageDigest = digest.digest();
        StringBuilder hexString = new StringBuilder();

        for(int i = 0; i < messageDigest.length; ++i) {
            // Masking with 255 gives the unsigned value, so byte -1 becomes "ff" instead of a
            // negative number.
            String s = Integer.toHexString(255 & messageDigest[i]);
            if(s.length() < 2) {
                // Pads single-digit values, so byte 0x05 gives "05" and the output always has 32
                // lowercase characters.
                hexString.append(0);
            }

            hexString.append(s);
        }

        return hexString.toString();
    }

    /**
     * Tries locations in order: external files dir, external cache, internal files, internal
     * cache. The hard-coded default is used only when all of them fail.
     */
    public static String getFilePath(Context cx, String path) {
        String cacheDir = "/mnt/sdcard/Android/data/" + cx.getPackageName() + "/cache/";

        try {
            if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File externalFiles = cx.getExternalFilesDir(path);
                File cache = cx.getExternalCacheDir();
                if(externalFiles != null) {
                    // getExternalFilesDir(path) already includes path, so nothing is appended
                    // here, unlike the other branches.
                    cacheDir = externalFiles.getAbsolutePath();
                } else if(cache != null) {
                    cacheDir = cache.getAbsolutePath() + File.separator + path;
                }
            } else {
                File internalFiles = cx.getFilesDir();
                File internalCache = cx.getCacheDir();
                if(internalFiles != null) {
                    cacheDir = internalFiles + File.separator + path;
                } else if(internalCache != null) {
                    cacheDir = internalCache + File.separator + path;
                }
            }

            File dir = new File(cacheDir);
            if(!dir.exists()) {
                // The result of mkdirs is ignored. The path is returned even if the directory
                // could not be created.
                dir.mkdirs();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cacheDir;
    }
}
