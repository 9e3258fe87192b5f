/*
 * A channel: an id, a title, cover and hero image URLs, and optionally its ChannelItems. The list
 * can be passed in at construction or attached later through withChannelItems on the same
 * instance.
 */
package com.tormetor.xedflixedu.com.tormetor.channels;

import java.io.Serializable;

public class Channel implements Serializable {
    private String id;
    private String title;
    private String cover;
    private String hero;
    private ChannelItems channelItems;

    /**
     * Leaves channelItems null. CarouselList builds channels this way, so callers must not assume
     * getChannelItems() is set.
     */
    public Channel(String id, String title, String cover, String hero) {
        this.id = id;
        this.title = title;
        this.cover = cover;
        this.hero = hero;
    }

    public Channel(String id, String title, String cover, String hero,
                   ChannelItems items) {
        this.id = id;
        this.title = title;
        this.cover = cover;
        this.hero = hero;
        this.channelItems = items;
    }

    /**
     * Mutates and returns this same instance for chaining; no copy is made.
     */
    public Channel withChannelItems(ChannelItems channelItems) {
        this.channelItems = channelItems;
        return this;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }

    public String getHero() {
        return hero;
    }

    /**
     * Null unless the list was given at construction or through withChannelItems.
     */
    public ChannelItems getChannelItems() {
        return channelItems;
    }
}
