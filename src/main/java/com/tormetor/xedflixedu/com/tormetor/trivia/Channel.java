package com.tormetor.xedflixedu.com.tormetor.trivia;

import java.io.Serializable;

/**
 * The channel a trivia is played on, as TriviaList reads it from "current_channel".
 */
public class Channel implements Serializable {
    private String id;
    private String channelId;
    private String startsAt;
    private String liveRtmpUrl;

    public Channel(String id, String channelId, String startsAt, String liveRtmpUrl) {
        this.id = id;
        this.channelId = channelId;
        this.startsAt = startsAt;
        this.liveRtmpUrl = liveRtmpUrl;
    }

    public String getChannelId() {
        return channelId;
    }

    /**
     * Unix time in seconds, as a string.
     */
    public String getStartsAt() {
        return startsAt;
    }
}
