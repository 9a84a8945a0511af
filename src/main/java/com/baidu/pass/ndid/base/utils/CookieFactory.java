package com.baidu.pass.ndid.base.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.baidu.pass.ndid.BaiduNDIDManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Cookies for the ids, and the app facts that reports carry.
 */
public class CookieFactory {

    /**
     * e.g. "NDID=abc;domain=.example.com;path=/;expires=Tue, 16 Dec 2056 17:00:00 GMT".
     */
    public static String createCookie(String name, String value, String domain, Date expires) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return name + "=" + value + ";domain=" + domain + ";path=/;expires=" + format.format(expires);
    }

    public static BasicClientCookie createBasicCookie(String name, String value, String domain, Date expires) {
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        cookie.setDomain(domain);
        cookie.setPath("/");
        cookie.setExpiryDate(expires);
        return cookie;
    }

    /**
     * The app's versionName, "" when it can't be read.
     */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return "";
        }
    }

    /**
     * The device's NDID.
     */
    public static String getCuid(Context context) {
        return BaiduNDIDManager.getInstance().getNDID();
    }

    public static boolean hasPermission(String permission, Context context) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
