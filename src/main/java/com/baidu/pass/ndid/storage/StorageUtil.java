package com.baidu.pass.ndid.storage;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.baidu.pass.ndid.base.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The stores that NdidReader keeps the id in, and the byte helpers it builds new ids with.
 */
public class StorageUtil {

    /**
     * The file's text, "" when it is absent or can't be read.
     */
    public static String readFile(Context context, File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString();
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return "";
        }
    }

    private static void writeFile(File file, byte[] content) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Writes to the app's private files dir.
     */
    public static void writeInternalFile(Context context, String name, String content) {
        writeFile(new File(context.getFilesDir(), name), content.getBytes());
    }

    public static String readExternalFile(Context context, String relativePath) {
        return readFile(context, new File(Environment.getExternalStorageDirectory(), relativePath));
    }

    public static void writeExternalFile(Context context, String relativePath, byte[] content) {
        writeFile(new File(Environment.getExternalStorageDirectory(), relativePath), content);
    }

    public static String getSettingValue(Context context, String key) {
        try {
            return Settings.System.getString(context.getContentResolver(), key);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return null;
        }
    }

    public static void setSettingValue(Context context, String key, String value) {
        try {
            Settings.System.putString(context.getContentResolver(), key, value);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    public static String getAndroidId(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return androidId == null ? "" : androidId;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return "";
        }
    }

    /**
     * SHA-256.
     */
    public static byte[] hash(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /**
     * MD5.
     */
    public static byte[] digest(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    /**
     * The low 8 bits.
     */
    public static byte toByte(short value) {
        return (byte) value;
    }

    /**
     * Base64 over the given 64-character alphabet; noPadding leaves out the '=' padding.
     */
    public static String encode(byte[] data, String alphabet, boolean noPadding) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i += 3) {
            int remaining = Math.min(3, data.length - i);
            int block = 0;
            for (int j = 0; j < 3; j++) {
                block = (block << 8) | (j < remaining ? data[i + j] & 0xFF : 0);
            }
            for (int j = 0; j < 4; j++) {
                if (j <= remaining) {
                    sb.append(alphabet.charAt((block >> (18 - 6 * j)) & 0x3F));
                } else if (!noPadding) {
                    sb.append('=');
                }
            }
        }
        return sb.toString();
    }

    /**
     * The packages that share this app's Linux user id.
     */
    public static List<String> getSharePackages(Context context) {
        String[] packages = context.getPackageManager().getPackagesForUid(context.getApplicationInfo().uid);
        return packages == null ? new ArrayList<String>() : Arrays.asList(packages);
    }
}
