package com.cyrizo.commonlib;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class InterceptorUtil {

    /**
     * An application interceptor that repeats a request up to maxRetry more times while the
     * response is not successful, closing each response it discards.
     */
    public static Interceptor retryInterceptor(final int maxRetry) {
        return chain -> {
            Request request = chain.request();
            Response response = chain.proceed(request);
            for (int retry = 0; !response.isSuccessful() && retry < maxRetry; retry++) {
                response.close();
                response = chain.proceed(request);
            }
            return response;
        };
    }
}
