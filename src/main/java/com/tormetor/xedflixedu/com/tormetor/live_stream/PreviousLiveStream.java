/*
 * Extends LiveStream with one public field, recordedUrl. The constructor hands the twelve shared
 * values up to LiveStream in the same order and keeps only the thirteenth itself.
 */
package com.tormetor.xedflixedu.com.tormetor.live_stream;

/**
 * A live stream that has ended, with the address of its recording.
 */
public class PreviousLiveStream extends LiveStream {
    /**
     * Public and mutable. It is stored exactly as given, with no check that it is a valid address.
     */
    public String recordedUrl;

    public PreviousLiveStream(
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
            String recordedUrl) {
        super(id, name, description, viewCount, resourceName, resourceCover, thumbnail,
                liveDashUrl, liveHlsUrl, liveRTMPUrl, resourceType, resourceId);
        this.recordedUrl = recordedUrl;
    }
}
