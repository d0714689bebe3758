/*
 * HTTP requests run on a newly started Thread wrapped in a FutureTask, and FutureTask.get with a
 * timeout in seconds bounds how long the caller waits. get and post use a private OkHttp client
 * with 10-second timeouts. They report through a two-element String array that the worker lambda
 * writes and the caller returns. requestUrl uses HttpURLConnection instead and returns the body
 * text directly. Exceptions from both the worker and the wait are logged and not rethrown, and the
 * short overloads wait 30 seconds.
 */
package com.cyrizo.commonlib;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public enum  OkHttpSafeHelper {

    INSTANCE;

    /**
     * Separate from OkHttpHelper's client; it has its own pool and 10-second connect, read and
     * write timeouts.
     */
    private final OkHttpClient okHttpClient = this.getHttpClient();

    private final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    @NonNull
    public String[] get(String url) {
        // The array itself is never null, but either element can be.
        return get(url, null, 30);
    }

    public String[] post(String url, String json){
        return post(url, null, json, 30);
    }

    public String requestUrl(String url){
        return requestUrl(url, null, 30);
    }

    /**
     * Result layout: [0] is the status code as text. [1] is the body only when the code is exactly
     * 200, the text of Utils.throwableToString(e) after an exception, and null otherwise. Both elements stay null
     * if the wait times out before the thread writes them.
     */
    @NonNull
    public String[] get(String url, Map<String, String> header, long timeout) {
        final String[] result = new String[2];
        final FutureTask<String> task = new FutureTask<>(() -> {
            Response response = null;
            try {
                Request.Builder builder = new Request.Builder()
                        .url(url);
                addHeader(builder, header);
                Request request = builder.get().build();
                response = okHttpClient.newCall(request).execute();
                result[0] = Integer.toString(response.code());
                if ("200".equals(result[0])) {
                    result[1] = Objects.requireNonNull(response.body()).string();//获得返回的结果
                }
            } catch (Throwable e) {
                Utils.logThrowable(e);
                result[1] = Utils.throwableToString(e);
            } finally {
                Utils.closeQuietly(response);
            }
            return result[1];
        });
        // A new thread per call; no pool is used or reused.
        final Thread httpThread = new Thread(task);
        httpThread.start();
        try {
            // The returned value is ignored, so results are read from the array. On timeout the
            // thread is neither interrupted nor cancelled, and it can still write into the array
            // after this method has returned.
            task.get(timeout, TimeUnit.SECONDS);
        } catch (Throwable e) {
            Utils.logThrowable(e);
        }
        return result;
    }

    /**
     * Same result layout and timeout behaviour as get, with the JSON sent as an application/json
     * POST body.
     */
    public String[] post(String url, Map<String, String> headers, String json, long timeout) {
        final String[] result = new String[2];
        FutureTask<String> task = new FutureTask<>(() -> {
            Response response = null;
            try {
                RequestBody body = RequestBody.create(json, jsonMediaType);
                Request.Builder requestBuilder = new Request.Builder()
                        .url(url);
                addHeader(requestBuilder, headers);
                Request request = requestBuilder.post(body).build();
                response = okHttpClient.newCall(request).execute();
                result[0] = Integer.toString(response.code());
                // The status is compared as text, so a 201 or 204 leaves result[1] null even
                // though the call succeeded.
                if ("200".equals(result[0])) {
                    result[1] = Objects.requireNonNull(response.body()).string();//获得返回的结果
                }
            } catch (Throwable e) {
                Utils.logThrowable(e);
                result[1] = Utils.throwableToString(e);
            }finally {
                Utils.closeQuietly(response);
            }
            return result[1];
        });
        final Thread httpThread = new Thread(task);
        httpThread.start();
        try {
            // A timeout is only logged, and the array is returned as it stands. For example, if
            // headers with 200 arrived but the body is still downloading, the caller gets ["200",
            // null].
            task.get(timeout, TimeUnit.SECONDS);
        } catch (Throwable e) {
            Utils.logThrowable(e);
        }
        return result;
    }

    /**
     * Returns the body with each line followed by "\n", so a body "a\r\nb" comes back as "a\nb\n".
     * The result is "" for a non-200 status, a failure or a timeout.
     */
    public String requestUrl(String url, Map<String, String> headers, long timeout) {
        FutureTask<String> task = new FutureTask<>(() -> {
            InputStream is = null;
            StringBuilder stringBuilder = new StringBuilder();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Connection and read limits of 10 seconds each apply inside the worker,
                // independently of the outer timeout the caller waits for.
                connection.setConnectTimeout(10 * 1000);
                connection.setReadTimeout(10 * 1000);
                connection.setUseCaches(false);
                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                connection.connect();
                // HTTP_OK is 200 only, so any other status, including other 2xx codes, yields an
                // empty string.
                if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){
                    is = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips the line terminators, so every line, including the last,
                        // gets exactly one "\n" appended.
                        stringBuilder.append(line).append("\n");
                    }
                }
            } catch (Throwable e) {
                Utils.logThrowable(e);
            }finally {
                // The stream is closed before the connection is disconnected; a failure in
                // disconnect is logged so it cannot replace the task's result.
                Utils.closeQuietly(is);
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Throwable e) {
                        Utils.logThrowable(e);
                    }
                }
            }
            return stringBuilder.toString();
        });
        final Thread httpThread = new Thread(task);
        httpThread.start();
        try {
            // The worker catches its own exceptions, so a completed task returns whatever text it
            // had gathered, possibly "".
            return task.get(timeout, TimeUnit.SECONDS);
        } catch (Throwable e) {
            Utils.logThrowable(e);
        }
        return "";
    }

    private void addHeader(Request.Builder requestBuilder, Map<String, String> headers) {
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Same interceptors as OkHttpHelper's client, but with 10-second timeouts.
     */
    private OkHttpClient getHttpClient() {
        return new OkHttpClient.Builder()
                .addNetworkInterceptor(chain -> {
                    System.out.println("okHttpClient-url:" + chain.request().url());
                    return chain.proceed(chain.request());
                }) // Logging interceptor
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(InterceptorUtil.retryInterceptor(1))
                .build();
    }
}
