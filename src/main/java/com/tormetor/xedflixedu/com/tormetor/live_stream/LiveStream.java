/*
 * Serializable holder for one live stream's values, kept as Strings even where they are counts or
 * times. It is filled either field by field after the no-argument constructor, or in one step by
 * the twelve-argument constructor.
 */
package com.tormetor.xedflixedu.com.tormetor.live_stream;

import java.io.Serializable;

public class LiveStream implements Serializable {
    public String id;
    public String name;
    public String description;
    /**
     * Kept as text, not a number, so it is shown exactly as the server sent it.
     */
    public String viewCount;
    public String resourceName;
    public String resourceCover;
    public String thumbnail;
    public String liveDashUrl;
    public String liveHlsUrl;
    public String liveRTMPUrl;
    public String resourceId;
    public String resourceType;
    public String started;
    public String ended;
    public String startedAt;
    public String endedAt;

    public LiveStream () {}

    /**
     * Leaves started, ended, startedAt and endedAt null. resourceType comes before resourceId
     * here, the reverse of the field order, so callers must pass them in this argument order.
     */
    public LiveStream (
            String id,
            String name,
            String description,
            String viewCount,
            String resourceName,
            String resourceCover,
            String thumbnail,
            String liveDashUrl,
            String liveHlsUrl,
            String liveRTMPUrl,
            String resourceType,
            String resourceId) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.viewCount = viewCount;
        this.resourceName = resourceName;
        this.resourceCover = resourceCover;
        this.thumbnail = thumbnail;
        this.liveDashUrl = liveDashUrl;
        this.liveHlsUrl = liveHlsUrl;
        this.liveRTMPUrl = liveRTMPUrl;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
    }
}
