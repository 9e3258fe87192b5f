/*
 * Extends LiveStream with one public field, scheduledAt. The constructor hands the twelve shared
 * values up to LiveStream in the same order and keeps only the thirteenth itself.
 */
package com.tormetor.xedflixedu.com.tormetor.live_stream;

/**
 * A live stream that is yet to start, with the time it is scheduled at.
 */
public class LiveStreamSchedule extends LiveStream {
    /**
     * Public and mutable. It is stored exactly as given, with no format or null check here.
     */
    public String scheduledAt;

    public LiveStreamSchedule(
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
            String resourceId,
            String scheduledAt) {
        super(id, name, description, viewCount, resourceName, resourceCover, thumbnail,
                liveDashUrl, liveHlsUrl, liveRTMPUrl, resourceType, resourceId);
        this.scheduledAt = scheduledAt;
    }
}
