/*
 * Holds one carousel entry: the hero image URL and title to display, a type tag, and the
 * underlying object.
 */
package com.tormetor.xedflixedu.com.tormetor.channels;

public class CarouselItem {
    public enum Types {CHANNEL, VIDEO}

    private Types type;
    private String heroImage;
    private String title;
    /**
     * Untyped; CarouselList stores a Channel here for CHANNEL entries, so callers check getType()
     * before casting.
     */
    private Object item;

    public CarouselItem(String heroImage, String title, Types  type, Object item) {
        this.heroImage = heroImage;
        this.title = title;
        this.type = type;
        this.item = item;
    }

    public String getHeroImage() {
        return heroImage;
    }

    public String getTitle() {
        return title;
    }

    public Object getItem() {
        return item;
    }

    public Types  getType() { return type; }
}
