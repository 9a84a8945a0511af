/*
 * Stand-in for the maker's HTTP library, which no registry serves: the answer's callbacks, all
 * delivered on the Looper given to the constructor.
 */
package com.baidu.cloudsdk.common.http;

import android.os.Handler;
import android.os.Looper;

public class HttpResponseHandler {

    final Handler handler;

    public HttpResponseHandler(Looper looper) {
        handler = new Handler(looper);
    }

    protected void onStart() {
    }

    protected void onFinish() {
    }

    protected void onSuccess(int statusCode, String responseBody) {
        onSuccess(responseBody);
    }

    protected void onSuccess(String responseBody) {
    }

    protected void onFailure(Throwable error, String responseBody) {
    }
}
