/*
 * Resolves a per-device identifier by checking several stores in a fixed order: preferences, a
 * file in the app's files directory, the same file in other apps' data directories, a system
 * setting, then an external file. If all are empty, it creates a new identifier. Each stored value
 * is encrypted with NdidCrypto and holds a JSON item of identifier and creation time. After
 * resolving, the encrypted value is written back to every store of this app whose content differs,
 * so later lookups hit preferences first. The result is cached in the reader instance.
 */
package com.baidu.pass.ndid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.baidu.pass.ndid.base.utils.Logger;
import com.baidu.pass.ndid.base.utils.NdidCrypto;
import com.baidu.pass.ndid.storage.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NdidReader {
    public static String TAG = NdidReader.class.getSimpleName();
    /**
     * 广播信息
     */
    private static String ACTION_NDID = "com.baidu.pass.intent.action.NDID";
    /**
     * 包内文件名
     */
    private static String LOCAL_FILE_NAME = ".libbaiducuid.so";
    /**
     * cache文件名
     */
    private static String EXTERNAL_FILE_PATH = ".BD_SAPI_CACHE/.libbaiducuid.so";

    /**
     * Key used with StorageUtil's system-setting get and set.
     */
    private static final String SETTING_KEY = "baidu_pass_cuid";
    private Context context;
    /**
     * Per-instance cache. BaiduNDIDManager keeps one reader, so storage is consulted until the
     * first non-empty result.
     */
    private NdidItem cachedItem;
    /**
     * NDID提供前缀
     */
    private static String checksumPrefix = "YOUR_CHECKSUM_PREFIX";
    /**
     * NDID提供后缀
     */
    private static String checksumSuffix = "YOUR_CHECKSUM_SUFFIX";


    public NdidReader(Context context) {
        this.context = context;
    }

    /**
     * 获取ndid
     *
     * @return
     */
    public String getNdid() {
        // Any exception in the lookup makes the method return "" rather than throw.
        try {
            // Records which store supplied the value, using the STORAGE_* codes below. Only
            // logStorage receives it.
            int storage = STORAGE_NONE;
            if (cachedItem != null && !TextUtils.isEmpty(cachedItem.ndid)) {
                logStorage(cachedItem, storage, null);
                return cachedItem.ndid;
            }
            String otherAppPackageName = null;
            String storedNdid = null;
            String ndid = null;
            // The stored string is encrypted. Decrypting gives the JSON item, or an empty result
            // when the stored value is missing.
            String spNdid = CuidStore.getInstance(context).getNdid();
            Logger.d(TAG, "getNDID", "spNDID", spNdid);
            storedNdid = NdidCrypto.decrypt(context, spNdid);
            storage = STORAGE_PREFS;
            // Read even when preferences already had a value, because internalNdid is compared
            // below to decide whether to rewrite the file.
            String internalNdid = StorageUtil.readFile(context, new File(context.getFilesDir(), LOCAL_FILE_NAME));
            Logger.d(TAG, "getNDID", "internalNDID", internalNdid);
            if (TextUtils.isEmpty(storedNdid)) {
                storage = STORAGE_INTERNAL;
                storedNdid = NdidCrypto.decrypt(context, internalNdid);
            }
            // Other apps are queried on every uncached call. Their value is used only when both
            // local stores came up empty.
            String[] otherNdid = getOtherAppNdid();
            Logger.d(TAG, "getNDID", "otherAppNDID", otherNdid == null ? "empty" : otherNdid[0]);
            if (TextUtils.isEmpty(storedNdid) && otherNdid != null && !TextUtils.isEmpty(otherNdid[0])) {
                storage = STORAGE_OTHER_APP;
                storedNdid = NdidCrypto.decrypt(context, otherNdid[0]);
                otherAppPackageName = otherNdid[1];
            }
            // Same pattern: read unconditionally for the later comparison, and used only as a
            // fallback.
            String settingNdid = StorageUtil.getSettingValue(context, SETTING_KEY);
            Logger.d(TAG, "getNDID", "settingNDID", settingNdid);
            if (TextUtils.isEmpty(storedNdid)) {
                storage = STORAGE_SETTINGS;
                storedNdid = NdidCrypto.decrypt(context, settingNdid);
            }
            String externalNdid = StorageUtil.readExternalFile(context, EXTERNAL_FILE_PATH);
            Logger.d(TAG, "getNDID", "externalNDID", externalNdid);
            if (TextUtils.isEmpty(storedNdid)) {
                storage = STORAGE_EXTERNAL;
                storedNdid = NdidCrypto.decrypt(context, externalNdid);
            }
            // Reached only when every store is empty. The new item carries the current time as
            // create_time.
            if (TextUtils.isEmpty(storedNdid)) {
                storage = STORAGE_CREATED;
                storedNdid = createNdidItem();
                Logger.d(TAG, "getNDID", "createNDID()", storedNdid);
            }
            // Re-encrypts the plaintext item. Each write below runs only when this differs from
            // what that store held. Example: a value found only in the external file is written to
            // preferences, the internal file and the setting, and the external file is left alone.
            ndid = NdidCrypto.encrypt(context, storedNdid);
            Logger.d(TAG, "getNDID", "encryptNDID", ndid);

            if (!TextUtils.isEmpty(ndid) && !ndid.equals(spNdid)) {
                Logger.d(TAG, "getNDID", "writeData2SP", ndid);
                CuidStore.getInstance(context).setNdid(ndid);
            }

            if (!TextUtils.isEmpty(ndid) && !ndid.equals(internalNdid)) {
                Logger.d(TAG, "getNDID", "writeData2Internal", ndid);
                StorageUtil.writeInternalFile(context, LOCAL_FILE_NAME, ndid);
            }

            if (!TextUtils.isEmpty(ndid) && !ndid.equals(settingNdid)) {
                Logger.d(TAG, "getNDID", "setSystemSettingValue", ndid);
                StorageUtil.setSettingValue(context, SETTING_KEY, ndid);
            }

            if (!TextUtils.isEmpty(ndid) && !ndid.equals(externalNdid)) {
                Logger.d(TAG, "getNDID", "writeData2External", ndid);
                // The external file gets the encrypted string's bytes. Other apps' files are never
                // written.
                StorageUtil.writeExternalFile(context, EXTERNAL_FILE_PATH, ndid.getBytes());
            }
            // Stored values that are not JSON are kept as the raw identifier with createTime 0.
            NdidItem item = new NdidItem();
            try {
                JSONObject obj = new JSONObject(storedNdid);
                item = NdidItem.fromJson(obj);
            } catch (Exception e) {
                item.ndid = storedNdid;
                item.createTime = 0;
                Logger.printStackTrace(e);
            }
            logStorage(item, storage, otherAppPackageName);
            // Caching only happens on success. An exception above leaves the cache empty, so the
            // next call retries the full lookup.
            cachedItem = item;
            return item.ndid;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return "";
        }
    }

    /**
     * 存储类型-创建
     */
    private static final int STORAGE_CREATED = 6;

    /**
     * 存储类型-外存
     */
    private static final int STORAGE_EXTERNAL = 5;

    /**
     * 存储类型-系统设置
     */
    private static final int STORAGE_SETTINGS = 4;

    /**
     * 存储类型-应用存储
     */
    private static final int STORAGE_OTHER_APP = 3;

    /**
     * 存储类型-内存存储
     */
    private static final int STORAGE_INTERNAL = 2;

    /**
     * 存储类型-普通存储
     */
    private static final int STORAGE_PREFS = 1;
    /**
     * 存储类型-无
     */
    private static final int STORAGE_NONE = 0;

    /**
     * ndid来源-Android ID
     */
    private static final short TYPE_ANDROID_ID = 103;

    /**
     * createNdid itself only produces TYPE_ANDROID_ID or TYPE_UUID as its source type.
     */
    private static final short TYPE_OTHER = 102;

    /**
     * ndid来源-UUID
     */
    private static final short TYPE_UUID = 101;

    private static final short TYPE_LEGACY = 1;

    /**
     * NDIDItem 的包装类
     */
    static class NdidItem {
        /**
         * Holds the plain identifier taken from the JSON "cuid" field, not the encrypted string
         * kept in storage.
         */
        public String ndid;
        public long createTime;
        public static final String KEY_CUID = "cuid";
        public static final String KEY_CREATE_TIME = "create_time";

        /**
         * optString yields "" for a missing cuid. A missing create_time becomes 0.
         */
        public static NdidItem fromJson(JSONObject obj) {
            NdidItem item = new NdidItem();
            item.ndid = obj.optString(KEY_CUID);
            item.createTime = obj.optLong(KEY_CREATE_TIME, 0);
            return item;
        }

        /**
         * A JSONException is logged and whatever fields were already put are still serialised.
         */
        public String toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put(KEY_CUID, ndid);
                obj.put(KEY_CREATE_TIME, createTime);
            } catch (JSONException e) {
                Logger.printStackTrace(e);
            }
            return obj.toString();
        }
    }

    /**
     * 构造ndid并包装为JSON
     *
     * @return
     */
    public String createNdidItem() {
        // Produces the plaintext JSON that getNdid encrypts and stores.
        NdidItem item = new NdidItem();
        item.ndid = createNdid();
        item.createTime = System.currentTimeMillis();
        return item.toJson();
    }

    /**
     * 构造ndid
     *
     * @return
     */
    public String createNdid() {
        // Builds the identifier from the Android ID, or from a random UUID if that is empty. Two
        // salted digests are computed and four bytes of each are interleaved into a signature. The
        // output is the version byte as two hex digits followed by StorageUtil.encode of the type
        // byte, the signature and the source digest. Any exception returns null.
        Logger.d(TAG, "createNDID", "startTime", System.currentTimeMillis());
        try {
            short sourceType = TYPE_ANDROID_ID;
            // 初始化原始Source
            String source = StorageUtil.getAndroidId(context);
            if (TextUtils.isEmpty(source)) {
                sourceType = TYPE_UUID;
                // Example: a UUID with hyphens removed leaves 32 hex characters. A fresh value is
                // generated on each call, so only the stored copy keeps the identifier stable.
                source = UUID.randomUUID().toString().replace("-", "");
            }

            byte[] sourceBytes = source.getBytes();
            byte[] sourceSign = StorageUtil.digest(sourceBytes);
            Logger.d(TAG, "androidID", "source", source, "ndidType", sourceType,
                    "hex", NdidCrypto.toHex(sourceSign));
            // 第一段构造
            String sourceSignData = checksumPrefix + source;
            byte[] sourceSignHash32 = StorageUtil.hash(sourceSignData.getBytes());
            byte[] sourceSignHash = StorageUtil.digest(sourceSignHash32);
            // 第二段构造
            byte[] hashSourceByte = new byte[sourceSignHash.length + checksumSuffix.getBytes().length + sourceSign.length];
            System.arraycopy(sourceSignHash, 0, hashSourceByte, 0, sourceSignHash.length);
            System.arraycopy(checksumSuffix.getBytes(), 0, hashSourceByte, sourceSignHash.length, checksumSuffix.getBytes().length);
            System.arraycopy(sourceSign, 0, hashSourceByte, sourceSignHash.length + checksumSuffix.getBytes().length, sourceSign.length);
            // 第二段构造32位hash摘要
            byte[] hashSourceHash32 = StorageUtil.hash(hashSourceByte);
            byte[] hashSourceHash = StorageUtil.digest(hashSourceHash32);
            // 组装签名
            byte[] sign = new byte[8];
            for (int i = 0; i < 4; i++) {
                sign[i * 2] = sourceSignHash[i];
                sign[i * 2 + 1] = hashSourceHash[i];
            }
            byte[] typeInt = new byte[1];
            // The source type is XOR-masked with 129 and stored as a single leading byte.
            short typeValue = (short) (StorageUtil.toByte(sourceType) ^ StorageUtil.toByte((short) 129));
            typeInt[0] = StorageUtil.toByte(typeValue);
            byte[] keyFinalSign = new byte[typeInt.length + sign.length + sourceSign.length];

            // Final layout: one type byte, eight signature bytes, then the full source digest.
            System.arraycopy(typeInt, 0, keyFinalSign, 0, typeInt.length);
            System.arraycopy(sign, 0, keyFinalSign, typeInt.length, sign.length);
            System.arraycopy(sourceSign, 0, keyFinalSign, typeInt.length + sign.length, sourceSign.length);
            Logger.d(TAG, "createNDID", "endTime", System.currentTimeMillis());
            int verType = 250;
            short verValue = 1;
            // If toByte(1) is 1, this gives 1 ^ 250 = 251, which "%02x" prints as "fb".
            int verValue1 = StorageUtil.toByte(verValue) ^ verType;
            String uuidStr = String.format("%02x", verValue1);
            // Encodes the assembled bytes with StorageUtil.encode using the given alphabet. The
            // resulting text follows the hex prefix.
            uuidStr = uuidStr + StorageUtil.encode(keyFinalSign,
                    "0Ko1vOTEYZ5SMLGDk842-jsNVC7QRcyrpaIunJHmfldPb6ezU_W3hxFqiAX9wBtg", true);
            return uuidStr;

        } catch (Exception e) {
            Logger.printStackTrace(e);
            return null;
        }
    }

    /**
     * 获取其他应用ndid
     */
    private String[] getOtherAppNdid() {
        // Tries packages that register a receiver for ACTION_NDID first, in priority order. It
        // then tries shared packages not already tried. The first non-empty file wins and its
        // encrypted value and package name are returned. Exceptions, such as unreadable
        // directories, yield null.
        try {
            List<ResolveInfo> resolveInfoList = getReceiverList();
            if (resolveInfoList == null && resolveInfoList.size() == 0) {
                return null;
            }
            Logger.d(TAG, "getOtherAppNDID", "resolveInfoList", resolveInfoList.size());
            List<String> regReceiverPackageList = new ArrayList<String>();
            for (ResolveInfo item : resolveInfoList) {
                if (item != null
                        && !item.activityInfo.packageName.equals(context.getPackageName())) {
                    regReceiverPackageList.add(item.activityInfo.packageName);
                    File filesDir = context.getFilesDir();
                    Logger.d(TAG, "collectRegReceivers", "filesDir", filesDir.getName(), "packageName", item.activityInfo.packageName);
                    // Looks in the other app's data directory under this app's files-directory
                    // name. For example, a dataDir of /data/data/x with "files" gives
                    // /data/data/x/files/.libbaiducuid.so.
                    File localFile = new File(new File(item.activityInfo.applicationInfo.dataDir, filesDir.getName()), LOCAL_FILE_NAME);
                    String ndid = StorageUtil.readFile(context, localFile);
                    if (!TextUtils.isEmpty(ndid)) {
                        return new String[]{ndid, item.activityInfo.packageName};
                    }
                }
            }
            List<ApplicationInfo> regServiceList = getServiceList();
            Logger.d(TAG, "getOtherAppNDID", "regServiceList", regServiceList.size());
            for (ApplicationInfo info : regServiceList) {
                Logger.d(TAG, "packageName" + info.packageName);
                // Packages that were already tried as receivers are not read a second time.
                if (!regReceiverPackageList.contains(info.packageName)) {
                    File filesDir = context.getFilesDir();
                    Logger.d(TAG, "getOtherAppNDID", "filesDir", filesDir.getName(), "packageName", info.packageName);
                    File localFile = new File(new File(info.dataDir, filesDir.getName()), LOCAL_FILE_NAME);
                    String ndid = StorageUtil.readFile(context, localFile);
                    if (!TextUtils.isEmpty(ndid)) {
                        return new String[]{ndid, info.packageName};
                    }
                }
            }
            return null;
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return null;
    }

    /**
     * 广播接收者集合
     */
    private List<ResolveInfo> getReceiverList() {
        // Orders ACTION_NDID receivers by getPackagePriorities weight, lowest first. Packages
        // matching no pattern get Integer.MAX_VALUE and sort last. Entries come from a HashMap, so
        // receivers with equal weight have no defined order.
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> regReceiverList = new ArrayList<ResolveInfo>();
        Map<ResolveInfo, Integer> orderRegReceiverMap = new HashMap<ResolveInfo, Integer>();
        List<ResolveInfo> resolveInfoList = pm.queryBroadcastReceivers(new Intent(ACTION_NDID), 0);
        Map<String, Integer> orderPackageMap = getPackagePriorities();
        for (ResolveInfo item : resolveInfoList) {
            int weight = Integer.MAX_VALUE;
            for (String filter : orderPackageMap.keySet()) {
                // matches() must cover the whole package name, so patterns without "(.*)" match
                // exactly one name. If several patterns match, the last one met in HashMap order
                // sets the weight.
                if (item.activityInfo.packageName.matches(filter)) {
                    weight = orderPackageMap.get(filter);
                }
            }
            orderRegReceiverMap.put(item, weight);
        }
        List<Map.Entry<ResolveInfo, Integer>> orderReceiverList = new ArrayList<Map.Entry<ResolveInfo, Integer>>(orderRegReceiverMap.entrySet());
        Collections.sort(orderReceiverList, new Comparator<Map.Entry<ResolveInfo, Integer>>() {
            @Override
            public int compare(Map.Entry<ResolveInfo, Integer> e1, Map.Entry<ResolveInfo, Integer> e2) {
                return e1.getValue().compareTo(e2.getValue());
            }
        });
        for (Map.Entry<ResolveInfo, Integer> service : orderReceiverList) {
            regReceiverList.add(service.getKey());
        }
        return regReceiverList;
    }


    /**
     * 获取安装应用集合
     */
    private List<ApplicationInfo> getServiceList() {
        // Lists installed non-system applications that appear in StorageUtil.getSharePackages. It
        // sorts them with the same weighting as getReceiverList.
        List<ApplicationInfo> regServiceList = new ArrayList<ApplicationInfo>();
        Map<ApplicationInfo, Integer> orderSharePackageMap = new HashMap<ApplicationInfo, Integer>();
        Map<String, Integer> orderPackageMap = getPackagePriorities();
        List<String> sharePackageList = StorageUtil.getSharePackages(context);
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> installPackageList = pm.getInstalledApplications(0);
        for (ApplicationInfo info : installPackageList) {
            // Apps with FLAG_SYSTEM set are excluded before the share-list check.
            if (info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                if (sharePackageList.contains(info.packageName)) {
                    int weight = Integer.MAX_VALUE;
                    for (String filter : orderPackageMap.keySet()) {
                        if (info.packageName.matches(filter)) {
                            weight = orderPackageMap.get(filter);
                        }
                    }
                    orderSharePackageMap.put(info, weight);
                }
            }
        }
        List<Map.Entry<ApplicationInfo, Integer>> orderServicesList = new ArrayList<Map.Entry<ApplicationInfo, Integer>>(orderSharePackageMap.entrySet());
        Collections.sort(orderServicesList, new Comparator<Map.Entry<ApplicationInfo, Integer>>() {
            @Override
            public int compare(Map.Entry<ApplicationInfo, Integer> e1, Map.Entry<ApplicationInfo, Integer> e2) {
                return e1.getValue().compareTo(e2.getValue());
            }
        });
        for (Map.Entry<ApplicationInfo, Integer> service : orderServicesList) {
            regServiceList.add(service.getKey());
        }
        return regServiceList;
    }

    /**
     * 包名匹配规则及其优先级
     */
    private Map<String, Integer> getPackagePriorities() {
        // Keys are regular expressions and values are ranks, where lower ranks are tried first. A
        // new map is built on each call.
        Map<String, Integer> orderAuthorizedPackages = new HashMap<String, Integer>();
        orderAuthorizedPackages.put("com.baidu.wallet", 1);
        orderAuthorizedPackages.put("com.nuomi", 2);
        orderAuthorizedPackages.put("com.baidu.lbs.waimai", 3);
        orderAuthorizedPackages.put("com.baidu.searchbox(.*)", 4);
        orderAuthorizedPackages.put("com.baidu.BaiduMap(.*)", 5);
        orderAuthorizedPackages.put("com.baidu.tieba(.*)", 6);
        orderAuthorizedPackages.put("com.baidu.netdisk(.*)", 7);
        orderAuthorizedPackages.put("com.baidu.appsearch", 8);
        return orderAuthorizedPackages;
    }

    private void logStorage(NdidItem item, int storage, String otherAppPackageName) {
    }
}
