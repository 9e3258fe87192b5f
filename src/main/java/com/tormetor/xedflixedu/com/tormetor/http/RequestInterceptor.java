package com.tormetor.xedflixedu.com.tormetor.http;

import android.support.annotation.NonNull;
import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs the method and full URL of each request at debug level, then passes the request on
 * unchanged.
 */
public class RequestInterceptor implements Interceptor {
    public static final String TAG = "RequestInterceptor";

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        Log.d(
                TAG,
                request.method() + ": " + request.url()
        );

        // proceed must be called so the request continues down the chain and a response comes
        // back.
        return chain.proceed(request);
    }

}
