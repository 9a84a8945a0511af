/*
 * Collects device, network, location and app attributes, packs each into a tagged byte item,
 * encrypts the packed items with AES and wraps the ciphertext in a binary header that is then
 * Base64 encoded. buildDeviceInfo is the entry point. It chooses the key id, calls buildItems,
 * which runs each collector unless the stored options forbid that item's index, and then puts the
 * magic number, version, key id, timestamp, CRC32 checksum and IV in front of the ciphertext. The
 * same timestamp and IV feed both the key derivation and the header, so the header carries every
 * input of the derivation except the private key itself. decrypt repeats that derivation. The
 * readUintN and readString helpers, the ItemType tags and the CollectConfig holder support tagging
 * and parsing.
 */
package com.baidu.pass.gid.base.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.baidu.android.common.security.Base64;
import com.baidu.android.common.util.DeviceId;
import com.baidu.pass.gid.BaiduGIDManager;
import com.baidu.pass.gid.GIDStorage;
import com.baidu.pass.gid.utils.Event;
import com.baidu.pass.gid.utils.SystemHelper;
import com.baidu.pass.ndid.BaiduNDIDManager;
import com.baidu.pass.ndid.base.utils.AesCipher;
import com.baidu.pass.ndid.base.utils.CookieFactory;
import com.baidu.pass.ndid.base.utils.EventTask;
import com.baidu.pass.ndid.base.utils.Logger;
import com.baidu.pass.ndid.base.utils.TaskDispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Every member is static and no instance state is kept, so each call reads device state and
 * storage again.
 */
public class ColItemUtil {
    private static final String LOG_TAG = ColItemUtil.class.getSimpleName();

    /**
     * Written as the one-byte payload of the OS_TYPE item, and also logged by buildItems.
     */
    private static final byte OS_TYPE_VALUE = 0x02;
    /**
     * Fills the single version byte that follows the magic number in the header.
     */
    private static final byte DEFAULT_VERSION = 0x01;
    /**
     * Written first in the header through uint32ToBytes. It is larger than Integer.MAX_VALUE,
     * which is why it is held in a long.
     */
    private static final long MAGIC_NUMBER = 4218459028L;
    /**
     * Key id that needs no lookup. buildDeviceInfo consults the stored key map only when the
     * stored id differs from this value, and falls back to this id when the map lacks the stored
     * one.
     */
    public static final int DEFAULT_KEY_ID = 1;
    /**
     * Key string paired with DEFAULT_KEY_ID. Its bytes are part of the SHA-256 input in
     * buildAesKey, so changing it changes every AES key derived for id 1.
     */
    public static final String DEFAULT_KEY= "PRIVATE_KEY_PLACEHOLDER";
    /**
     * Stored in place of an empty device name by getBondedBluetoothDevices. buildItems compares
     * against it to skip the name item, so a device whose real name equals this text also loses
     * its name item.
     */
    private static final String DEFAULT_BTA_NAME = "default_bta_name";

    /**
     * Returns the Base64 text of header plus ciphertext, or null when buildItems yields null
     * because encryption threw. The timestamp and IV are created once here and passed to both the
     * key derivation and the header, so the two always agree. An UnsupportedEncodingException from
     * the Base64 step propagates to the caller.
     */
    public static String buildDeviceInfo(Context context, Event event) throws UnsupportedEncodingException {
        long curTime = System.currentTimeMillis();
        // Sixteen characters from a 62-character alphanumeric set. Each is ASCII, so iv.getBytes()
        // gives 16 bytes under an ASCII-compatible default charset, and that byte form is what the
        // header and the checksum use.
        String iv = randomString(16);

        // Key selection: a stored id equal to DEFAULT_KEY_ID, or one missing from the stored map,
        // ends as id 1 with DEFAULT_KEY. For example, stored id 3 with map {3: k3} uses k3, while
        // stored id 3 with map {2: k2} falls back to id 1.
        int privateKeyId = GIDStorage.getInstance(context).getPrivateKeyId();
        String privateKey = DEFAULT_KEY;
        if (privateKeyId != DEFAULT_KEY_ID) {
            Map<Integer, String> privateKeyMap = GIDStorage.getInstance(context).getPrivateKeyMap();
            if (privateKeyMap.containsKey(privateKeyId)) {
                privateKey = privateKeyMap.get(privateKeyId);
            } else {
                // The id is reset along with the key so that the key id written to the header
                // matches the key actually used.
                privateKeyId = DEFAULT_KEY_ID;
                privateKey = DEFAULT_KEY;
            }
        }

        Logger.debug(LOG_TAG, "buildDeviceInfo", "event", event.getName(), "privateKeyId", privateKeyId, "curTime", curTime, "iv", iv);
        byte[] encryptedItems = buildItems(context, event, privateKeyId, privateKey, curTime, iv);
        if (encryptedItems == null) {
            return null;
        }

        // From here the header is assembled. Each field takes the size of the array SystemUtil
        // returns, and headerLength below sums those sizes, so the layout follows whatever widths
        // those helpers produce.
        byte[] magicNumBytes = SystemUtil.uint32ToBytes(MAGIC_NUMBER);
        byte versionBytes = SystemUtil.shortToByte(DEFAULT_VERSION);
        byte[] aesIdBytes = SystemUtil.uint16ToBytes(privateKeyId);
        byte[] curTimeBytes = SystemUtil.longToBytes(curTime);

        // The checksum input is the IV bytes followed by the ciphertext, in that order. The magic
        // number, version, key id and timestamp are outside the checksum.
        byte[] sumByte = new byte[encryptedItems.length + iv.getBytes().length];
        System.arraycopy(iv.getBytes(), 0, sumByte, 0, iv.getBytes().length);
        System.arraycopy(encryptedItems, 0, sumByte, iv.getBytes().length, encryptedItems.length);

        byte[] checkSumBytes = SystemUtil.uint32ToBytes(SystemUtil.getCrc32(sumByte));

        // The literal 1 stands for the version field, which is a single byte rather than an array.
        int headerLength = magicNumBytes.length + 1 + aesIdBytes.length + curTimeBytes.length + checkSumBytes.length + iv.getBytes().length;
        byte[] deviceInfo = new byte[encryptedItems.length + headerLength];
        // byteIndex moves forward after each copy. The field order is magic, version, key id,
        // timestamp, checksum, IV, ciphertext, and a parser must read them in that order.
        int byteIndex = 0;
        System.arraycopy(magicNumBytes, 0, deviceInfo, 0, magicNumBytes.length);
        byteIndex += magicNumBytes.length;
        deviceInfo[byteIndex] = versionBytes;
        byteIndex += 1;
        System.arraycopy(aesIdBytes, 0, deviceInfo, byteIndex, aesIdBytes.length);
        byteIndex += aesIdBytes.length;
        System.arraycopy(curTimeBytes, 0, deviceInfo, byteIndex, curTimeBytes.length);
        byteIndex += curTimeBytes.length;
        System.arraycopy(checkSumBytes, 0, deviceInfo, byteIndex, checkSumBytes.length);
        byteIndex += checkSumBytes.length;
        System.arraycopy(iv.getBytes(), 0, deviceInfo, byteIndex, iv.getBytes().length);
        byteIndex += iv.getBytes().length;
        System.arraycopy(encryptedItems, 0, deviceInfo, byteIndex, encryptedItems.length);

        String encryptedData = Base64.encode(deviceInfo, "UTF-8");
        Logger.debug(LOG_TAG, "encryptedData", encryptedData);
        return encryptedData;
    }

    /**
     * Each character is drawn independently from SecureRandom over the whole alphabet, so every
     * position takes one of 62 values.
     */
    private static String randomString(int length) {
        String base = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random random = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Derives the AES key as SHA-256 over the key id bytes, the private key bytes and the masked
     * timestamp, in that order, then rotates it left by privateKeyId bytes. privateKeyId must be
     * between 0 and 32, or the arraycopy calls throw. From buildItems that exception is caught and
     * buildDeviceInfo returns null; from decrypt it reaches the caller.
     */
    private static byte[] buildAesKey(int privateKeyId, String privateKey, long curTime) throws NoSuchAlgorithmException {
        int aesKeyLength = 32;
        // The timestamp is XORed with a fixed mask before hashing, so the hashed bytes differ from
        // the plain timestamp that buildDeviceInfo writes into the header.
        curTime = curTime ^ 0x1AFAFAFA56454545L;
        byte[] aesIndexBytes = SystemUtil.uint16ToBytes(privateKeyId);
        byte[] curTimeBytes = SystemUtil.longToBytes(curTime);
        // The buffer holds id, key and time in that order, although the id and time arrays are
        // prepared first.
        byte[] aesKeyBytes = new byte[aesIndexBytes.length + curTimeBytes.length + privateKey.getBytes().length];
        System.arraycopy(aesIndexBytes, 0, aesKeyBytes, 0, aesIndexBytes.length);
        System.arraycopy(privateKey.getBytes(), 0, aesKeyBytes, aesIndexBytes.length, privateKey.getBytes().length);
        System.arraycopy(curTimeBytes, 0, aesKeyBytes, aesIndexBytes.length + privateKey.getBytes().length, curTimeBytes.length);
        byte[] sha256Bytes = sha256(aesKeyBytes);

        // Rotate the digest left by privateKeyId bytes
        byte[] result = new byte[sha256Bytes.length];
        // With privateKeyId 1, result[0..30] takes digest bytes 1 to 31 and result[31] takes
        // digest byte 0. With id 0 the digest comes back in its original order.
        System.arraycopy(sha256Bytes, privateKeyId, result, 0, aesKeyLength - privateKeyId);
        System.arraycopy(sha256Bytes, 0, result, aesKeyLength - privateKeyId, privateKeyId);

        Logger.debug(LOG_TAG, "sha256Bytes", result.length);
        return result;

    }

    /**
     * Key and cipher both depend on curTime and iv, so decrypt needs the exact values used here.
     */
    private static byte[] encryptWithAes(byte[] sourceDataByte, int privateKeyId, String privateKey, long curTime, String iv) throws Exception {
        byte[] aesKey = buildAesKey(privateKeyId, privateKey, curTime);
        AesCipher aes = new AesCipher();
        return aes.encrypt(sourceDataByte, iv, aesKey);
    }

    /**
     * Inverse of encryptWithAes. It rebuilds the key from the same inputs, so the caller must pass
     * the key id, private key, timestamp and IV used when encrypting; any mismatch yields a
     * different key.
     */
    public static byte[] decrypt(byte[] data, int privateKeyId, String privateKey, long curTime, String iv) throws Exception {
        byte[] aesKey = buildAesKey(privateKeyId, privateKey, curTime);
        return new AesCipher().decrypt(data, iv, aesKey);
    }

    /**
     * MessageDigest.getInstance throws NoSuchAlgorithmException if SHA-256 is unavailable. Callers
     * declare it instead of catching it here.
     */
    private static byte[] sha256(byte[] bytes) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        return messageDigest.digest(bytes);
    }

    private static String getGidToken(Context context) {
        return GIDStorage.getInstance(context).getGid();
    }

    private static String getDidToken(Context context) {
        return GIDStorage.getInstance(context).getDid();
    }

    private static String getBaiduCuid(Context context) {
        return CookieFactory.getCuid(context);
    }

    /**
     * Any exception from the provider becomes an empty string, which stringItemBytes turns into a
     * dropped item.
     */
    private static String getLid(Context context) {
        try {
            return SystemHelper.LidProvider.getLid(context);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns a two-slot array with the SSID at 0 and the BSSID at 1, and either slot may stay
     * null. An exception, such as a missing WifiManager, returns the array with the slots still
     * null.
     */
    private static String[] getWifiInfo(Context context) {
        String[] wifiInfoArray = new String[2];
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (null != wifiInfo) {
                String cBssid = wifiInfo.getBSSID();
                String cSsid = wifiInfo.getSSID();

                // An all-zero BSSID counts as no usable connection, so the method returns before
                // either slot is filled.
                if ("00:00:00:00:00:00".equals(cBssid))
                    return wifiInfoArray;

                // Surrounding double quotes are stripped, so an SSID reported with quotes around
                // Home is sent as Home.
                if (!TextUtils.isEmpty(cSsid))
                    wifiInfoArray[0] = cSsid.replace("\"", "");

                if (!TextUtils.isEmpty(cBssid))
                    wifiInfoArray[1] = cBssid;
            }

            return wifiInfoArray;
        } catch (Exception e) {
            Logger.logThrowable(e);
            return wifiInfoArray;
        }
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static Map<String, String> getBondedBluetoothDevices() {
        // Maps each device address to its display name, so a second entry with the same address
        // would overwrite the first. A missing adapter throws inside the try, and the map comes
        // back empty.
        Map<String, String> bondedMap = new HashMap<String, String>();
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            Iterator<BluetoothDevice> iterator = devices.iterator();
            while (iterator != null && iterator.hasNext()) {
                BluetoothDevice device = iterator.next();
                String name = device.getName();
                String address = device.getAddress();
                if (TextUtils.isEmpty(name)) {
                    name = DEFAULT_BTA_NAME;
                }
                bondedMap.put(address, name);
            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
        return bondedMap;
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static long[] getCellLocation(Context context) {
        try {
            if (!CookieFactory.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context))
                return null;
            long[] gsmInfo = new long[2];
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The cast must match the phone type. CDMA phones give base station id and network id;
            // all others are treated as GSM and give cell id and area code. A cell location of
            // another type would throw ClassCastException and end in the null return.
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) telephonyManager.getCellLocation();
                if (cdmaCellLocation != null) {
                    gsmInfo[0] = cdmaCellLocation.getBaseStationId();
                    gsmInfo[1] = cdmaCellLocation.getNetworkId();
                }
            } else {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
                if (gsmCellLocation != null) {
                    gsmInfo[0] = gsmCellLocation.getCid();
                    gsmInfo[1] = gsmCellLocation.getLac();
                }
            }

            return gsmInfo;
        } catch (Exception e) {
            Logger.logThrowable(e);
            return null;
        }
    }

    private static String getTpl() {
        return BaiduGIDManager.getInstance().getConfig().getTpl();
    }

    private static byte[] getAppIdBytes() {
        // The configured app id string is parsed as a short before being narrowed to one byte. A
        // non-numeric id throws NumberFormatException, which no catch on this path handles, so it
        // propagates out of buildDeviceInfo.
        return new byte[]{SystemUtil.shortToByte(Short.parseShort(BaiduGIDManager.getInstance().getConfig().getAppId()))};
    }

    private static byte[] getOsTypeBytes() {
        return new byte[]{OS_TYPE_VALUE};
    }

    /**
     * Never returns null: both a Throwable from DeviceId and a null result give an empty string.
     */
    private static String getImei(Context context) {
        String imei = "";
        try {
            imei = DeviceId.getIMEI(context);
        } catch (Throwable e) {
            Logger.logThrowable(e);
        }
        return imei != null ? imei : "";
    }

    /**
     * From Android 6.0 the address is read from the wlan0 network interface; on older releases it
     * comes from WifiInfo. Returns null when no wlan0 interface exists or on any exception, and an
     * empty string when wlan0 has no hardware address.
     */
    private static String getMacAddress(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder macText = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two upper-case hex digits and a colon. For bytes 0A
                        // and 1B the builder holds 0A:1B:, the trailing colon is removed, and
                        // lowercasing gives 0a:1b.
                        macText.append(String.format("%02X:", b));
                    }

                    if (macText.length() > 0) {
                        macText.deleteCharAt(macText.length() - 1);
                    }
                    return macText.toString().toLowerCase();
                }
            } else {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                return wifiInfo.getMacAddress();
            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static String getLocalBluetoothAddress(Context context) {
        String localBta = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                localBta = bluetoothAdapter.getAddress();
            } catch (Exception e) {
                Logger.logThrowable(e);
            }
        }

        if (TextUtils.isEmpty(localBta)) {
            try {
                localBta = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
                return TextUtils.isEmpty(localBta) ? null : localBta;
            } catch (Exception e) {
                Logger.logThrowable(e);
            }
        }

        return localBta;
    }

    /**
     * On Android 5.1 and later, ICCIDs come from active subscriptions. A null subscription list
     * makes the loop throw, and that catch silently leaves the list empty. Entries may be null,
     * and stringItemBytes drops those.
     */
    private static List<String> getIccIdList(Context context) {
        List<String> iccIdList = new ArrayList<String>();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                List<SubscriptionInfo> list = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
                for (SubscriptionInfo info : list) {
                    iccIdList.add(info.getIccId());
                }
            }
        } catch (Exception e) {

        }

        try {
            // The SIM serial is a fallback used only when no subscription ICCID was found and
            // READ_PHONE_STATE is granted, so the two sources never both contribute.
            if (iccIdList.size() == 0 && CookieFactory.hasPermission(Manifest.permission.READ_PHONE_STATE, context)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    iccIdList.add(tm.getSimSerialNumber());
                }
            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        }

        return iccIdList;
    }

    private static String getSeid() {
        return null;
    }

    /**
     * Classifies the CPU as armeabi, armeabi-v7a, mips or x86. The Build ABI fields decide first,
     * and armeabi is tested before armeabi-v7a, so a device listing armeabi in either field is
     * reported as armeabi. Only when neither field names one of these does the first line of
     * /proc/cpuinfo decide, and text matching neither arm nor mips ends as x86.
     */
    private static String getCpuType() {
        String cpuInfoPath = "/proc/cpuinfo";
        String line = "";
        String[] cpuInfo = {"", ""};
        String[] tokens = null;
        FileReader fileReader = null;
        BufferedReader reader = null;
        try {
            fileReader = new FileReader(cpuInfoPath);
            reader = new BufferedReader(fileReader, 8192);
            line = reader.readLine();
            if (!TextUtils.isEmpty(line)) {
                tokens = line.split("\\s+");
                Logger.verbose(LOG_TAG, "getCpuType()", "line", line);
                // Starting at token 2 skips the field name and the colon. For the line Processor :
                // ARMv7 Processor rev 1 (v7l) this collects ARMv7 Processor rev 1 (v7l) plus a
                // trailing space.
                for (int i = 2; i < tokens.length; i++) {
                    cpuInfo[0] = cpuInfo[0] + tokens[i] + " ";
                }
                // The second line supplies only its third token, which is logged and does not
                // affect the result. If the file has just one line, readLine returns null, split
                // throws, and the catch keeps what cpuInfo[0] already holds.
                line = reader.readLine();
                Logger.verbose(LOG_TAG, "getCpuType()", "line", line);
                tokens = line.split("\\s+");
                if (tokens.length >= 3) {
                    cpuInfo[1] = cpuInfo[1] + tokens[2];
                }
            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                Logger.logThrowable(e);
            }
        }

        String cpuAbi = Build.CPU_ABI;
        String cpuAbi2 = "none";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            try {
                // cpuAbi2 is read by reflection. If the lookup or the read fails, the value stays
                // none, which matches neither ARM name.
                java.lang.reflect.Field fld = Build.class.getDeclaredField("cpuAbi2");
                cpuAbi2 = (String) fld.get(null);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, "getCpuType() abi2", e.toString());
            }
        }

        Logger.info(LOG_TAG, "getCpuType()", cpuInfo[0], cpuInfo[1], cpuAbi, cpuAbi2);

        if (cpuAbi.equals("armeabi") || cpuAbi2.equals("armeabi")) {
            return "armeabi";
        } else if (cpuAbi.equals("armeabi-v7a") || cpuAbi2.equals("armeabi-v7a")) {
            return "armeabi-v7a";
        } else {
            // armv7 is tested before arm because any text containing armv7 also contains arm and
            // would otherwise be classed as armeabi.
            if (cpuInfo[0].toLowerCase().contains("armv7")) {
                return "armeabi-v7a";
            } else if (cpuInfo[0].toLowerCase().contains("arm")) {
                return "armeabi";
            } else {
                if (cpuInfo[0].toLowerCase().contains("mips")) {
                    return "mips";
                }
                return "x86";
            }
        }
    }

    /**
     * Returns total RAM in bytes as the byte form of a long, or null on any exception. From
     * Android 4.1 it uses MemoryInfo.totalMem; earlier releases parse the first line of
     * /proc/meminfo.
     */
    private static byte[] getMemSize(Context context) {
        try {
            long memSize;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memoryInfo);
                memSize = memoryInfo.totalMem;
            } else {
                File file = new File("/proc/meminfo");
                FileInputStream fis = new FileInputStream(file);
                BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                String totalRam;
                try {
                    totalRam = br.readLine();
                } finally {
                    br.close();
                }
                StringBuffer sb = new StringBuffer();
                char[] cs = totalRam.toCharArray();
                // Every digit in the line is kept and everything else dropped, then the kB figure
                // is scaled by 1024. MemTotal: 1024000 kB gives 1,048,576,000 bytes. Any other
                // digits on that line would be joined into the number.
                for (char c : cs) {
                    if (c >= '0' && c <= '9') {
                        sb.append(c);
                    }
                }
                memSize = Long.parseLong(sb.toString()) * 1024;
            }

            Logger.debug(LOG_TAG, "getMemSize()", ItemType.MEM_SIZE.getIndex(), memSize);
            return SystemUtil.longToBytes(memSize);
        } catch (Exception e) {
            Logger.logThrowable(e);
            return null;
        }
    }

    /**
     * Total size of the data partition, not free space: block size times block count. Any
     * Throwable yields null, and the item is dropped.
     */
    private static byte[] getInternalMemorySize() {
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long blockCount = stat.getBlockCount();
            long size = blockSize * blockCount;
            Logger.debug(LOG_TAG, "getInternalMemorySize()", ItemType.INT_STO.getIndex(), size);
            return SystemUtil.longToBytes(size);
        } catch (Throwable e) {
            Logger.logThrowable(e);
        }

        return null;
    }

    /**
     * Null when external storage is not mounted or on error. Otherwise the total size of the
     * external storage volume, computed the same way as the internal one.
     */
    private static byte[] getExternalMemorySize() {
        try {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return null;
            }
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long blockCount = stat.getBlockCount();
            long size = blockCount * blockSize;
            Logger.debug(LOG_TAG, "getExternalMemorySize()", ItemType.EXT_STO.getIndex(), size);
            return SystemUtil.longToBytes(size);
        } catch (Exception e) {
            Logger.logThrowable(e);
            return null;
        }
    }

    /**
     * Returns longitude, latitude and altitude in that order, or null. It needs fine location
     * permission, prefers the last GPS fix, and uses the network provider only when GPS gave no
     * fix. A fix counts only if it is no older than the configured number of hours.
     */
    public static double[] getGpsInfo(Context context) {
        try {
            double[] gpsInfo = new double[3];
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (!CookieFactory.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, context)) {
                Logger.debug(LOG_TAG, "getGPSInfo", "no permission");
                return null;
            }
            List<String> providers = locationManager.getProviders(true);
            if (providers == null) {
                Logger.debug(LOG_TAG, "getGPSInfo", "providers == null");
                return null;
            }

            String enabledProvider = null;
            Location location = null;

            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                enabledProvider = LocationManager.GPS_PROVIDER;
                location = locationManager.getLastKnownLocation(enabledProvider);
            }

            if (location == null && providers.contains(LocationManager.NETWORK_PROVIDER)) {
                enabledProvider = LocationManager.NETWORK_PROVIDER;
                location = locationManager.getLastKnownLocation(enabledProvider);
            }

            Logger.debug(LOG_TAG, "getGPSInfo", "enabledProvider", enabledProvider);
            int locTimeInterval = GIDStorage.getInstance(context).getOptions().getLocTimeInterval();
            // The window is locTimeInterval hours in milliseconds, so an interval of 2 gives
            // 2*60*60*1000 = 7,200,000 ms. The product is computed in int arithmetic, which stays
            // exact only up to 596 hours.
            if (location != null && (System.currentTimeMillis() - location.getTime() <=locTimeInterval*60*60*1000)) {
                gpsInfo[0] = location.getLongitude();
                gpsInfo[1] = location.getLatitude();
                gpsInfo[2] = location.getAltitude();
                Logger.info(LOG_TAG, "getGPSInfo", "lon", gpsInfo[0], "lat", gpsInfo[1], "alt", gpsInfo[2], "time", location.getTime());
                return gpsInfo;
            } else {
                // Reached when there was no fix or it was too old. With neither the GPS nor the
                // network provider enabled, there is nothing to request.
                if (enabledProvider == null) return null;

                // The listener only logs. requestLocationUpdates needs one, but the fix used
                // afterwards comes from getLastKnownLocation, not from these callbacks.
                LocationListener locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        Logger.info(LOG_TAG, "getGPSInfo", "onLocationChanged");
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        Logger.info(LOG_TAG, "getGPSInfo", "onStatusChanged");
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        Logger.info(LOG_TAG, "getGPSInfo", "onProviderEnabled");
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        Logger.info(LOG_TAG, "getGPSInfo", "onProviderDisabled");
                    }
                };

                Logger.info(LOG_TAG, "getGPSInfo", "request gps");
                // Registering and at once removing the listener does not wait for a new fix. The
                // location read in between is again the last known one, and it is returned without
                // the age check. On a thread without a Looper the request throws, and the catch
                // leads to null.
                locationManager.requestLocationUpdates(enabledProvider, 0, 0, locationListener);
                location = locationManager.getLastKnownLocation(enabledProvider);
                locationManager.removeUpdates(locationListener);

                if (location != null) {
                    gpsInfo[0] = location.getLongitude();
                    gpsInfo[1] = location.getLatitude();
                    gpsInfo[2] = location.getAltitude();
                    Logger.info(LOG_TAG, "getGPSInfo", "lon", gpsInfo[0], "lat", gpsInfo[1], "alt", gpsInfo[2], "time", location.getTime());
                    return gpsInfo;
                }
            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        }

        return null;
    }

    /**
     * Returns the word after the first "version " in /proc/version; for Linux version 4.9.112 (gcc
     * ...) that is 4.9.112. Any exception, such as no space after the version, leaves the result
     * empty.
     */
    private static String getKernelVersion() {
        String kernelVersion = "";
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;

        try {
            inputStream = new FileInputStream("/proc/version");
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 8192);
            String info = "";
            String line = "";

            // Lines are joined with no separator, so the end of one line runs straight into the
            // next.
            while ((line = bufferedReader.readLine()) != null) {
                info += line;
            }

            if (info != "") {
                String keyword = "version ";
                int index = info.indexOf(keyword);
                line = info.substring(index + keyword.length());
                index = line.indexOf(" ");
                kernelVersion = line.substring(0, index);
            }

        } catch (Exception e) {
            Logger.logThrowable(e);
        } finally {
            try {
                bufferedReader.close();
                inputStream.close();
            } catch (Exception e) {
                Logger.logThrowable(e);
            }
        }

        return kernelVersion;
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private static String getAndroidId(Context context) {
        String androidID = "";
        try {
            androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {

        }
        return androidID;
    }

    private static String getAndroidVersion() {
        return !TextUtils.isEmpty(Build.VERSION.RELEASE) ? Build.VERSION.RELEASE : "";
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static String getUserAgent(final Context context) {
        String userAgent = GIDStorage.getInstance(context).getUserAgent();
        if (TextUtils.isEmpty(userAgent)) {
            // storeUserAgent may create a WebView, which must happen on the main thread, hence
            // this thread check.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                storeUserAgent(context);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        storeUserAgent(context);
                    }
                });
            }
        }

        return userAgent;
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private static void storeUserAgent(Context context) {
        String ua = null;
        Throwable throwable = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ua = android.webkit.WebSettings.getDefaultUserAgent(context);
            }
            if (TextUtils.isEmpty(ua)) {
                ua = new WebView(context).getSettings().getUserAgentString();
            }
        } catch (final Throwable e) {
            Logger.logThrowable(e);
            throwable = e;
        }

        try {
            if (TextUtils.isEmpty(ua)) {
                ua = System.getProperty("http.agent");
            }
            if (!TextUtils.isEmpty(ua)) {
                GIDStorage.getInstance(context).saveUserAgent(ua);
            }
        } catch (final Throwable e) {
            Logger.logThrowable(e);
            throwable = e;
        }

        // Only a caught Throwable leads to a report, which runs as a task on TaskDispatcher rather
        // than on the calling thread. If both stages failed, only the later Throwable is reported.
        if (throwable == null) return;

        // The copy is needed because the anonymous Runnable can capture only effectively final
        // locals, and throwable is reassigned above.
        final Throwable finalThrowable = throwable;
        TaskDispatcher.getInstance().submit(new EventTask(new Runnable() {

            @Override
            public void run() {
                SystemUtil.reportErrorLog(Log.getStackTraceString(finalThrowable));
            }
        }));
    }

    private static String getManufacturer() {
        return !TextUtils.isEmpty(Build.MANUFACTURER) ? Build.MANUFACTURER : "";
    }

    private static String getContacts() {
        return "";
    }

    private static String getAlbum() {
        return "";
    }

    private static String getAppVersion(Context context) {
        return CookieFactory.getAppVersion(context);
    }

    private static String getSdkVersion() {
        return BaiduGIDManager.VERSION_NAME;
    }

    /**
     * Computes the wall-clock time of the last boot, not a duration: now minus the time elapsed
     * since boot. With now at 1,000,000 ms and 300,000 ms elapsed, the value is 700,000.
     */
    private static byte[] getUptime() {
        long timeBootPoint = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        Logger.debug(LOG_TAG, "getTimeBoot()", ItemType.UPTIME.getIndex(), timeBootPoint);
        return SystemUtil.longToBytes(timeBootPoint);
    }

    /**
     * Read again when the item is built, so it can differ from the curTime used in the header and
     * key by the time collection took.
     */
    private static byte[] getCurrentTimeBytes() {
        long curTime = System.currentTimeMillis();
        Logger.debug(LOG_TAG, "getCurTime()", ItemType.NA_TIME.getIndex(), curTime);
        return SystemUtil.longToBytes(curTime);
    }

    /**
     * Builds every allowed item in a fixed order, concatenates them and encrypts the result. An
     * item is skipped when its index is in the stored forbid list. Grouped items (bonded device
     * address and name, cell id and area code, the three GPS values) are collected only if none of
     * their indexes is forbidden. Null or empty values produce null items, which the concatenation
     * drops.
     */
    private static byte[] buildItems(Context context, Event event, int privateKeyId, String privateKey, long curTime, String iv) {
        Logger.debug(LOG_TAG, "encryptData()", "eventID", event.getName());

        List<byte[]> itemsList = new ArrayList<byte[]>();
        // getIndex returns a short, so contains boxes it to Short and can match entries of this
        // List<Short>. An int index would box to Integer and never match.
        List<Short> forbidReportIdList = GIDStorage.getInstance(context).getOptions().getForbidReportIds();
        if (!forbidReportIdList.contains(ItemType.SSID.getIndex())) {
            Logger.debug(LOG_TAG, "itemStr2Bytes", ItemType.SSID.getIndex(), ItemType.SSID.getName());
            // getWifiInfo is called again for the BSSID below, so the SSID and BSSID come from
            // separate reads.
            byte[] ssidItem = stringItemBytes(ItemType.SSID.getIndex(), getWifiInfo(context)[0]);
            itemsList.add(ssidItem);
        }

        if (!forbidReportIdList.contains(ItemType.BSSID.getIndex())) {
            Logger.debug(LOG_TAG, "itemStr2Bytes", ItemType.BSSID.getIndex(), ItemType.BSSID.getName());
            byte[] bssidItem = stringItemBytes(ItemType.BSSID.getIndex(), getWifiInfo(context)[1]);
            itemsList.add(bssidItem);
        }

        if (!forbidReportIdList.contains(ItemType.BONDED_BTA.getIndex()) && !forbidReportIdList.contains(ItemType.BONDED_BTA_NAME.getIndex())) {
            Map<String, String> bondedBtaMap = getBondedBluetoothDevices();
            Iterator<Map.Entry<String, String>> iterator = bondedBtaMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String name = entry.getValue();

                Logger.debug(LOG_TAG, "itemStr2Bytes", ItemType.BONDED_BTA.getIndex(), ItemType.BONDED_BTA.getName());
                // Each bonded device adds an address item, then a name item unless its name was
                // the sentinel, in the map's iteration order.
                byte[] bondedBtaItem = stringItemBytes(ItemType.BONDED_BTA.getIndex(), entry.getKey());
                itemsList.add(bondedBtaItem);

                if (!name.equals(DEFAULT_BTA_NAME)) {
                    Logger.debug(LOG_TAG, "itemStr2Bytes", ItemType.BONDED_BTA_NAME.getIndex(), ItemType.BONDED_BTA_NAME.getName());
                    byte[] bondedBtaNameItem = stringItemBytes(ItemType.BONDED_BTA_NAME.getIndex(), name);
                    itemsList.add(bondedBtaNameItem);
                }
            }
        }

        if (!forbidReportIdList.contains(ItemType.GSM_CID.getIndex()) && !forbidReportIdList.contains(ItemType.GSM_LAC.getIndex())) {
            long[] gsmInfo = getCellLocation(context);
            if (gsmInfo != null) {
                Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.GSM_CID.getIndex(), ItemType.GSM_CID.getName(), gsmInfo[0]);

                Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.GSM_LAC.getIndex(), ItemType.GSM_LAC.getName(), gsmInfo[1]);

                // Byte items carry no length field, so a reader must know that cell values are
                // longs in the width longToBytes produces.
                byte[] gsmCidItem = bytesItemBytes(ItemType.GSM_CID.getIndex(), SystemUtil.longToBytes(gsmInfo[0]));
                itemsList.add(gsmCidItem);

                byte[] gsmLacItem = bytesItemBytes(ItemType.GSM_LAC.getIndex(), SystemUtil.longToBytes(gsmInfo[1]));
                itemsList.add(gsmLacItem);
            }
        }

        if (!forbidReportIdList.contains(ItemType.GPS_LON.getIndex()) && !forbidReportIdList.contains(ItemType.GPS_LAT.getIndex()) && !forbidReportIdList.contains(ItemType.GPS_ALT.getIndex())) {
            double[] gpsInfo = getGpsInfo(context);
            if (gpsInfo != null) {
                Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.GPS_LON.getIndex(), ItemType.GPS_LON.getName(), Double.doubleToLongBits(gpsInfo[0]));
                Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.GPS_LAT.getIndex(), ItemType.GPS_LAT.getName(), Double.doubleToLongBits(gpsInfo[1]));
                Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.GPS_ALT.getIndex(), ItemType.GPS_ALT.getName(), Double.doubleToLongBits(gpsInfo[2]));

                // Doubles are sent as their raw IEEE 754 bit patterns, which
                // Double.longBitsToDouble turns back into the values.
                byte[] lonBytes = SystemUtil.longToBytes(Double.doubleToLongBits(gpsInfo[0]));
                byte[] latBytes = SystemUtil.longToBytes(Double.doubleToLongBits(gpsInfo[1]));
                byte[] altBytes = SystemUtil.longToBytes(Double.doubleToLongBits(gpsInfo[2]));

                byte[] gpsLonItem = bytesItemBytes(ItemType.GPS_LON.getIndex(), lonBytes);
                itemsList.add(gpsLonItem);

                byte[] gpsLatItem = bytesItemBytes(ItemType.GPS_LAT.getIndex(), latBytes);
                itemsList.add(gpsLatItem);

                byte[] gpsAltItem = bytesItemBytes(ItemType.GPS_ALT.getIndex(), altBytes);
                itemsList.add(gpsAltItem);
            }
        }

        if (!forbidReportIdList.contains(ItemType.TPL.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.APPID.getIndex(), ItemType.APPID.getName());
            byte[] tplItem = stringItemBytes(ItemType.TPL.getIndex(), getTpl());
            itemsList.add(tplItem);
        }

        if (!forbidReportIdList.contains(ItemType.APPID.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.APPID.getIndex(), ItemType.APPID.getName(), BaiduGIDManager.getInstance().getConfig().getAppId());

            byte[] appidItem = bytesItemBytes(ItemType.APPID.getIndex(), getAppIdBytes());
            itemsList.add(appidItem);
        }

        if (!forbidReportIdList.contains(ItemType.EVENT.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.EVENT.getIndex(), ItemType.EVENT.getName());
            byte[] eventItem = stringItemBytes(ItemType.EVENT.getIndex(), event.getName());
            itemsList.add(eventItem);
        }

        if (!forbidReportIdList.contains(ItemType.OS_TYPE.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.OS_TYPE.getIndex(), ItemType.OS_TYPE.getName(), OS_TYPE_VALUE);
            // The OS type payload is one byte, so this item is two bytes long: the index, then
            // OS_TYPE_VALUE.
            byte[] osTypeItem = bytesItemBytes(ItemType.OS_TYPE.getIndex(), getOsTypeBytes());
            itemsList.add(osTypeItem);
        }

        if (!forbidReportIdList.contains(ItemType.BDUSS.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.BDUSS.getIndex(), ItemType.BDUSS.getName());
            byte[] bdussItem = stringItemBytes(ItemType.BDUSS.getIndex(), GIDStorage.getInstance(context).getBduss());
            itemsList.add(bdussItem);
        }

        if (!forbidReportIdList.contains(ItemType.MODEL.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.MODEL.getIndex(), ItemType.MODEL.getName());

            byte[] osModelItem = stringItemBytes(ItemType.MODEL.getIndex(), SystemUtil.getDeviceModel());

            itemsList.add(osModelItem);
        }

        if (!forbidReportIdList.contains(ItemType.IEMI.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.IEMI.getIndex(), ItemType.IEMI.getName());

            byte[] imeiItem = stringItemBytes(ItemType.IEMI.getIndex(), getImei(context));

            itemsList.add(imeiItem);
        }

        if (!forbidReportIdList.contains(ItemType.MAC.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.MAC.getIndex(), ItemType.MAC.getName());
            byte[] macItem = stringItemBytes(ItemType.MAC.getIndex(), getMacAddress(context));

            itemsList.add(macItem);
        }

        if (!forbidReportIdList.contains(ItemType.LOCAL_BTA.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.LOCAL_BTA.getIndex(), ItemType.LOCAL_BTA.getName());
            byte[] localBtaItem = stringItemBytes(ItemType.LOCAL_BTA.getIndex(), getLocalBluetoothAddress(context));
            itemsList.add(localBtaItem);
        }

        if (!forbidReportIdList.contains(ItemType.ICCID.getIndex())) {
            List<String> iccidList = getIccIdList(context);
            // Each ICCID becomes its own item under the same index, so a device with two active
            // SIMs contributes two ICCID items.
            for (String iccid : iccidList) {
                Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.ICCID.getIndex(), ItemType.ICCID.getName());
                byte[] iccidItem = stringItemBytes(ItemType.ICCID.getIndex(), iccid);
                itemsList.add(iccidItem);
            }
        }

        if (!forbidReportIdList.contains(ItemType.SEID.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.SEID.getIndex(), ItemType.SEID.getName());
            byte[] seidItem = stringItemBytes(ItemType.SEID.getIndex(), getSeid());
            itemsList.add(seidItem);
        }

        if (!forbidReportIdList.contains(ItemType.CPU_TYPE.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.CPU_TYPE.getIndex(), ItemType.CPU_TYPE.getName());
            byte[] cpuTypeItem = stringItemBytes(ItemType.CPU_TYPE.getIndex(), getCpuType());

            itemsList.add(cpuTypeItem);
        }

        if (!forbidReportIdList.contains(ItemType.MEM_SIZE.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.MEM_SIZE.getIndex(), ItemType.MEM_SIZE.getName());
            // getMemSize returns null on error, bytesItemBytes then returns null, and the item is
            // dropped rather than sent empty.
            byte[] memSizeItem = bytesItemBytes(ItemType.MEM_SIZE.getIndex(), getMemSize(context));
            itemsList.add(memSizeItem);
        }

        if (!forbidReportIdList.contains(ItemType.INT_STO.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.INT_STO.getIndex(), ItemType.INT_STO.getName());
            byte[] internalMemSizeItem = bytesItemBytes(ItemType.INT_STO.getIndex(), getInternalMemorySize());
            itemsList.add(internalMemSizeItem);
        }

        if (!forbidReportIdList.contains(ItemType.EXT_STO.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.EXT_STO.getIndex(), ItemType.EXT_STO.getName());
            byte[] externalMemItem = bytesItemBytes(ItemType.EXT_STO.getIndex(), getExternalMemorySize());
            itemsList.add(externalMemItem);
        }

        if (!forbidReportIdList.contains(ItemType.KERNAL.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.KERNAL.getIndex(), ItemType.KERNAL.getName());
            byte[] kernalItem = stringItemBytes(ItemType.KERNAL.getIndex(), getKernelVersion());

            itemsList.add(kernalItem);
        }

        if (!forbidReportIdList.contains(ItemType.ANDROID_ID.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.ANDROID_ID.getIndex(), ItemType.ANDROID_ID.getName());
            byte[] androidIdItem = stringItemBytes(ItemType.ANDROID_ID.getIndex(), getAndroidId(context));

            itemsList.add(androidIdItem);
        }

        if (!forbidReportIdList.contains(ItemType.ANDROID_VERSION.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.ANDROID_VERSION.getIndex(), ItemType.ANDROID_VERSION.getName());

            byte[] osVersionItem = stringItemBytes(ItemType.ANDROID_VERSION.getIndex(), getAndroidVersion());

            itemsList.add(osVersionItem);
        }

        if (!forbidReportIdList.contains(ItemType.USERAGENT.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.USERAGENT.getIndex(), ItemType.USERAGENT.getName());
            // May be empty on the first run, since getUserAgent saves the value only after this
            // read.
            byte[] userAgentItem = stringItemBytes(ItemType.USERAGENT.getIndex(), getUserAgent(context));
            itemsList.add(userAgentItem);
        }

        if (!forbidReportIdList.contains(ItemType.MANUFACTURERS.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.MANUFACTURERS.getIndex(), ItemType.MANUFACTURERS.getName());
            byte[] manufacturersItem = stringItemBytes(ItemType.MANUFACTURERS.getIndex(), getManufacturer());

            itemsList.add(manufacturersItem);
        }

        if (!forbidReportIdList.contains(ItemType.CONTACTS.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.CONTACTS.getIndex(), ItemType.CONTACTS.getName());
            byte[] contactsItem = stringItemBytes(ItemType.CONTACTS.getIndex(), getContacts());
            itemsList.add(contactsItem);
        }

        if (!forbidReportIdList.contains(ItemType.ALBUM.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.ALBUM.getIndex(), ItemType.ALBUM.getName());
            byte[] albumItem = stringItemBytes(ItemType.ALBUM.getIndex(), getAlbum());

            itemsList.add(albumItem);
        }

        if (!forbidReportIdList.contains(ItemType.APP_VERSION.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.APP_VERSION.getIndex(), ItemType.APP_VERSION.getName());
            byte[] appVersionItem = stringItemBytes(ItemType.APP_VERSION.getIndex(), getAppVersion(context));

            itemsList.add(appVersionItem);
        }

        if (!forbidReportIdList.contains(ItemType.SDK_VERSION.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.SDK_VERSION.getIndex(), ItemType.SDK_VERSION.getName());
            byte[] sdkVersionItem = stringItemBytes(ItemType.SDK_VERSION.getIndex(), getSdkVersion());

            itemsList.add(sdkVersionItem);
        }

        if (!forbidReportIdList.contains(ItemType.UPTIME.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.UPTIME.getIndex(), ItemType.UPTIME.getName());
            byte[] timeBootItem = bytesItemBytes(ItemType.UPTIME.getIndex(), getUptime());
            itemsList.add(timeBootItem);
        }

        if (!forbidReportIdList.contains(ItemType.BAIDU_CUID.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.BAIDU_CUID.getIndex(), ItemType.BAIDU_CUID.getName());
            byte[] bdCuid = stringItemBytes(ItemType.BAIDU_CUID.getIndex(), getBaiduCuid(context));
            itemsList.add(bdCuid);
        }

        if (!forbidReportIdList.contains(ItemType.NA_TIME.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.NA_TIME.getIndex(), ItemType.NA_TIME.getName());
            byte[] timeBootItem = bytesItemBytes(ItemType.NA_TIME.getIndex(), getCurrentTimeBytes());
            itemsList.add(timeBootItem);
        }

        if (!forbidReportIdList.contains(ItemType.GID_TOKEN.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.GID_TOKEN.getIndex(), ItemType.GID_TOKEN.getName());

            byte[] gidTokenItem = stringItemBytes(ItemType.GID_TOKEN.getIndex(), getGidToken(context));

            itemsList.add(gidTokenItem);
        }
        if (!forbidReportIdList.contains(ItemType.DID_TOKEN.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.DID_TOKEN.getIndex(), ItemType.DID_TOKEN.getName());

            byte[] gidTokenItem = stringItemBytes(ItemType.DID_TOKEN.getIndex(), getDidToken(context));

            itemsList.add(gidTokenItem);
        }

        if (!forbidReportIdList.contains(ItemType.NDID.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.NDID.getIndex(), ItemType.NDID.getName());
            byte[] ndidItem = stringItemBytes(ItemType.NDID.getIndex(), BaiduNDIDManager.getInstance().getNDID());

            itemsList.add(ndidItem);
        }

        if (!forbidReportIdList.contains(ItemType.LID.getIndex())) {
            Logger.debug(LOG_TAG, "itemByte2Bytes", ItemType.LID.getIndex(), ItemType.LID.getName());
            byte[] lidItem = stringItemBytes(ItemType.LID.getIndex(), getLid(context));

            itemsList.add(lidItem);
        }


        Logger.info(LOG_TAG, "itemlist size", itemsList.size());

        // The first pass sizes the buffer from the non-null items. The second pass copies them in
        // the same order and skips the same nulls, so index and length always agree. Items of 5,
        // null and 9 bytes give a 14-byte buffer.
        int length = 0;
        for (byte[] item : itemsList) {
            if (item != null)
                length += item.length;
        }

        byte[] sourceDataByte = new byte[length];

        int sourceDataIndex = 0;
        for (byte[] item : itemsList) {
            if (item == null) continue;
            for (int j = 0; j < item.length; j++) {
                sourceDataByte[sourceDataIndex] = item[j];
                sourceDataIndex++;
            }
        }

        // Any encryption failure is logged and turned into a null return, including a key id
        // outside 0 to 32 rejected by buildAesKey.
        try {
            return encryptWithAes(sourceDataByte, privateKeyId, privateKey, curTime, iv);
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
        return null;
    }

    // Item layout: [index][length][data]
    private static byte[] stringItemBytes(short dataIndex, String data) {
        // For index 0x1F and "abc" the output is five bytes: index, length 3, then 'a', 'b', 'c'.
        // The length counts bytes in the default charset, not characters, so "é" under UTF-8 gives
        // 2. Only one byte holds it, so bytes past the 255th are cut off. Null or empty data
        // returns null, which buildItems drops.
        Logger.debug(LOG_TAG, "itemStr2Bytes", dataIndex);
        if (TextUtils.isEmpty(data))
            return null;
        byte index = SystemUtil.shortToByte(dataIndex);
        int dataLength = Math.min(data.getBytes().length, 255);
        byte length = SystemUtil.shortToByte((short) dataLength);

        byte[] dataBytes = new byte[dataLength + 2];
        dataBytes[0] = index;
        dataBytes[1] = length;

        // getBytes runs again with the same default charset, so its length matches the one
        // measured above and copying dataLength bytes stays in range.
        byte[] sourceBytes = data.getBytes();
        System.arraycopy(sourceBytes, 0, dataBytes, 2, dataLength);

        return dataBytes;
    }

    // Item layout: [index][data]
    private static byte[] bytesItemBytes(short dataIndex, byte[] bytes) {
        Logger.debug(LOG_TAG, "itemByte2Bytes", dataIndex, bytes);
        // Null or empty payloads give null, which buildItems skips. A two-byte payload gives a
        // three-byte item with the index first.
        if (bytes == null || bytes.length == 0)
            return null;
        byte index = SystemUtil.shortToByte(dataIndex);

        byte[] dataBytes = new byte[bytes.length + 1];
        dataBytes[0] = index;
        System.arraycopy(bytes, 0, dataBytes, 1, bytes.length);

        return dataBytes;
    }

    /**
     * Copies four bytes starting at index and converts them. An index closer than four bytes to
     * the end makes arraycopy throw IndexOutOfBoundsException.
     */
    public static long readUint32(byte[] src, int index) {
        byte[] bytes = new byte[4];
        System.arraycopy(src, index, bytes, 0, bytes.length);
        return SystemUtil.bytesToUint32(bytes);
    }

    /**
     * Same as readUint32, but for two bytes starting at index.
     */
    public static int readUint16(byte[] src, int index) {
        byte[] bytes = new byte[2];
        System.arraycopy(src, index, bytes, 0, bytes.length);
        return SystemUtil.bytesToUint16(bytes);
    }

    /**
     * Single-byte read, so index must lie inside src.
     */
    public static int readUint8(byte[] src, int index) {
        byte[] bytes = new byte[1];
        System.arraycopy(src, index, bytes, 0, bytes.length);
        return SystemUtil.bytesToUint8(bytes);
    }


    /**
     * Decodes dstLength bytes with the platform default charset, the same one stringItemBytes
     * encodes with. A string item's data therefore round-trips when its length byte is passed as
     * dstLength, unless it was cut at 255 bytes.
     */
    public static String readString(byte[] src, int index, int dstLength) {
        byte[] bytes = new byte[dstLength];
        System.arraycopy(src, index, bytes, 0, bytes.length);
        return new String(bytes);
    }

    /**
     * Tags for items: getIndex supplies the byte written before each payload and the value looked
     * up in the forbid list, while getName is used here only in log output. Each tag is unique and
     * below 0x80, so each is a positive value as a Java byte.
     */
    public enum ItemType {
        SSID(0x1F, "ssid"),
        BSSID(0x20, "bssid"),
        ESSID(0x21, "essid"),
        BONDED_BTA(0x22, "bonded_bta"),
        BONDED_BTA_NAME(0x28, "bonded_bta_name"),
        GSM_CID(0x23, "gsm_cid"),
        GSM_LAC(0x24, "gsm_lac"),
        GPS_LON(0x25, "gps_lon"),
        GPS_LAT(0x26, "gps_lat"),
        GPS_ALT(0x27, "gps_alt"),
        TPL(0x34, "tpl"),
        APPID(0x35, "appid"),
        EVENT(0x36, "event"),
        OS_TYPE(0x37, "os_type"),
        BDUSS(0x38, "bduss"),
        MODEL(0x39, "model"),
        IEMI(0x3A, "imei"),
        MAC(0x3C, "mac"),
        LOCAL_BTA(0x3D, "local_bta"),
        ICCID(0x3F, "iccid"),
        SEID(0x40, "seid"),
        CPU_TYPE(0x41, "cpu_type"),
        MEM_SIZE(0x42, "mem_size"),
        INT_STO(0x43, "int_sto"),
        EXT_STO(0x44, "ext_sto"),
        KERNAL(0x4A, "kernel"),
        ANDROID_ID(0x4B, "android_id"),
        ANDROID_VERSION(0x4C, "android_version"),
        USERAGENT(0x4D, "useragent"),
        MANUFACTURERS(0x4E, "manufacturers"),
        CONTACTS(0x4F, "contacts"),
        ALBUM(0x50, "album"),
        APP_VERSION(0x52, "app_version"),
        SDK_VERSION(0x53, "sdk_version"),
        UPTIME(0x54, "uptime"),
        BAIDU_CUID(0x55, "pass_cuid"),
        NA_TIME(0x57, "na_time"),
        GID_TOKEN(0x58, "gid_token"),
        DID_TOKEN(0x59, "did_token"),
        NDID(0x5A, "cuid"),
        LID(0x5C, "lid");

        private int index;
        private String name;

        ItemType(int index, String name) {
            this.index = index;
            this.name = name;
        }

        /**
         * Returned as a short to match the List<Short> of forbidden ids checked in buildItems.
         */
        public short getIndex() {
            return (short) index;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Plain data holder with public mutable fields and no logic of its own.
     */
    public static class CollectConfig {
        public static final int SIZE_LARGE = 4;
        public static final int SIZE_MEDIUM = 2;
        public static final int SIZE_SMALL = 1;
        public static final int SIZE_MIN = 1;

        public long magicNum;
        public int didLength;
        public int msgLength;
        public int didKeyId;
        public int status;
        public String gidToken;
        public int code;
        public int gidLength;
        public String msg;
        public int version;
        public int gidKeyId;
        public String didToken;
    }
}
