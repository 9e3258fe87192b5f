/*
 * Turns the trivia_list JSON array into a list of Trivia objects, each carrying the Channel built
 * from its current_channel object. Channel fields are read leniently through getOrDefault, but
 * Trivia fields use strict getString. So a missing trivia key or current_channel object throws
 * JSONException and aborts the whole list.
 */
package com.tormetor.xedflixedu.com.tormetor.trivia;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TriviaList extends ArrayList<Trivia> {
    /**
     * Returns the value only when the key exists and holds a String. A number such as starts_at
     * 1600000000, or a JSON null, yields defaultVal, for example "-1".
     */
    public static String getOrDefault(JSONObject jsonObject, String key, String defaultVal)
            throws JSONException {
        if (jsonObject.has(key) && jsonObject.get(key) != null
                && jsonObject.get(key) instanceof String) {
            return jsonObject.getString(key);
        }

        return defaultVal;
    }

    public static TriviaList createFromJsonArray(JSONArray jsonArray) throws JSONException {
        TriviaList triviaList = new TriviaList();

        for (int i = 0; i < jsonArray.length(); i ++) {
            JSONObject object = jsonArray.getJSONObject(i);
            JSONObject channelObj = object.getJSONObject("current_channel");
            Channel channel = new Channel(
                    getOrDefault(channelObj, "id", "-1"),
                    getOrDefault(channelObj, "channel_id", "-1"),
                    getOrDefault(channelObj, "starts_at", "-1"),
                    getOrDefault(channelObj,"live_rtmp_url", "-1")
            );

            // is_live and has_completed become true only for the exact string "1". The values "0",
            // "true" or any other text give false.
            Trivia trivia = new Trivia(
                    object.getString("id"),
                    object.getString("name"),
                    object.getString("reward"),
                    object.getString("details"),
                    object.getString("terms_and_conditions"),
                    object.getString("is_live").equals("1"),
                    object.getString("has_completed").equals("1"),
                    channel
            );

            triviaList.add(trivia);
        }

        return triviaList;
    }
}
