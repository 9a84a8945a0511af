/*
 * Persists the encrypted NDID string in a private SharedPreferences file through a process-wide
 * singleton. Writes use apply() on API 9 and later and commit() before that. A missing key reads
 * back as "".
 */
package com.baidu.pass.ndid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * 数据存储类
 *
 */
public class CuidStore {
    /**
     * Key under which NdidReader's encrypted value is stored.
     */
    private final static String CUID_KEY = "baidu_cuid";

    private  SharedPreferences prefs;

    /**
     * Kept from the first getInstance call. Contexts passed later are ignored.
     */
    private Context context;
    private static CuidStore instance;

    private CuidStore(Context context) {
        this.context = context;
        // All reads and writes go to this one named preferences file.
        prefs = context.getSharedPreferences("bd_pass_cuid_system", Context.MODE_PRIVATE);
    }
    /**
     * Instance creation is guarded by the class lock, so concurrent first calls still create only
     * one store.
     */
    public static CuidStore getInstance(Context context) {
        synchronized (CuidStore.class) {
            if (instance == null) {
                instance = new CuidStore(context);
            }
        }
        return instance;
    }
    private void putString(String key, String value) {
        // 根据系统版本选择提交方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // apply() writes to memory at once and to disk in the background. A read right after
            // this call already sees the new value.
            prefs.edit().putString(key, value).apply();
        } else {
            prefs.edit().putString(key, value).commit();
        }
    }
    private void putInt(String key, int value) {
        // 根据系统版本选择提交方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            prefs.edit().putInt(key, value).apply();
        } else {
            prefs.edit().putInt(key, value).commit();
        }
    }
    private void putLong(String key, long value) {
        // 根据系统版本选择提交方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            prefs.edit().putLong(key, value).apply();
        } else {
            prefs.edit().putLong(key, value).commit();
        }
    }
    private void putBoolean(String key, boolean value) {
        // 根据系统版本选择提交方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            prefs.edit().putBoolean(key, value).apply();
        } else {
            prefs.edit().putBoolean(key, value).commit();
        }
    }
    private String getString(String key) {
        // The default "" lets callers treat missing and empty values alike with TextUtils.isEmpty.
        return prefs.getString(key, "");
    }
    private boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }
    private int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }
    private long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }
    /**
     * The value is stored as given. NdidReader passes the already encrypted string.
     */
    public void setNdid(String baiduNDID) {
        putString(CUID_KEY, baiduNDID);
    }

    /**
     * 读取保存的ndid
     * @return
     */
    public String getNdid() {
        return getString(CUID_KEY);
    }

}
