/*
 * Renders a parameter map as a query string starting with "?".
 */
package com.tormetor.xedflixedu.com.tormetor.http.utils;

import com.tormetor.xedflixedu.com.tormetor.utils.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Params {
    public static String toString(HashMap<String, String> params) {
        List<String> maps = new ArrayList<>();
        for (String key : params.keySet()) {
            // Each entry becomes key=value as is. The order follows HashMap iteration, so it is
            // not fixed.
            maps.add(key + "=" + params.get(key));
        }
        // The pairs are joined with & by ListUtils.join and prefixed by ?, so {page=2} gives
        // ?page=2.
        return "?" + ListUtils.join(maps, "&");
    }
}
