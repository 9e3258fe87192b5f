/*
 * Holds the relative path string for update-checker requests.
 */
package com.tormetor.xedflixedu.com.tormetor.http;

public class UpdateChecker {
    public static final String URI = "/sampleapp/android/update_checker";
}
