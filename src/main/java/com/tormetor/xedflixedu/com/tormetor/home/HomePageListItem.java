/*
 * Pairs one home-page row payload with the type deciding its layout and cast.
 */
package com.tormetor.xedflixedu.com.tormetor.home;

public class HomePageListItem {
    Object item;
    HomePageListItemType type;

    public HomePageListItem(Object item, HomePageListItemType type) {
        this.item = item;
        this.type = type;
    }
}
