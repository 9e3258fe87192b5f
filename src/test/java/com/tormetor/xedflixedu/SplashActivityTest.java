/*
 * Launches SplashActivity with the launcher's intent against a mock backend that returns one fixed
 * reply, then checks where the app goes. The cases are these: with no user logged in it opens
 * login; a logged-in user with a non-forced newer version opens main; a forced update shows a
 * dialog that back cannot close and whose positive button opens the store page; an error reply or
 * a dropped connection shows a snackbar and stays on the splash screen.
 */
package com.tormetor.xedflixedu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.tormetor.xedflixedu.com.tormetor.user.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private MockWebServer server;
    /**
     * Set by launch so that tests and their lambdas can reach the built activity.
     */
    private SplashActivity splash;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Every request gets the same reply, so the update check, and any other call the splash makes,
     * sees updateReply.
     */
    private ShadowActivity launch(final MockResponse updateReply) throws Exception {
        server = TestSupport.backend(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return updateReply;
            }
        });
        // This is the same action, category and component that the launcher sends.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.tormetor.xedflixedu", SplashActivity.class.getName());
        splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        return shadowOf(splash);
    }

    /**
     * For example, update(2, 1) gives
     * {"status":"success","data":{"version_code":2,"force_update":1}}.
     */
    private static MockResponse update(int versionCode, int forceUpdate) {
        return TestSupport.json("{\"status\":\"success\",\"data\":{\"version_code\":" + versionCode
                + ",\"force_update\":" + forceUpdate + "}}");
    }

    @Test
    public void nobodyLoggedInGoesToLogin() throws Exception {
        // Though force_update is 1, login is expected, so version code 1 must not trigger the
        // forced dialog.
        launch(update(1, 1));
        Intent next = TestSupport.nextStartedActivity(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The first request the server records is the update check, sent to this path.
        assertEquals("/tormetor/android/update_checker", server.takeRequest().getPath());
    }

    @Test
    public void loggedInUserGoesToMainWhenTheNewerVersionIsNotForced() throws Exception {
        // The user is logged in before launch so that the splash finds an existing session.
        TestSupport.logIn(RuntimeEnvironment.getApplication(), "Asha", "token");
        launch(update(2, 0));
        Intent next = TestSupport.nextStartedActivity(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void forcedUpdateShowsADialogThatBackCannotCloseAndUpdateOpensTheStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only a browser is installed: market:// resolves to nothing and the web address is used.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.tormetor.xedflixedu"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // The browser resolves only this exact web intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);

        final ShadowActivity shadow = launch(update(2, 1));
        // The reply is handled off the main thread, so the dialog appears some time after launch.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A back press must neither close the dialog nor start any activity.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertNull(shadow.getNextStartedActivity());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before checking for the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the data URI is compared, so it must be the web store address.
        assertEquals(web.getData(), shadow.getNextStartedActivity().getData());
    }

    @Test
    public void anErrorReplyOrAFailedConnectionShowsTheSnackbarAndStays() throws Exception {
        // The two failures are an error status in valid JSON, and a connection dropped right after
        // the request is read.
        MockResponse[] replies = {
                TestSupport.json("{\"status\":\"error\",\"message\":\"down\"}"),
                new MockResponse().setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.DISCONNECT_AFTER_REQUEST)};
        for (MockResponse reply : replies) {
            final ShadowActivity shadow = launch(reply);
            // The snackbar view exists only once the failed reply has been handled, so the test
            // waits for it.
            TestSupport.waitUntil(() -> splash.findViewById(android.support.design.R.id.snackbar_text) != null);
            TextView text = splash.findViewById(android.support.design.R.id.snackbar_text);
            // startsWith lets any text that follows this sentence still pass.
            assertTrue(text.getText().toString().startsWith("There was an error. Please try again later."));
            assertNull(shadow.getNextStartedActivity());
            assertFalse(splash.isFinishing());
            // Each round's launch starts a new server, so this round's server is shut down before
            // the next round.
            server.shutdown();
        }
    }
}
