/*
 * Gathers Android helpers for the SDK: looking up process names and recording the current one in
 * BaiduGIDContentProvider, hashing the first package signature with MD5, CRC32, and little-endian
 * conversions between integers and byte arrays. It also builds the user agent and error reports
 * from the config held by BaiduGIDManager. saveCurrentProcessName combines getInitProcessNames and
 * getCurrentProcessName to choose between insert and update. The unsigned readers mask values, so
 * a byte FF reads as 255.
 */
package com.baidu.pass.gid.base.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.android.common.security.MD5Util;
import com.baidu.pass.gid.BaiduGIDConfig;
import com.baidu.pass.gid.BaiduGIDManager;
import com.baidu.pass.gid.GIDStorage;
import com.baidu.pass.gid.provider.BaiduGIDContentProvider;
import com.baidu.pass.ndid.base.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Android API及工具
 */
public class SystemUtil {

    public static final String TAG = SystemUtil.class.getSimpleName();

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static List<String> getRunningProcessNames(Context context){
        List<String> processNameList = new ArrayList<String>();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcessList = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : runningProcessList) {
            processNameList.add(appProcess.processName);
        }
        return processNameList;
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static String getCurrentProcessName(Context context){

        // Stays empty when no running process has this pid or the lookup throws.
        String appCurProcName = "";
        try {
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningProcessList = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : runningProcessList) {
                if (appProcess.pid == pid) {
                    appCurProcName = appProcess.processName;
                    break;
                }
            }
        } catch (Throwable t){
            Logger.logException(t);
        }
        return appCurProcName;
    }

    /**
     * ContentProvider 中已记录的进程名集合
     */
    public static Set<String> getInitProcessNames(Context context){

        Set<String> proNameSet = new HashSet<String>();
        try {
            String[] columns = new String[]{
                    BaiduGIDContentProvider.ProcessColumns._ID,
                    BaiduGIDContentProvider.ProcessColumns.PROCESS_NAME_COLUMN};

            Uri uri = BaiduGIDContentProvider.getContentUri(context);

            final ContentResolver contentResolver = context.getContentResolver();

            // Names from all rows go into a set, so duplicates collapse; a null cursor or any
            // exception yields the names gathered so far, possibly none.
            Cursor cur = contentResolver.query(uri, columns, null, null, null);
            if(cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        String processName = cur.getString(cur.getColumnIndex(BaiduGIDContentProvider.ProcessColumns.PROCESS_NAME_COLUMN));

                        proNameSet.add(processName);

                    } while (cur.moveToNext());
                }
                cur.close();
            }

            Logger.d(TAG,"getInitProcessList()",getCurrentProcessName(context),
                     "processList", proNameSet.size());

        }catch(Exception ex){
            Logger.logException(ex);
        }
        return  proNameSet;
    }


    /**
     * Queries the provider before writing; any error is logged and skips the write.
     */
    public static void saveCurrentProcessName(Context context){

        try {
            Set<String> initProSet = getInitProcessNames(context);
            String curProcessName = getCurrentProcessName(context);

            ContentValues values = new ContentValues();
            values.put(BaiduGIDContentProvider.ProcessColumns.PROCESS_NAME_COLUMN, curProcessName);

            Uri contentUri = BaiduGIDContentProvider.getContentUri(context);

            // An unrecorded name is inserted; a recorded one triggers update with a null
            // selection, leaving the provider to decide which rows change.
            if (initProSet.size() == 0 || !initProSet.contains(curProcessName)) {


                context.getContentResolver().insert(contentUri,values);
            } else {
                context.getContentResolver().update(contentUri,values,null,null);
            }
        }catch (Exception ex){
            Logger.logException(ex);
        }
    }

    public static String getAppProcessName(Context context){

        try {
            // This is the application's default process name from the manifest, which differs from
            // getCurrentProcessName in a secondary process; failures give an empty string.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).processName;
        }catch (Throwable t){
            Logger.logException(t);
            return "";
        }
    }

    public static String getPackageSignature(Context context,
                                            String packageName) {

        String packageSign = "";
        if (context == null || TextUtils.isEmpty(packageName)) {
            return packageSign;
        }
        try {

            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed; a null context, an empty name or a lookup
            // failure gives an empty string.
            if (packageInfo.signatures.length > 0) {
                Signature signature = packageInfo.signatures[0];
                packageSign = getMd5(signature.toByteArray());
            }
        }catch(Throwable t){
            Logger.logException(t);
        }

        return packageSign;

    }

    /**
     * 获取设备型号
     * @return 设备型号
     */
    public static String getDeviceModel() {
        return !TextUtils.isEmpty(Build.MODEL) ? Build.MODEL : "";
    }

    /**
     * 获取MD5值
     */
    public static String getMd5(byte[] data){
        return MD5Util.toMd5(data, false);
    }

    /**
     * 判断gid sdk的类是否已经存在与classpath里
     * @return boolean
     */
    public static boolean isGidSdkPresent() {

        try {
            // Probing by class name means false whenever that class cannot be loaded.
            Class.forName("com.baidu.pass.gid.BaiduGidSDK");
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public static void clearGidData(Context context) {
        // Empties the cached data; the value returned by getUserAgent is ignored.
        GIDStorage.getInstance(context).saveCachedData("");
        ColItemUtil.getUserAgent(context);
    }


    /**
     * 计算CRC32校验和
     */
    public static long getCrc32(byte[] bytes) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        return crc32.getValue();
    }


    /**
     * Writes the short little-endian and keeps the first byte, the low 8 bits: 0x1234 gives 0x34.
     */
    public static byte shortToByte(short number) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort(0, number);
        byteBuffer.flip();
        byte uInt8Byte[] = new byte[1];
        System.arraycopy(byteBuffer.array(), 0, uInt8Byte, 0, uInt8Byte.length);
        return uInt8Byte[0];
    }

    /**
     * Keeps the low 4 bytes of the little-endian long, so higher bits are lost: 0x100000002 gives
     * 02 00 00 00.
     */
    public static byte[] uint32ToBytes(long source) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putLong(0, source);
        byteBuffer.flip();
        byte uInt32Byte[] = new byte[4];
        System.arraycopy(byteBuffer.array(), 0, uInt32Byte, 0, uInt32Byte.length);
        return uInt32Byte;
    }
    
    /**
     * Returns all 8 bytes, least significant first: 1 gives 01 followed by seven 00 bytes.
     */
    public static byte[] longToBytes(long number) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putLong(0, number);
        byteBuffer.flip();
        return byteBuffer.array();
    }

    /**
     * Keeps the low 2 bytes of the little-endian int: 0x12345 gives 45 23.
     */
    public static byte[] uint16ToBytes(int number) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(0, number);
        byteBuffer.flip();
        byte uInt16Byte[] = new byte[2];
        System.arraycopy(byteBuffer.array(), 0, uInt16Byte, 0, uInt16Byte.length);
        return uInt16Byte;
    }

    /**
     * The source must be exactly 4 bytes: a longer one overflows the buffer and a shorter one
     * leaves too few bytes for getInt, both throwing. FF FF FF FF gives 4294967295, not -1.
     */
    public static long bytesToUint32(byte[] source) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(source, 0, source.length);
        byteBuffer.flip();
        return intToUint32(byteBuffer.getInt());
    }

    /**
     * The source must be exactly 2 bytes, read least significant first: 34 12 gives 4660 and FF FF
     * gives 65535.
     */
    public static int bytesToUint16(byte[] source) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(source, 0, source.length);
        byteBuffer.flip();
        return shortToUint16(byteBuffer.getShort());
    }

    /**
     * The source must be exactly 1 byte; FF gives 255.
     */
    public static int bytesToUint8(byte[] source) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(1);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(source, 0, source.length);
        byteBuffer.flip();
        return byteToUint8(byteBuffer.get());
    }

    /**
     * Masking undoes sign extension: (short) -1 becomes 65535.
     */
    public static int shortToUint16(short number) {
        return number & 0x0000FFFF; 
    } 

    /**
     * (byte) -1 becomes 255.
     */
    public static int byteToUint8(byte number) {
        return number & 0x000000FF; 
    } 

    /**
     * -1 becomes 4294967295; the long mask keeps the result non-negative.
     */
    private static long intToUint32(int number) { 
        return number & 0x00000000FFFFFFFFL; 
    }
    
    /**
     * Needs BaiduGIDManager to hold a config.
     */
    public static void reportErrorLog(String errorLog) {
        // The error goes out through StatisticsSender under the name gid_sdk_error_log, with tpl
        // and sdk_version as extras and the configured Application as context.
        BaiduGIDConfig baiduGIDConfig = BaiduGIDManager.getInstance().getConfig();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("tpl", baiduGIDConfig.getTpl());
        paramsMap.put("sdk_version", BaiduGIDManager.VERSION_NAME);
        StatisticsSender.sendErrorLog(baiduGIDConfig.getApplication(), errorLog, paramsMap);
    }

    /**
     * For tpl abc and version name X this gives tpl:abc;android_gid_sdk_vX.
     */
    public static String buildUserAgent(BaiduGIDConfig conf){
        StringBuffer userAgent = new StringBuffer();

        userAgent.append("tpl:").append(conf.getTpl())
                 .append(";android_gid_sdk_v").append(BaiduGIDManager.VERSION_NAME);
        return userAgent.toString();
    }
}
