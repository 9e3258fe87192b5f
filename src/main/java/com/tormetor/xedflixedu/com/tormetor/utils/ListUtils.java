package com.tormetor.xedflixedu.com.tormetor.utils;

import android.text.TextUtils;

import java.util.List;

public class ListUtils {
    /**
     * Puts the separator between the items: ["a=1", "b=2"] and "&" give "a=1&b=2".
     */
    public static String join(List<String> items, String separator) {
        return TextUtils.join(separator, items);
    }
}
