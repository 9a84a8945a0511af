/*
 * Decodes and encodes Base64 with Android's DEFAULT flags, which break encoded output into lines.
 */
package com.baidu.pass.gid.utils.crypto;

import android.util.Base64;

/**
 * 基本的64解码
 *
 */
class Base64Codec {

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    public static String encode(byte[]data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

}
