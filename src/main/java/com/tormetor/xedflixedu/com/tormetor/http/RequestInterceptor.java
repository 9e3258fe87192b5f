package com.tormetor.xedflixedu.com.tormetor.http;

import android.support.annotation.NonNull;
import android.util.Log;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs the method and full URL of each request at debug level, then passes the request on
 * unchanged.
 */
public class RequestInterceptor implements Interceptor {
    public static final String TAG = "RequestInterceptor";
    /**
     * The backend setting: a base address such as http://127.0.0.1:8089. When this system property
     * is set, each request keeps its path and query and goes to that scheme, host and port
     * instead. Unset by default.
     */
    public static final String BACKEND_PROPERTY = "tormetor.backend";

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        String backend = System.getProperty(BACKEND_PROPERTY);
        if (backend != null && !backend.isEmpty()) {
            HttpUrl base = HttpUrl.get(backend);
            request = request.newBuilder().url(request.url().newBuilder()
                    .scheme(base.scheme()).host(base.host()).port(base.port()).build()).build();
        }
        Log.d(
                TAG,
                request.method() + ": " + request.url()
        );

        // proceed must be called so the request continues down the chain and a response comes
        // back.
        return chain.proceed(request);
    }

}
