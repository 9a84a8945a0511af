/*
 * Stand-in for the maker's HTTP library, which no registry serves: real HTTP with
 * HttpURLConnection on a background thread. A 2xx answer is a success; any other answer, or an
 * IOException, is a failure.
 */
package com.baidu.cloudsdk.common.http;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncHttpClient {

    private String userAgent;

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void get(Context context, String url, RequestParams params, HttpResponseHandler handler) {
        String query = params == null ? "" : params.encode();
        send(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query, null, handler);
    }

    public void post(Context context, String url, RequestParams params, HttpResponseHandler handler) {
        send(url, params == null ? "" : params.encode(), handler);
    }

    private void send(final String url, final String form, final HttpResponseHandler handler) {
        handler.handler.post(handler::onStart);
        new Thread(() -> {
            int status = 0;
            String body = null;
            Throwable error = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (userAgent != null) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
                if (form != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(form.getBytes("UTF-8"));
                    }
                }
                status = connection.getResponseCode();
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                body = in == null ? "" : read(in);
                if (status / 100 != 2) {
                    error = new IOException("HTTP " + status);
                }
            } catch (IOException e) {
                error = e;
            }
            final int statusCode = status;
            final String responseBody = body;
            final Throwable failure = error;
            handler.handler.post(() -> {
                if (failure == null) {
                    handler.onSuccess(statusCode, responseBody);
                } else {
                    handler.onFailure(failure, responseBody);
                }
                handler.onFinish();
            });
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            return new String(input.readAllBytes(), "UTF-8");
        }
    }
}
