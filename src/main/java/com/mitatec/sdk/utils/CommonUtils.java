/*
 * Static helpers the SDK uses to sign requests and to describe the device, the network and the
 * app. Most of them wrap BaseSDKUtils, PackageManager or ConnectivityManager, and several turn a
 * failure into a fixed fallback value instead of an exception.
 */
package com.mitatec.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;

import com.mivovia.rxfs.utils.BaseSDKUtils;

import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * @ClassName CommonUtils
 * @Description 通用工具
 **/
public class CommonUtils {

    public static String md5(String str) {
        try {
            return BaseSDKUtils.toMD5(str);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // A missing MD5 algorithm gives an empty string rather than an exception.
            return "";
        }
    }

    // 设备ID
    public static String getUdID(Context context) {
        return BaseSDKUtils.getUniqueId(context);
    }

    // 渠道号, 游戏在 AndroidManifest 的 meta-data 中填写
    public static String getChannelFromManifest(Context context) {
        return BaseSDKUtils.getMetaParam(context, "MITATEC_CHANNEL");
    }

    /**
     * 参数签名: md5 of key=value& for each key in ascending order but "sign", then the appKey
     */
    public static String getParamsSign(Map<String, String> params, String appKey) {
        StringBuilder builder = new StringBuilder();
        // TreeMap sorts the keys in ascending String order, so the same fields build the same
        // string whatever order the map holds them in. Example: {b=2, a=1, sign=x} with appKey K
        // hashes "a=1&b=2&K". A null value is appended as the text null.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            // Skipping sign means a map that already holds a sign signs the same as one that
            // doesn't.
            if (!entry.getKey().equals("sign")) {
                builder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
        }
        return md5(builder.append(appKey).toString());
    }

    // 游戏版本号
    public static String getVersionCode(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // An app the PackageManager cannot find reports version "0".
            return "0";
        }
    }

    // 网络类型
    public static String getNetType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager, no active network and a network that is not connected all give
        // "none"; every other connected type apart from Wi-Fi counts as "mobile".
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static boolean checkPermission(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkAppInstalled(Context context, String packageName) {
        try {
            // Only whether the lookup succeeds matters; flags 0 asks for no extra details.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
