package com.tormetor.xedflixedu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tormetor.xedflixedu.com.tormetor.user.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private MockWebServer server;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private ShadowActivity launch(final String updateReply) throws Exception {
        server = TestSupport.backend(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return TestSupport.json(updateReply);
            }
        });
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.tormetor.xedflixedu");
        launcher = launcher.setClassName("com.tormetor.xedflixedu", SplashActivity.class.getName());
        return shadowOf(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get());
    }

    @Test
    public void nobodyLoggedInGoesToLogin() throws Exception {
        final ShadowActivity splash = launch("{\"status\":\"success\",\"data\":{\"version_code\":1,\"force_update\":1}}");
        final Intent[] next = new Intent[1];
        TestSupport.waitUntil(() -> (next[0] = splash.getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("/tormetor/android/update_checker", server.takeRequest().getPath());
    }
}
