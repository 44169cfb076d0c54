package com.mitatec.sdk.utils;

/**
 * @ClassName StringUtils
 * @Description 字符串工具
 **/
public class StringUtils {

    /**
     * null 或空字符串
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
