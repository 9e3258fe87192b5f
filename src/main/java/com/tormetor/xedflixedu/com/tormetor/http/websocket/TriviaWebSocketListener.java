/*
 * Logs websocket lifecycle events for the trivia connection and takes no further action. Each
 * callback first calls the WebSocketListener default and then writes one debug line tagged with
 * the class name.
 */
package com.tormetor.xedflixedu.com.tormetor.http.websocket;

import android.support.annotation.Nullable;
import android.util.Log;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class TriviaWebSocketListener extends WebSocketListener {
    private static final String TAG = TriviaWebSocketListener.class.getSimpleName();

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        Log.d(TAG, "Connected");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        // The full message text is logged as received.
        Log.d(TAG, "Message received: " + text);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        Log.d(TAG, "Connection closed: " + reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response) {
        super.onFailure(webSocket, t, response);
        // Logs a fixed message; neither the throwable nor the response is written out.
        Log.d(TAG, "Failure to open connection");
    }
}
