/*
 * Builds request URLs for the channel API, starts them asynchronously on the shared HttpClient,
 * and hands results to the caller's OkHttp Callback. buildVideoUrl fills the media URL template
 * with a resource id.
 */
package com.tormetor.xedflixedu.com.tormetor.channels;

import com.tormetor.xedflixedu.com.tormetor.http.HttpClient;
import com.tormetor.xedflixedu.com.tormetor.http.utils.Params;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;

public class ChannelsGateway {
    /**
     * ":rid" is a placeholder that buildVideoUrl replaces; callers append the version string after
     * the trailing slash.
     */
    private static String VIDEO_URL = "https://media.example/:rid-versions/";

    public static String GET_CHANNELS = "/channels/home_page_data";
    public static String GET_CHANNEL_PUBLIC = "/channels/:id/public";

    public static String CHANNEL_OBJECT = "channel_object";

    public static String buildVideoUrl(String resourceId) {
        return VIDEO_URL.replace(":rid", resourceId);
    }

    public enum ChannelTypes {
        ALL, EDU
    }

    public static void loadChannels(ChannelTypes type, Callback callback) {
        String url = "";

        // EDU adds a category query to the same endpoint; ALL asks for it with no filter.
        switch (type) {
            case EDU:
                url = "https://api.example" + GET_CHANNELS + "?category=edu";
                break;
            case ALL:
                url = "https://api.example" + GET_CHANNELS;
        }

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();


        // enqueue returns at once; the callback later runs on an OkHttp background thread.
        HttpClient.getClient().newCall(request).enqueue(callback);
    }

    /**
     * The Call is returned so that the caller can cancel it. For example, channel id "42" yields
     * ".../channels/42/public", followed by whatever Params.toString builds from urlParams.
     */
    public static Call getChannelPublic(String channelId, HashMap<String, String> urlParams, Callback callback) {
        String url = "https://api.example" + GET_CHANNEL_PUBLIC;

        // Insert channel id into url
        url = url.replace(":id", channelId);

        // Add params to url
        url += Params.toString(urlParams);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        Call call = HttpClient.getClient().newCall(request);
        call.enqueue(callback);

        return call;
    }
}
