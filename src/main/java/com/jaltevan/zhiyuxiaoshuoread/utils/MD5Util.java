/*
 * Hashes strings to lowercase hex. md5 uses the platform default charset and returns the input
 * unchanged if MD5 is unavailable. SHA1 uses UTF-8 and returns an empty string on any failure.
 * Both return an empty string for null or empty input.
 */
package com.jaltevan.zhiyuxiaoshuoread.utils;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    public static String md5(String pwd) {
        if(!TextUtils.isEmpty(pwd)){
            StringBuilder buf = new StringBuilder();
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] b=md.digest(pwd.getBytes());
                for (byte aB : b) {
                    // Masking with 0xff maps a negative byte into 0..255, and single digits get a
                    // leading zero: byte 10 gives "0a" and byte -1 gives "ff", so a successful
                    // result is always 32 characters.
                    int i = 0xff & aB;
                    String s = Integer.toHexString(i);
                    if (s.length() < 2) {
                        buf.append("0");
                    }
                    buf.append(s);
                }
                return buf.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return pwd;
        }
        return "";
    }

    /**
     * SHA1 摘要字符串
     * @param sourceString
     * @return 返回hash结果的小写十六进制字符串
     */
    public static String SHA1(String sourceString) {
        if (TextUtils.isEmpty(sourceString)) {
            return "";
        }
        final char hexDigits[] = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
        String str = "";
        try {
            MessageDigest mdTemp = MessageDigest.getInstance("SHA1");
            mdTemp.update(sourceString.getBytes("UTF-8"));
            byte[] md = mdTemp.digest();
            int j = md.length;
            char buf[] = new char[j*2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // Byte 0xAB (-85) yields 'a' then 'b'; the mask after the shift drops the sign
                // bits that widening to int adds.
                buf[k++] = hexDigits[byte0 >>> 4 & 0x0f];
                buf[k++] = hexDigits[byte0 & 0x0f];
            }
            str = new String(buf);
        } catch (Exception e) {
        }
        return str;
    }
}
