package com.baidu.pass.ndid.base.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a byte key; the iv string's bytes are the IV, so it must give 16 bytes.
 */
public class AesCipher {

    private final String transformation;

    public AesCipher() {
        this("AES/CBC/PKCS5Padding");
    }

    public AesCipher(String transformation) {
        this.transformation = transformation;
    }

    public byte[] encrypt(byte[] data, String iv, byte[] key) throws Exception {
        return doFinal(Cipher.ENCRYPT_MODE, data, iv, key);
    }

    public byte[] decrypt(byte[] data, String iv, byte[] key) throws Exception {
        return doFinal(Cipher.DECRYPT_MODE, data, iv, key);
    }

    private byte[] doFinal(int mode, byte[] data, String iv, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv.getBytes()));
        return cipher.doFinal(data);
    }
}
