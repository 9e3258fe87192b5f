/*
 * Turns a JSON array of scheduled streams into a list of LiveStreamSchedule, one entry per
 * element, in array order. Optional text keys go through getOrDefault. Required keys use
 * getString, so a missing required key throws JSONException and no list is returned at all.
 */
package com.tormetor.xedflixedu.com.tormetor.live_stream;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveStreamSchedules extends ArrayList<LiveStreamSchedule> {
    /**
     * Returns the value only when the key exists and holds a JSON string. For example,
     * "view_count": "42" gives "42", but "view_count": 42 or a JSON null gives defaultVal.
     */
    public static String getOrDefault(JSONObject obj, String key, String defaultVal) throws JSONException {
        return obj.has(key)
                && obj.get(key)!= null
                && obj.get(key) instanceof String
                ? obj.getString(key)
                : defaultVal;
    }

    public static LiveStreamSchedules createFromJsonArray(JSONArray input) throws JSONException {
        LiveStreamSchedules liveStreamSchedules = new LiveStreamSchedules();

        for (int i = 0; i < input.length(); i++) {
            JSONObject liveStream = input.getJSONObject(i);

            // resource_cover falls back to null, not an empty string. scheduled_at is required
            // like the URL and resource keys.
            liveStreamSchedules.add(new LiveStreamSchedule(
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
                    liveStream.getString("scheduled_at")
            ));
        }

        return liveStreamSchedules;
    }
}
