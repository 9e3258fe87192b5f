/*
 * Turns a JSON array of carousel entries into CarouselItems, keeping their order. Each element
 * needs a "type". Only "channel" elements become items, built from title, cover, hero_image and
 * data.channel_id; elements of any other type are skipped.
 */
package com.tormetor.xedflixedu.com.tormetor.channels;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarouselList extends ArrayList<CarouselItem> {

    public CarouselList() { super(); }

    public static CarouselList createFromJsonArray(JSONArray jsonArray) throws JSONException {
        final CarouselList items = new CarouselList();
        for (int i = 0; i < jsonArray.length(); i++) {
            final JSONObject jsonItem = jsonArray.getJSONObject(i);
            // getString throws JSONException when the key is missing, so one malformed element
            // aborts the whole parse.
            final String type = jsonItem.getString("type");
            // Elements of other types, including "video", fall through and are dropped, so the
            // result can be shorter than the input array.
            switch (type) {
                case "channel":
                    JSONObject channelData = jsonItem.getJSONObject("data");
                    Channel channel = new Channel(channelData.getString("channel_id"),
                            jsonItem.getString("title"), jsonItem.getString("cover"),
                            jsonItem.getString("hero_image") );
                    items.add(new CarouselItem( channel.getHero(),
                            channel.getTitle(), CarouselItem.Types.CHANNEL, channel));
                    break;
            }
        }
        return items;
    }
}
