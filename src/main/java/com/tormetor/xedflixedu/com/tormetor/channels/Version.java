/*
 * Holds one version entry (an id, a version string, and an integer width and height), as built by
 * Versions.createFromJsonArray. The fields are set only in the constructor.
 */
package com.tormetor.xedflixedu.com.tormetor.channels;

public class Version {
    private String id, version;
    private int width, height;

    public Version(String id, String version, int width, int height) {
        this.id = id;
        this.version = version;
        this.width = width;
        this.height = height;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
