/*
 * Static checks for login and real-name form fields. User name, password and verification code are
 * judged only by length. Mobile number, Chinese name and ID number are matched against regular
 * expressions, and those three return false for null.
 */
package com.mitatec.sdk.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * @ClassName FormVerifyUtils
 * @Description 表单验证工具
 **/
public class FormVerifyUtils {

    /**
     * 验证用户名
     *
     * @param str
     * @return
     */
    public static boolean checkUserName(String str) {
        // The bounds are inclusive, 4 to 17 characters, and any characters are allowed. Emptiness
        // is judged by StringUtils.isEmpty.
        return !StringUtils.isEmpty(str) && str.length() >= 4 && str.length() <= 17;
    }

    /**
     * 验证密码
     *
     * @param str
     * @return
     */
    public static boolean checkPassword(String str) {
        // Accepts 6 to 15 characters inclusive, of any kind.
        return !StringUtils.isEmpty(str) && str.length() >= 6 && str.length() <= 15;
    }

    /**
     * 验证验证码
     *
     * @param str
     * @return
     */
    public static boolean checkCode(String str) {
        // Needs exactly 6 characters; they do not have to be digits.
        return !StringUtils.isEmpty(str) && str.length() == 6;
    }

    /**
     * 验证手机号码
     *
     * @param str
     * @return
     */
    public static boolean checkMobile(String str) {
        boolean b = false;
        try {
            // The length test runs before the pattern. The regex then needs a 1 followed by ten
            // digits, so an 11-character string with a letter in it fails.
            if (str == null || str.length() != 11) {
                b = false;
            } else {
                String regex = "^[1][0-9]{10}$";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(str);
                b = m.matches();
            }
        } catch (PatternSyntaxException e) {
            b = false;
        }
        return b;
    }

    /**
     * 验证姓名
     *
     * @param str
     * @return
     */
    public static boolean checkRealName(String str) {
        boolean b = false;
        try {
            if (str == null || str.length() < 1) {
                b = false;
            } else {
                // Matches 2 to 5 characters from the CJK range U+4E00 to U+9FA5 only. Latin
                // letters, spaces or a middle dot make it fail.
                String regex = "^[\\u4e00-\\u9fa5]{2,5}$";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(str);
                b = m.matches();
            }
        } catch (PatternSyntaxException e) {
            b = false;
        }
        return b;
    }

    /**
     * 验证身份证号码
     *
     * @param str
     * @return
     */
    public static boolean checkCardId(String str) {
        boolean b = false;
        try {
            if (str == null || str.length() < 1) {
                b = false;
            } else {
                // Accepts 15 digits, 18 digits, or 17 digits ending in X or x. No checksum or
                // birth-date test is done.
                String regex = "(^\\d{15}$)|(^\\d{18}$)|(^\\d{17}(\\d|X|x)$)";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(str);
                b = m.matches();
            }
        } catch (PatternSyntaxException e) {
            b = false;
        }
        return b;
    }
}
