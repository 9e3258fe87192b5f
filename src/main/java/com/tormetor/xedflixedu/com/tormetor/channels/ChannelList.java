package com.tormetor.xedflixedu.com.tormetor.channels;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelList extends ArrayList<Channel> {

    /**
     * One Channel per element, in array order, read from its id, title, cover and hero_image. A
     * missing key throws JSONException, and no partial list is returned.
     */
    public static ChannelList createFromJsonArray(JSONArray jsonArray) throws JSONException {
        final ChannelList channels = new ChannelList();
        for (int i = 0; i < jsonArray.length(); i++) {
            final JSONObject item = jsonArray.getJSONObject(i);
            channels.add(new Channel(item.getString("id"), item.getString("title"),
                    item.getString("cover"), item.getString("hero_image")));
        }
        return channels;
    }
}
