/*
 * Reports whether the device has an active network and returns the active NetworkInfo, turning a
 * null context or a failing system-service lookup into false or null instead of an exception.
 */
package com.baidu.pass.gid.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.pass.ndid.base.utils.Logger;

public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }

        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Only the presence of an active network is tested, not its connected state.
            NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
            if (activeInfo == null) {
                return false;
            } else {
                return true;
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable);
            return false;
        }
    }

    /**
     * Gives null when no network is active or the lookup throws; unlike isNetworkAvailable, a null
     * context is not tested first and ends in the catch.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        NetworkInfo info = null;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            info = connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {
            Logger.logError("getActiveNetworkInfo",
                    " getActiveNetworkInfo NullPointerException--- \n" + e.getMessage());
        }
        return info;
    }
}
