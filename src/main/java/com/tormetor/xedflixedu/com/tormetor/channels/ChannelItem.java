/*
 * One entry of a channel's item list, as parsed by ChannelItems: an id, a resource id, a title and
 * a type, integer length and time values, and its Versions. Each value is stored exactly as given,
 * with no checks between start and end times or against the length.
 */
package com.tormetor.xedflixedu.com.tormetor.channels;

public class ChannelItem {
    private String id;
    private int length;
    private String resourceId;
    /**
     * The two start/end pairs are kept separately, copied from the JSON keys start_time/end_time
     * and timeline_start_time/timeline_end_time.
     */
    private int startTime;
    private int endTime;
    private int timelineStartTime;
    private int timelineEndTime;
    private String title;
    private String type;
    /**
     * Built by Versions.createFromJsonArray from the item's "versions" array.
     */
    private Versions versions;

    /**
     * The parameter order matters: several adjacent parameters are ints or Strings, so swapped
     * arguments still compile. ChannelItems.createFromJsonArray passes them in exactly this order.
     */
    public ChannelItem(String id, int length, String resourceId,
                       int startTime, int endTime, int timelineStartTime,
                       int timelineEndTime, String title, String type,
                       Versions versions) {
        this.id = id;
        this.length = length;
        this.resourceId = resourceId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timelineStartTime = timelineStartTime;
        this.timelineEndTime = timelineEndTime;
        this.title = title;
        this.type = type;
        this.versions = versions;
    }

    public String getId() {
        return id;
    }

    public int getLength() {
        return length;
    }

    public String getResourceId() {
        return resourceId;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public int getTimelineStartTime() {
        return timelineStartTime;
    }

    public int getTimelineEndTime() {
        return timelineEndTime;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public Versions getVersions() {
        return versions;
    }
}
