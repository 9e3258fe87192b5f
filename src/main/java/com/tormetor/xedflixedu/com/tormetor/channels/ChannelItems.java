/*
 * Parses a JSON array of channel items into ChannelItem objects, in array order, each with its
 * nested Versions.
 */
package com.tormetor.xedflixedu.com.tormetor.channels;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelItems extends ArrayList<ChannelItem> {

    public ChannelItems() {
        super();
    }

    public static ChannelItems createFromJsonArray(JSONArray jsonArray) throws JSONException {
        final ChannelItems channelItems = new ChannelItems();
        for (int i = 0; i < jsonArray.length(); i++) {
            final JSONObject item = jsonArray.getJSONObject(i);
            // Versions are parsed first. A missing "versions" array, or any required key missing
            // below, throws JSONException and no partial list is returned.
            final Versions versions = Versions.createFromJsonArray(item.getJSONArray("versions"));
            // getInt accepts JSON numbers or numeric strings and throws for anything else, so a
            // bad time field fails the whole array.
            final ChannelItem channelItem = new ChannelItem(
                    item.getString("id"), item.getInt("length"),
                    item.getString("resource_id"), item.getInt("start_time"),
                    item.getInt("end_time"), item.getInt("timeline_start_time"),
                    item.getInt("timeline_end_time"), item.getString("title"),
                    item.getString("type"), versions);
            channelItems.add(channelItem);
        }
        return channelItems;
    }
}
