package com.baidu.pass.gid.base.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.baidu.pass.gid.base.utils.NetworkUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered listeners the current network type: -1 none, 1 Wi-Fi, 2/3/4 mobile
 * 2G/3G/4G, 0 any other connected network.
 */
public class NetworkStateHelper {

    public interface NetworkChangeListener {
        void onNetworkChanged(int networkType);
    }

    private static final List<NetworkChangeListener> listeners = new CopyOnWriteArrayList<NetworkChangeListener>();

    public static void registerListener(NetworkChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static int getNetworkType(Context context) {
        NetworkInfo info = NetworkUtil.getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return -1;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 0;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;
            default:
                return 3;
        }
    }

    public static void checkNetworkState(Context context) {
        int networkType = getNetworkType(context);
        for (NetworkChangeListener listener : listeners) {
            listener.onNetworkChanged(networkType);
        }
    }
}
