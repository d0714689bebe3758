/*
 * Blocking HTTP calls through one OkHttp client held by the enum's single instance, returning the
 * response body as text or bytes. Each public method builds a Request with an empty form, a form,
 * a JSON body or a query string. It adds any headers through addHeader and executes the call on
 * the calling thread. It reads the body only for a 2xx status and passes the response to
 * Utils.closeQuietly in finally. Failures are caught as Throwable and logged, so most methods
 * return "" (getBytes returns null) instead of throwing, and a caller cannot tell a failed call
 * from an empty body by the return value.
 */
package com.cyrizo.commonlib;

import android.net.Uri;

import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public enum  OkHttpHelper  {

    INSTANCE;

    /**
     * Built once when INSTANCE is initialised and public, so every caller shares its connection
     * pool, interceptors and 60-second timeouts.
     */
    public final OkHttpClient okHttpClient = getHttpClient();

    private final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    /**
     * Sends a POST with an empty form body. It returns "" for a non-2xx status or for any
     * Throwable, including an invalid URL rejected by the builder inside the try.
     */
    public String post(String url){
        String result = "";
        Response response = null;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .post(new FormBody.Builder().build())
                    .build();
            response = okHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                // string() reads the whole body into memory. If body() were null, requireNonNull
                // would throw, and the catch below would leave the result as "".
                result = Objects.requireNonNull(response.body()).string();//获得返回的结果
            }
        } catch (Throwable e) {
            Utils.logThrowable(e);
        }finally {
            Utils.closeQuietly(response);
        }
        return result;
    }

    public String get(String url, Map<String,String> formParams){
        // Passing null headers skips addHeader, and a null or empty map leaves the URL unchanged.
        return get(url,null,formParams);
    }

    public String get(String url){
        return get(url,null,null);
    }

    public String get(String url, Map<String,String> header,Map<String,String> formParams){
        String result = "";
        Response response = null;
        try {
            if(formParams!=null)
                url=appendParams(url,formParams);
            Request.Builder builder = new Request.Builder()
                    .url(url);
            if(header!=null)
                addHeader(builder,header);
            Request request = builder.get().build();
            response  =  okHttpClient .newCall(request).execute();
            if (response.isSuccessful()) {
                result = Objects.requireNonNull(response.body()).string();//获得返回的结果
            }
        } catch (Throwable e) {
            Utils.logThrowable(e);
        }finally {
            Utils.closeQuietly(response);
        }
        return result;
    }

    public String post(String url, Map<String,String> formParams){
        String result = "";
        Response response = null;
        try {
            FormBody.Builder builder = new FormBody.Builder();
            // A null map still sends a POST, with an empty form body; FormBody encodes each key
            // and value as form data.
            if(formParams!=null){
                Iterator<Map.Entry<String, String>> iterator = formParams.entrySet().iterator();
                while (iterator.hasNext()){
                    Map.Entry<String, String> entry = iterator.next();
                    builder.add(entry.getKey(), entry.getValue());
                }
            }
            FormBody formBody = builder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            response = okHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                result = Objects.requireNonNull(response.body()).string();//获得返回的结果
            }
        } catch (Throwable e) {
            Utils.logThrowable(e);
        }finally {
            Utils.closeQuietly(response);
        }
        return result;
    }

    /**
     * Logs the method, URL, JSON (passed through Utils.truncate with a limit of 100000) and
     * headers before sending. The result is "" for both a non-2xx status and an exception.
     */
    public String post(String url, String json){
        String result = "";
        Response response = null;
        try {
            RequestBody body = RequestBody.create(json,jsonMediaType);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Logger.d("method:"+request.method()+" url:"+request.url()+"\n参数:"+Utils.truncate(json,100000)+"\nheader:"+request.headers());
            response = okHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                result = Objects.requireNonNull(response.body()).string();//获得返回的结果
                Logger.d("result2:"+result);
            }else{
                // The error body is read only for the log line; result stays "", so the status
                // code reaches no caller.
                Logger.d("result2:"+"code:"+response.code()+" body:"+((response.body()!=null)?Objects.requireNonNull(response.body()).string():"null"));
            }

        } catch (Throwable e) {
            Utils.logThrowable(e);
            Logger.e("请求异常：url:"+url+"错误:"+ Utils.throwableToString(e));
        }finally {
            Utils.closeQuietly(response);
        }
        return result;
    }

    /**
     * Headers may be null or empty. On an exception this overload returns the text of Utils.throwableToString(e)
     * instead of "". A caller therefore cannot tell a failure from a body just by checking for an
     * empty string.
     */
    public String post(String url, String json, Map<String,String> headers){
        String result = "";
        Response response = null;
        try {
            RequestBody body = RequestBody.create(json,jsonMediaType);
            Request.Builder requestBuilder =  new Request.Builder()
                    .url(url)
                    .post(body);
            // Unlike the GET overload, this calls addHeader unconditionally and relies on its own
            // null and empty check.
            addHeader(requestBuilder,headers);
            Request request = requestBuilder.build();
            Logger.d("method:"+request.method()+" url:"+request.url()+"\n参数:"+Utils.truncate(json,100000)+"\nheader:"+request.headers());
            response = okHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                result = Objects.requireNonNull(response.body()).string();//获得返回的结果
                Logger.d("result:"+"code:"+response.code());
            }else{
                Logger.d("result:"+"code:"+response.code()+" body:"+((response.body()!=null)?Objects.requireNonNull(response.body()).string():"null"));
            }

        } catch (Throwable e) {
            result = Utils.throwableToString(e);
            Utils.logThrowable(e);
            Logger.e("url:"+url+"错误:"+ Utils.throwableToString(e));
        }finally {
            Utils.closeQuietly(response);
        }
        return result;
    }

    /**
     * Uses Request.Builder.addHeader, which appends a value rather than replacing one already set
     * under the same name.
     */
    private void addHeader(Request.Builder requestBuilder, Map<String,String> headers){
        if(headers!=null&&!headers.isEmpty()){
            Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String, String> entry =  iterator.next();
                requestBuilder.addHeader(entry.getKey(),entry.getValue());
            }
        }
    }

    /**
     * Returns the URL untouched when it or the map is null or empty; otherwise Uri.Builder encodes
     * each key and value and appends them after any existing query.
     */
    private String appendParams(String url,Map<String,String> formParams){
        if(url==null||formParams==null||formParams.isEmpty())
            return url;
        Uri.Builder uri =   Uri.parse(url).buildUpon();
        for (String key : formParams.keySet()) {
            uri.appendQueryParameter(key,formParams.get(key));
        }

        url = uri.build().toString();
        return url;
    }

    /**
     * The network interceptor prints the URL of each request that actually goes to the network.
     * InterceptorUtil.retryInterceptor(1) is added as an application interceptor, so it wraps the
     * whole network chain.
     */
    private  OkHttpClient getHttpClient(){
        return new OkHttpClient.Builder()
                .addNetworkInterceptor(chain -> {
                    System.out.println("okHttpClient-url:" + chain.request().url());
                    return chain.proceed(chain.request());
                }) // Logging interceptor
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60,TimeUnit.SECONDS)
                .addInterceptor(InterceptorUtil.retryInterceptor(1))
                .build();
    }

    /**
     * Headers may be null. The method returns null for a non-2xx status or any failure; bytes()
     * holds the whole body in memory.
     */
    public byte[] getBytes(String downloadUrl, Map<String, String> header) {
        byte[] result = null;
        Response response = null;
        try {
            Request.Builder builder = new Request.Builder()
                    .url(downloadUrl);
            addHeader(builder, header);
            Request request = builder.get().build();
            response = okHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                result = Objects.requireNonNull(response.body()).bytes();//获得返回的结果
            }
        } catch (Throwable e) {
            Utils.logThrowable(e);
            result = null;
        }finally {
            Utils.closeQuietly(response);
        }
        return result;
    }

    /**
     * Returns the live Response unread and unclosed, whatever its status, so the caller owns it
     * and must close it. Only an IOException yields null; an invalid URL makes the builder above
     * throw before the try.
     */
    public Response postByPesponse(String url){
        Request request = new Request.Builder()
                .url(url)
                .post(new FormBody.Builder().build())
                .build();
        try {
            return okHttpClient.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
