package com.tormetor.xedflixedu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.tormetor.xedflixedu.com.tormetor.http.RequestInterceptor;
import com.tormetor.xedflixedu.com.tormetor.user.UserDataPreferences;

import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * What the tests share: a MockWebServer that the backend setting points the app at, waiting for
 * OkHttp's threads while the main looper runs, and a stored logged-in user.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static MockWebServer backend(Dispatcher dispatcher) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(dispatcher);
        server.start();
        System.setProperty(RequestInterceptor.BACKEND_PROPERTY, server.url("/").toString());
        return server;
    }

    public static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /**
     * Runs the main looper until the condition holds, for up to ten seconds.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper until the activity has started another one, and returns its intent.
     */
    public static Intent nextStartedActivity(Activity activity) throws Exception {
        final ShadowActivity shadow = shadowOf(activity);
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    public static void logIn(Context context, String name, String token) {
        UserDataPreferences user = new UserDataPreferences(context);
        user.put(UserDataPreferences.IS_USER_LOGGED_IN_KEY, true);
        user.put(UserDataPreferences.USER_NAME_KEY, name);
        user.put(UserDataPreferences.USER_ID_KEY, "7");
        user.put(UserDataPreferences.USER_EMAIL_KEY, "user@example.com");
        user.put(UserDataPreferences.USER_ROLE_KEY, "user");
        user.put(UserDataPreferences.TOKEN, token);
    }

    /**
     * Checks what a login or sign-up stores from a token made by {@link #token}.
     */
    public static void assertLoggedIn(Context context, String token, String name, String userId) {
        UserDataPreferences user = new UserDataPreferences(context);
        assertTrue(user.getBoolean(UserDataPreferences.IS_USER_LOGGED_IN_KEY, false));
        assertEquals(token, user.getString(UserDataPreferences.TOKEN, null));
        assertEquals(name, user.getString(UserDataPreferences.USER_NAME_KEY, null));
        assertEquals(userId, user.getString(UserDataPreferences.USER_ID_KEY, null));
        assertEquals("user", user.getString(UserDataPreferences.USER_ROLE_KEY, null));
        assertEquals("user@example.com", user.getString(UserDataPreferences.USER_EMAIL_KEY, null));
    }

    /**
     * A token shaped as the backend signs it; the app only decodes it.
     */
    public static String token(String name, String userId) {
        String claims = "{\"name\":\"" + name + "\",\"user_id\":\"" + userId
                + "\",\"role\":\"user\",\"email\":\"user@example.com\"}";
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2lnbmF0dXJl";
    }

    /**
     * The text of the snackbar shown once a second of animations has run, or null.
     */
    public static String snackbarText(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView text = activity.getWindow().getDecorView()
                .findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
