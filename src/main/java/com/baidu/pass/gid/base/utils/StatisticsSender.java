/*
 * Sends fire-and-forget statistics as GET query parameters. sendStat combines fixed device and app
 * fields with caller extras, and sendErrorLog places an error string into the extras and reuses
 * sendStat; responses only reach the base handler.
 */
package com.baidu.pass.gid.base.utils;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.cloudsdk.common.http.AsyncHttpClient;
import com.baidu.cloudsdk.common.http.HttpResponseHandler;
import com.baidu.cloudsdk.common.http.RequestParams;
import com.baidu.pass.ndid.base.utils.CookieFactory;

import java.util.HashMap;
import java.util.Map;

public class StatisticsSender {
    /**
     * 统计上报
     */
    public static void sendStat(final Context context, String apiName,
                                Map<String, String> extras) {
        // A new client is made per call, and nothing is returned, so callers cannot tell whether
        // the request succeeded.
        AsyncHttpClient client = new AsyncHttpClient();
        final RequestParams params = new RequestParams();
        // 请求接口
        params.put("pid", "111");
        params.put("type", "1023");
        params.put("device", "android");
        params.put("name", apiName);
        // 设备型号
        params.put("device_model", !TextUtils.isEmpty(Build.MODEL) ? Build.MODEL : "");
        // 客户端名称
        params.put("clientfrom", "gid_sdk");
        // 客户端版本
        params.put("app_version", CookieFactory.getAppVersion(context));
        // 用户唯一 id
        params.put("cuid", CookieFactory.getCuid(context));
        // 操作系统版本
        String osVersion = Build.VERSION.RELEASE;
        // An empty release string is sent as an empty value rather than omitted.
        params.put("os_v", !TextUtils.isEmpty(osVersion) ? osVersion : "");
        // 当前时间戳
        params.put("v", String.valueOf(System.currentTimeMillis()));
        // Extras are added after the fixed fields, and entries whose key or value is empty are
        // dropped.
        if (null != extras) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val)) {
                    params.put(key, val);
                }
            }
        }
        // Fixed endpoint, independent of the configured environment.
        String statUrl = "https://nsclick.example/v.gif";

        client.get(context, statUrl, params, new HttpResponseHandler(
                Looper.getMainLooper()) {
            @Override
            protected void onSuccess(String responseBody) {
                super.onSuccess(responseBody);
            }

            @Override
            protected void onFailure(Throwable error, String responseBody) {
                super.onFailure(error, responseBody);
            }
        });
    }

    public static void sendErrorLog(final Context context, String errorLog,
                                Map<String, String> extras) {
        // A null map is replaced; a caller's map gains the error_log entry in place, so it must be
        // mutable.
        if(null == extras) {
            extras = new HashMap<String, String>();
        }

        extras.put("error_log", errorLog);
        sendStat(context, "gid_sdk_error_log", extras);
    }
}
