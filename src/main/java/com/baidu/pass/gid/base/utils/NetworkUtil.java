package com.baidu.pass.gid.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.pass.ndid.base.utils.Logger;

public class NetworkUtil {

    /**
     * True when any active network exists; its connected state isn't checked. A null context or
     * any error gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }

        try {
            ConnectivityManager mConnMgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo aActiveInfo = mConnMgr.getActiveNetworkInfo();
            if (aActiveInfo == null) {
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
     * Null when there is no active network or the lookup throws.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        NetworkInfo info = null;
        try {
            ConnectivityManager mg = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            info = mg.getActiveNetworkInfo();
        } catch (Exception e) {
            Logger.logError("getActiveNetworkInfo",
                    new Object[]{" getActiveNetworkInfo NullPointerException--- \n" + e.getMessage()});
        }
        return info;
    }
}
