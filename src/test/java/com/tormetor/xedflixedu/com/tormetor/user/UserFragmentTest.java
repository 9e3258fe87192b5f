package com.tormetor.xedflixedu.com.tormetor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.TextView;

import com.tormetor.xedflixedu.MainActivity;
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class UserFragmentTest {
    private MockWebServer server;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private MainActivity openProfile() throws Exception {
        server = TestSupport.backend(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return TestSupport.json("{\"status\":\"success\",\"data\":[]}");
            }
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_user);
        main.getSupportFragmentManager().executePendingTransactions();
        return main;
    }

    private static String nextActivity(MainActivity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void loggedOutTheButtonsOpenLoginAndSignUp() throws Exception {
        MainActivity main = openProfile();
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_not_logged_in_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.user_logged_in_view).getVisibility());
        main.findViewById(R.id.user_goto_login_button).performClick();
        assertEquals(LoginActivity.class.getName(), nextActivity(main));
        main.findViewById(R.id.user_goto_register_button).performClick();
        assertEquals(RegisterActivity.class.getName(), nextActivity(main));
    }

    @Test
    public void loggedInTheNameShowsAndLogoutWipesTheUserAndOpensLogin() throws Exception {
        TestSupport.logIn(RuntimeEnvironment.getApplication(), "Asha Rao", "token");
        MainActivity main = openProfile();
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_logged_in_view).getVisibility());
        assertEquals("Asha Rao", ((TextView) main.findViewById(R.id.user_full_name)).getText().toString());

        main.findViewById(R.id.user_goto_logout_button).performClick();
        assertFalse(new UserDataPreferences(main).contains(UserDataPreferences.IS_USER_LOGGED_IN_KEY));
        assertFalse(new UserDataPreferences(main).contains(UserDataPreferences.TOKEN));
        assertEquals(LoginActivity.class.getName(), nextActivity(main));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, main.findViewById(R.id.user_logged_in_view).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_not_logged_in_view).getVisibility());
    }
}
