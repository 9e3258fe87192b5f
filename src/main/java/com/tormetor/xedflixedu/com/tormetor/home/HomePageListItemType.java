/*
 * Numbers each home-page row kind and maps a number back to its kind. The adapter relies on this
 * round trip through getItemViewType.
 */
package com.tormetor.xedflixedu.com.tormetor.home;

import java.util.HashMap;
import java.util.Map;

public enum HomePageListItemType {
    PREVIOUS_LIVE_STREAM(1),
    LIVE_STREAM(2),
    REGISTER_NUDGE(3),
    WHATSAPP_SHARE_NUDGE(4),
    FB_SHARE_NUDGE(5);
    private int type;

    /**
     * Filled once when the enum class loads, keyed by each constant's number.
     */
    private static final Map<Integer,HomePageListItemType> lookup = new HashMap<Integer,HomePageListItemType>();

    static {
        for(HomePageListItemType d : HomePageListItemType.values()) {
            lookup.put(d.getType(), d);
        }
    }

    HomePageListItemType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns null for a number no constant carries, such as 0 or 6.
     */
    public static HomePageListItemType get(int type) {
        return lookup.get(type);
    }
}
