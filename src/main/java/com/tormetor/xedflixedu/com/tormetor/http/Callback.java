/*
 * Success or failure notification with no payload, for asynchronous request results.
 */
package com.tormetor.xedflixedu.com.tormetor.http;

public interface Callback {
    void onSuccess();
    void onError();
}
