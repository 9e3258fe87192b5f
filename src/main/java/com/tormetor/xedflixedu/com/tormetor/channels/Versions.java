/*
 * Builds a list of Version objects from a JSON array, reading id, version, width and height from
 * each element in order. A missing or mistyped field throws JSONException, so no partial list is
 * returned; an empty array gives an empty list.
 */
package com.tormetor.xedflixedu.com.tormetor.channels;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Versions extends ArrayList<Version> {

    public static Versions createFromJsonArray(JSONArray jsonArray) throws JSONException {
        Versions result = new Versions();
        for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject item = jsonArray.getJSONObject(i);
            result.add(new Version(
                    item.getString("id"),
                    item.getString("version"),
                    item.getInt("width"),
                    item.getInt("height")
            ));
        }
        return result;
    }

}
