/*
 * Hashes a string's UTF-8 bytes with MD5 and hex-encodes the digest through
 * StringUtils.bytesToHex.
 */
package com.nortarix.android.utils;

import java.security.MessageDigest;

/**
 * MD5 摘要
 */
public class MD5Util {

    /**
     * 字符串按 UTF-8 取 MD5，返回 32 位小写十六进制
     */
    public static String Md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return StringUtils.bytesToHex(md.digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            // Any failure, including a null text, surfaces as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
