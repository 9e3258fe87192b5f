/*
 * Builds adapter-ready row lists by wrapping each stream in a HomePageListItem tagged with its
 * type. The two overloads differ only in input class and tag, so callers can pass the result
 * straight to HomePageLazyAdapter or its updateList.
 */
package com.tormetor.xedflixedu.com.tormetor.home;

import com.tormetor.xedflixedu.com.tormetor.live_stream.LiveStream;
import com.tormetor.xedflixedu.com.tormetor.live_stream.LiveStreams;
import com.tormetor.xedflixedu.com.tormetor.live_stream.PreviousLiveStream;
import com.tormetor.xedflixedu.com.tormetor.live_stream.PreviousLiveStreams;

import java.util.ArrayList;

public class HomePageListItems extends ArrayList<HomePageListItem> {
    /**
     * Keeps the input's iteration order and tags every entry LIVE_STREAM; an empty input gives an
     * empty list.
     */
    public static HomePageListItems createFor(LiveStreams liveStreams) {
        HomePageListItems homePageListItems = new HomePageListItems();
        for (LiveStream liveStream : liveStreams) {
            homePageListItems.add(
                    new HomePageListItem(
                            liveStream,
                            HomePageListItemType.LIVE_STREAM
                    )
            );
        }
        return homePageListItems;
    }

    /**
     * Same as the live overload, but every entry is tagged PREVIOUS_LIVE_STREAM, which switches
     * the adapter to its previous-stream binding.
     */
    public static HomePageListItems createFor(PreviousLiveStreams liveStreams) {
        HomePageListItems homePageListItems = new HomePageListItems();
        for (PreviousLiveStream liveStream : liveStreams) {
            homePageListItems.add(
                new HomePageListItem(
                    liveStream,
                    HomePageListItemType.PREVIOUS_LIVE_STREAM
                )
            );
        }
        return homePageListItems;
    }
}
