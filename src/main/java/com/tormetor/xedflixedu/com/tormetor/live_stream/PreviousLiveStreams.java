/*
 * Converts a JSON array of completed streams into PreviousLiveStream entries, one per element, in
 * array order. Optional text fields fall back through getOrDefault, and a missing required key
 * throws JSONException, so one bad element fails the whole call.
 */
package com.tormetor.xedflixedu.com.tormetor.live_stream;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviousLiveStreams extends ArrayList<PreviousLiveStream> {
    /**
     * A value counts only if the key exists and its value is a Java String; for example, a numeric
     * "view_count": 7 returns defaultVal.
     */
    public static String getOrDefault(JSONObject obj, String key, String defaultVal) throws JSONException {
        return obj.has(key)
                && obj.get(key)!= null
                && obj.get(key) instanceof String
                ? obj.getString(key)
                : defaultVal;
    }

    public static PreviousLiveStreams createFromJsonArray(JSONArray input) throws JSONException {
        PreviousLiveStreams liveStreams = new PreviousLiveStreams();

        for (int i = 0; i < input.length(); i++) {
            JSONObject liveStream = input.getJSONObject(i);

            // Same required and optional keys as the live list, plus recorded_url, which is
            // required. resource_cover defaults to null, not "".
            liveStreams.add(new PreviousLiveStream(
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
                    liveStream.getString("resource_id"),
                    liveStream.getString("recorded_url")
            ));
        }

        return liveStreams;
    }
}
