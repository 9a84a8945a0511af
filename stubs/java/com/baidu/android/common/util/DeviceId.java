/*
 * Stand-in for the maker's device id library, which no registry serves.
 */
package com.baidu.android.common.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceId {

    /**
     * The TelephonyManager's device id; it throws without READ_PHONE_STATE.
     */
    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }
}
