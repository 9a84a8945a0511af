/*
 * Stand-in for the maker's security library, which no registry serves: standard Base64.
 */
package com.baidu.android.common.security;

import java.io.UnsupportedEncodingException;

public class Base64 {

    /**
     * Standard Base64 without line breaks, as text in the given charset.
     */
    public static String encode(byte[] data, String charsetName) throws UnsupportedEncodingException {
        return new String(java.util.Base64.getEncoder().encode(data), charsetName);
    }

    /**
     * Standard Base64; bytes outside the alphabet, such as block padding, are skipped.
     */
    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
