/*
 * Builds a LiveStreams list from a JSON array of stream objects, one LiveStream per element, in
 * order. Absent or non-string optional text becomes a default, while any missing required key
 * throws JSONException and abandons the whole array.
 */
package com.tormetor.xedflixedu.com.tormetor.live_stream;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveStreams extends ArrayList<LiveStream> {
    /**
     * Yields the value only for a present JSON string; numbers, objects and JSON null all give
     * defaultVal.
     */
    public static String getOrDefault(JSONObject obj, String key, String defaultVal) throws JSONException {
        return obj.has(key)
                && obj.get(key)!= null
                && obj.get(key) instanceof String
                ? obj.getString(key)
                : defaultVal;
    }

    public static LiveStreams createFromJsonArray(JSONArray input) throws JSONException {
        LiveStreams liveStreams = new LiveStreams();

        for (int i = 0; i < input.length(); i++) {
            JSONObject liveStream = input.getJSONObject(i);

            // live_url lands in the liveHlsUrl slot of the constructor, and resource_cover
            // defaults to null while the other optional fields default to "".
            liveStreams.add(new LiveStream(
                    liveStream.getString("id"),
                    getOrDefault(liveStream, "name", ""),
                    getOrDefault(liveStream, "description", ""),
                    getOrDefault(liveStream, "view_count", ""),
                    liveStream.getString("resource_name"),
                    getOrDefault(liveStream, "resource_cover", null),
                    getOrDefault(liveStream, "thumbnail", ""),
                    liveStream.getString("live_dash_url"),
                    liveStream.getString("live_url"),
                    liveStream.getString("live_rtmp_url"),
                    liveStream.getString("resource_type"),
                    liveStream.getString("resource_id")
            ));
        }

        return liveStreams;
    }
}
