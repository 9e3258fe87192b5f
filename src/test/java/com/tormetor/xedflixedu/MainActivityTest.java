/*
 * Checks MainActivity's bottom navigation against a mock backend that answers every request with
 * an empty success list. The test builds the activity and checks the Home fragment and app title.
 * It then selects three tabs in turn, checking for each the fragment in main_content, the action
 * bar title and the checked menu item. Last, it recreates the activity and expects it to come back
 * on the final tab. The quiz item must stay hidden throughout, and labels must always be shown.
 */
package com.tormetor.xedflixedu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.View;

import com.tormetor.xedflixedu.com.tormetor.channels.ChannelsHomeFragment;
import com.tormetor.xedflixedu.com.tormetor.home.HomeFragment;
import com.tormetor.xedflixedu.com.tormetor.schedules.ScheduleFragment;
import com.tormetor.xedflixedu.com.tormetor.user.UserFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Assigned inside the test and shut down in tearDown.
     */
    private MockWebServer server;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void eachNavigationItemSwapsItsFragmentAndTitle() throws Exception {
        server = TestSupport.backend(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // An empty data array lets every fragment's request succeed with nothing to show.
                return TestSupport.json("{\"status\":\"success\",\"data\":[]}");
            }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Before any tab is selected, the Home fragment fills main_content and the bar shows the
        // app name.
        assertEquals(HomeFragment.class, content(main).getClass());
        assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle());

        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        assertEquals(View.GONE, navigation.findViewById(R.id.navigation_quiz).getVisibility());
        // LABELED keeps every item's label visible, whatever the number of items.
        assertEquals(LabelVisibilityMode.LABEL_VISIBILITY_LABELED, navigation.getLabelVisibilityMode());

        // These three arrays are parallel. Index i pairs a menu item with the fragment class and
        // title it must produce; for example, index 1 pairs navigation_schedules with
        // ScheduleFragment and title_schedules.
        int[] items = {R.id.navigation_channel, R.id.navigation_schedules, R.id.navigation_user};
        Class<?>[] fragments = {ChannelsHomeFragment.class, ScheduleFragment.class, UserFragment.class};
        int[] titles = {R.string.title_channels, R.string.title_schedules, R.string.title_user};
        for (int i = 0; i < items.length; i++) {
            navigation.setSelectedItemId(items[i]);
            // Fragment transactions are committed later. Running them now lets findFragmentById
            // see the new fragment.
            main.getSupportFragmentManager().executePendingTransactions();
            assertEquals(fragments[i], content(main).getClass());
            assertEquals(main.getString(titles[i]), main.getSupportActionBar().getTitle());
            assertTrue(navigation.getMenu().findItem(items[i]).isChecked());
        }
        // Checked again after switching, because selecting tabs must not reveal the quiz item.
        assertEquals(View.GONE, navigation.findViewById(R.id.navigation_quiz).getVisibility());

        // Recreated, e.g. by rotation, it stays on the profile tab with its title.
        main = controller.recreate().get();
        // The restored fragments are attached through pending transactions, which must run before
        // they can be looked up.
        main.getSupportFragmentManager().executePendingTransactions();
        assertEquals(UserFragment.class, content(main).getClass());
        assertEquals(main.getString(R.string.title_user), main.getSupportActionBar().getTitle());
        // Looked up again because recreation builds a new view hierarchy.
        navigation = main.findViewById(R.id.navigation);
        assertTrue(navigation.getMenu().findItem(R.id.navigation_user).isChecked());
    }

    /**
     * Returns whatever fragment currently occupies main_content.
     */
    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }
}
