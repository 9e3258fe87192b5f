/*
 * Starts asynchronous GET requests for current live streams, completed streams and schedules. Each
 * method takes the client from HttpClient and builds a URL from a fixed host, one of the path
 * constants and the query text that Params makes from the given map. It then enqueues the call.
 * The response or failure reaches the caller's OkHttp Callback on an OkHttp background thread, so
 * any UI work there must be posted back to the main thread.
 */
package com.tormetor.xedflixedu.com.tormetor.live_stream;

import android.support.annotation.NonNull;

import com.tormetor.xedflixedu.com.tormetor.http.HttpClient;
import com.tormetor.xedflixedu.com.tormetor.http.utils.Params;

import java.util.HashMap;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class LiveStreamGateway {
    public static final String GET_LIVE_STREAMS_PUBLIC_URI = "/tormetor/live_streams/get_live_streams";
    public static final String GET_SCHEDULE_URI = "/tormetor/live_streams/schedules";
    public static final String GET_PREVIOUS_LIVE_STREAMS_PUBLIC_URI = "/tormetor/live_streams/completed/get_live_streams";

    /**
     * Key names kept here for other code; none of the request methods below use them.
     */
    public static final String LIVE_STREAM_OBJECT = "live_stream_obj";
    public static final String PREVIOUS_LIVE_STREAM_OBJECT = "previous_live_stream_obj";

    public static void loadLiveStreams(HashMap<String, String> params,
                                       @NonNull Callback callback){
        OkHttpClient client = HttpClient.getClient();

        // Whatever Params.toString returns is appended straight after the path, with no separator
        // added here.
        Request request = new okhttp3.Request.Builder()
                .url("https://api.live.example" + LiveStreamGateway.GET_LIVE_STREAMS_PUBLIC_URI + Params.toString(params))
                .get()
                .build();

        // enqueue returns at once; onResponse or onFailure on the callback fires later.
        client.newCall(request).enqueue(callback);
    }

    public static void loadPreviousStreams(HashMap<String, String> params,
                                           @NonNull Callback callback){
        OkHttpClient client = HttpClient.getClient();

        Request request = new okhttp3.Request.Builder()
                .url("https://api.live.example" + LiveStreamGateway.GET_PREVIOUS_LIVE_STREAMS_PUBLIC_URI + Params.toString(params))
                .get()
                .build();

        client.newCall(request).enqueue(callback);
    }

    public static void loadSchedules(HashMap<String, String> params,
                                     @NonNull Callback callback){
        OkHttpClient client = HttpClient.getClient();

        Request request = new okhttp3.Request.Builder()
                .url("https://api.live.example" + LiveStreamGateway.GET_SCHEDULE_URI + Params.toString(params))
                .get()
                .build();

        client.newCall(request).enqueue(callback);
    }
}
