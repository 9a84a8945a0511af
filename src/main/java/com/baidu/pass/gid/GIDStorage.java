package com.baidu.pass.gid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.android.common.security.Base64;
import com.baidu.pass.gid.base.utils.ColItemUtil;
import com.baidu.pass.gid.base.utils.SystemUtil;
import com.baidu.pass.ndid.base.utils.AesCipher;
import com.baidu.pass.ndid.base.utils.Logger;
import com.baidu.pass.ndid.base.utils.NdidCrypto;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GID state lives in the "bdg_system" preferences file, and account data is read from
 * "sapi_system". A single instance exists, built with the first context passed in.
 */
public class GIDStorage {

    //配置
    private static final String KEY_OPTION = "option";
    //gid
    private static final String KEY_GID_TOKEN = "gid_token";
    //did
    private static final String KEY_DID_TOKEN = "did_token";
    //上一次上报的时间
    private static final String KEY_LAST_REPORT_TIME = "last_report_time";
    //当前的网络状态
    private static final String KEY_NETWORK_TYPE = "network_type";
    //ua信息
    private static final String KEY_USER_AGENT = "user_agent";
    //上报启动流量
    private static final String KEY_REP_GRAY = "rep_gray";
    //rsa秘钥列表
    private static final String KEY_PRIVATE_KEY_MAP = "private_key_map";
    //rsa秘钥ID
    private static final String KEY_PRIVATE_KEY_ID = "private_key_id";
    //上次更新配置文件时的日期
    private static final String KEY_UPDATE_CONFIG_DATE = "update_config_date";
    //缓存数据
    private static final String KEY_CACHED_DATA = "cached_data";

    private SharedPreferences bdgPrefs;
    private SharedPreferences sapiPrefs;
    private Context context;
    private static GIDStorage instance;
    // AES秘钥
    private static String cipherKey;
    private static final String KEY_EN_CURRENT_ACCOUNT = "en_current_account";
    private static final String KEY_CURRENT_ACCOUNT = "current_account";
    public static GIDStorage getInstance(Context context) {
        synchronized (GIDStorage.class) {
            if (instance == null) {
                instance = new GIDStorage(context);
            }
        }
        return instance;
    }

    private GIDStorage(Context context) {
        this.context = context;
        bdgPrefs = context.getSharedPreferences("bdg_system", Context.MODE_PRIVATE);
        sapiPrefs = context.getSharedPreferences("sapi_system", Context.MODE_PRIVATE);
    }

    private void putString(String key, String value) {
        // apply() exists from API 9 on and writes asynchronously. Older devices fall back to the
        // blocking commit().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            bdgPrefs.edit().putString(key, value).apply();
        } else {
            bdgPrefs.edit().putString(key, value).commit();
        }
    }

    private void putInt(String key, int value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            bdgPrefs.edit().putInt(key, value).apply();
        } else {
            bdgPrefs.edit().putInt(key, value).commit();
        }
    }

    private void putLong(String key, long value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            bdgPrefs.edit().putLong(key, value).apply();
        } else {
            bdgPrefs.edit().putLong(key, value).commit();
        }
    }

    private void putBoolean(String key, boolean value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            bdgPrefs.edit().putBoolean(key, value).apply();
        } else {
            bdgPrefs.edit().putBoolean(key, value).commit();
        }
    }

    /**
     * Missing string keys read as "", so an unset value looks the same as an empty one.
     */
    private String getString(String key) {
        return bdgPrefs.getString(key, "");
    }

    private boolean getBoolean(String key, boolean defValue) {
        return bdgPrefs.getBoolean(key, defValue);
    }

    private int getInt(String key, int defValue) {
        return bdgPrefs.getInt(key, defValue);
    }

    private long getLong(String key, long defValue) {
        return bdgPrefs.getLong(key, defValue);
    }

    public void saveOptions(ReportOptions options) {
        putString(KEY_OPTION, options.toJson());
    }

    /**
     * A missing or unparsable option string yields a fresh ReportOptions with constructor
     * defaults. These differ from the defaults fromJson uses for absent keys: timeFreq 1 vs 24,
     * repGray 0 vs DEFAULT_REP_GRAY.
     */
    public ReportOptions getOptions() {
        String optionStr = getString(KEY_OPTION);
        if (!TextUtils.isEmpty(optionStr)) {
            try {
                return ReportOptions.fromJson(new JSONObject(optionStr));
            } catch (JSONException e) {
                Logger.printStackTrace(e);
            }
        }
        return new ReportOptions();
    }


    public void savePrivateKeyMap(Map<Integer, String> privateKeyMap) {
        // A null or empty map leaves the stored map untouched rather than clearing it.
        if (privateKeyMap != null && privateKeyMap.size() != 0) {
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<Integer, String> entry : privateKeyMap.entrySet()) {
                try {
                    // Integer keys are stored as decimal strings because JSON object keys must be
                    // strings. getPrivateKeyMap parses them back.
                    jsonObject.put(entry.getKey() + "", entry.getValue());
                } catch (JSONException e) {
                    Logger.printStackTrace(e);
                }
            }
            putString(KEY_PRIVATE_KEY_MAP, jsonObject.toString());
        }
    }

    public Map<Integer, String> getPrivateKeyMap() {
        Map<Integer, String> keyMap = new HashMap<>();
        try {
            String keyMapStr = getString(KEY_PRIVATE_KEY_MAP);
            if (TextUtils.isEmpty(keyMapStr)) {
                return keyMap;
            }
            JSONObject jsonObject = new JSONObject(keyMapStr);
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = jsonObject.optString(key);
                // Entries with an empty key or value are dropped.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    keyMap.put(Integer.parseInt(key), value);
                }
            }
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        }
        return keyMap;
    }

    public void savePrivateKeyId(int privateKeyId) {
        putInt(KEY_PRIVATE_KEY_ID, privateKeyId);
    }

    public int getPrivateKeyId() {
        // Defaults to the built-in key, the same as the keyId default in ReportOptions.
        return getInt(KEY_PRIVATE_KEY_ID, ColItemUtil.DEFAULT_KEY_ID);
    }

    public void saveGid(String gidToken) {
       // The gid is stored only in encrypted form, and getGid decrypts it.
       String aesGID = NdidCrypto.encrypt(context, gidToken);
        putString(KEY_GID_TOKEN, aesGID);
    }

    public String getGid() {
        String gidToken = NdidCrypto.decrypt(context, getString(KEY_GID_TOKEN));
        // Turns a null or empty decryption result into "" so callers only test for empty.
        if (TextUtils.isEmpty(gidToken)) {
            return "";
        } else {
            return gidToken;
        }
    }

    public void saveDid(String didToken) {
        String aesDid = NdidCrypto.encrypt(context, didToken);
        putString(KEY_DID_TOKEN, aesDid);
    }

    public String getDid() {
        return NdidCrypto.decrypt(context, getString(KEY_DID_TOKEN));
    }

    public void saveLastReportTime(long lastReportTime) {
        putLong(KEY_LAST_REPORT_TIME, lastReportTime);
    }

    public long getLastReportTime() {
        // 0 means never reported, which makes any elapsed-time check pass.
        return getLong(KEY_LAST_REPORT_TIME, 0);
    }

    public void saveNetworkType(int networkType) {
        putInt(KEY_NETWORK_TYPE, networkType);
    }

    public int getNetworkType() {
        return getInt(KEY_NETWORK_TYPE, -1);
    }

    public void saveUserAgent(String userAgent) {
        putString(KEY_USER_AGENT, userAgent);
    }

    public String getUserAgent() {
        return getString(KEY_USER_AGENT);
    }

    public void saveRepGray(int repGray) {
        putInt(KEY_REP_GRAY, repGray);
    }

    public int getRepGray () {
        return getInt(KEY_REP_GRAY, ReportOptions.DEFAULT_REP_GRAY);
    }

    public void saveUpdateConfigDate(int updateCfgDate) {
        putInt(KEY_UPDATE_CONFIG_DATE, updateCfgDate);
    }

    public int getUpdateConfigDate() {
        return getInt(KEY_UPDATE_CONFIG_DATE, 0);
    }

    public void saveCachedData(String cachedData) {
        putString(KEY_CACHED_DATA, cachedData);
    }
    /**
     * Prefers the encrypted account entry, and the plain entry is read only when no encrypted one
     * exists. Returns "" when neither holds JSON with a bduss field.
     */
    public synchronized String getBduss() {
        String result = "";
        String accountCache = sapiPrefs.getString(KEY_EN_CURRENT_ACCOUNT, "");
        if(!TextUtils.isEmpty(accountCache)) {
            result = decryptAccountInfo(accountCache, getCipherKey());
        } else if(!TextUtils.isEmpty(sapiPrefs.getString(KEY_CURRENT_ACCOUNT, ""))) {
            result = sapiPrefs.getString(KEY_CURRENT_ACCOUNT, "");
        }

        if(!TextUtils.isEmpty(result)){
            try {
                JSONObject accountJson = new JSONObject(result);
                return accountJson.optString("bduss");
            } catch (JSONException e) {
                return "";
            }
        }
        return "";
    }
    private String getCipherKey() {
        // Computed once and cached in a static field as the first 16 characters of the MD5 of
        // package name plus signature. An encoding failure leaves it null, so it is computed again
        // on the next call.
        if (TextUtils.isEmpty(cipherKey)) {
            try {
                cipherKey = SystemUtil.getMd5((context.getPackageName() + SystemUtil.getPackageSignature(context, context.getPackageName())).getBytes("UTF-8")).substring(0, 16);
            } catch (UnsupportedEncodingException e) {
                Logger.printStackTrace(e);
            }
        }
        return cipherKey;
    }
    /**
     * 解密账号信息
     *
     * @return 用户信息
     */
    public static String decryptAccountInfo(String encryptValue, String md5key) {
        // Returns null for empty input but "" when decryption fails, so callers must handle both.
        if (TextUtils.isEmpty(encryptValue)) {
            return null;
        }
        String decryptValue = "";
        try {
            byte[] content = Base64.decode(encryptValue.getBytes());
            String fillinKey = new StringBuffer(md5key).reverse().toString();
            AesCipher aesCipher = new AesCipher("" + "AES/CBC/" + "NoPadding" + "");
            byte[] bytesDe = aesCipher.decrypt(content, fillinKey, md5key.getBytes());
            // The decrypted bytes are themselves Base64 text. trim() removes leading and trailing
            // characters at or below U+0020.
            decryptValue = new String(Base64.decode(bytesDe), "UTF-8").trim();
        } catch (Throwable e) {
            Logger.e("SAPI",e.toString());
        }
        return decryptValue;
    }

}
