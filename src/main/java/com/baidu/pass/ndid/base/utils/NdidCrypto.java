package com.baidu.pass.ndid.base.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

/**
 * Encrypts the values that the SDKs keep in stores. The key and IV are fixed, so the same text
 * always gives the same ciphertext, and every app on the device can read another app's value.
 */
public class NdidCrypto {

    private static final String KEY = "YOUR_NDID_AESKEY";
    private static final String IV = "YOUR_NDID_AES_IV";

    /**
     * Base64 of the ciphertext; "" for empty input or on failure.
     */
    public static String encrypt(Context context, String plain) {
        if (TextUtils.isEmpty(plain)) {
            return "";
        }
        try {
            byte[] bytes = new AesCipher().encrypt(plain.getBytes("UTF-8"), IV, KEY.getBytes());
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return "";
        }
    }

    /**
     * The text behind encrypt's output; "" for empty input or anything that doesn't decrypt.
     */
    public static String decrypt(Context context, String encrypted) {
        if (TextUtils.isEmpty(encrypted)) {
            return "";
        }
        try {
            byte[] bytes = Base64.decode(encrypted, Base64.NO_WRAP);
            return new String(new AesCipher().decrypt(bytes, IV, KEY.getBytes()), "UTF-8");
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return "";
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
