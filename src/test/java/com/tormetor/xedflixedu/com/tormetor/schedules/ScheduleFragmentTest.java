/*
 * Opens the schedules tab of the main screen against a mock backend and checks the list it builds
 * and the messages it shows. Only the schedules path is controlled: its reply is whatever the
 * schedules field holds when the request arrives, or a dropped connection when that is null, and
 * the request URL is kept for the test to inspect. Any other path gets an empty success list. The
 * time zone is set to UTC so that scheduled times are expected on screen just as stored.
 */
package com.tormetor.xedflixedu.com.tormetor.schedules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tormetor.xedflixedu.MainActivity;
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.TimeZone;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class ScheduleFragmentTest {
    private MockWebServer server;
    private TimeZone zone;
    /**
     * Written by the test thread and read by the server's dispatcher thread, hence volatile;
     * schedulesUrl is written and read the other way round.
     */
    private volatile String schedules;
    private volatile HttpUrl schedulesUrl;

    /**
     * Every schedule is in channel 3 with resource name Maths; name and description go into the
     * JSON unescaped.
     */
    private static String schedule(String id, String name, String description, String at) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"description\":\"" + description
                + "\",\"resource_name\":\"Maths\",\"thumbnail\":\"\",\"live_dash_url\":\"d\",\"live_url\":\"h\","
                + "\"live_rtmp_url\":\"r\",\"resource_type\":\"channel\",\"resource_id\":\"3\",\"scheduled_at\":\""
                + at + "\"}";
    }

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = TestSupport.backend(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getRequestUrl().encodedPath().equals("/tormetor/live_streams/schedules")) {
                    schedulesUrl = request.getRequestUrl();
                    String body = schedules;
                    return body == null ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                            : TestSupport.json(body);
                }
                return TestSupport.json("{\"status\":\"success\",\"data\":[]}");
            }
        });
        TestSupport.logIn(RuntimeEnvironment.getApplication(), "Asha", "token");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        TimeZone.setDefault(zone);
    }

    private MainActivity openSchedulesTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_schedules);
        // Runs the posted work so the fragment for the selected item is in place before the test
        // looks for its views.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheUpcomingSchedulesOfAllChannels() throws Exception {
        schedules = "{\"status\":\"success\",\"data\":[" + schedule("301", "Quadratics", "Factoring.", "2030-01-02 03:30:00.000")
                + "," + schedule("302", "", "", "2030-01-03 12:15:00.000") + "]}";
        MainActivity main = openSchedulesTab();
        final ListView list = main.findViewById(R.id.schedules_list_view);
        // Waits for the adapter, which is set only after the reply has been handled.
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        assertEquals(View.GONE, main.findViewById(R.id.schedules_loading).getVisibility());
        // All channels are asked for: no resource filter, only scheduled_after.
        assertEquals(Collections.singleton("scheduled_after"), schedulesUrl.queryParameterNames());
        long after = Long.parseLong(schedulesUrl.queryParameter("scheduled_after"));
        // scheduled_after must be in seconds and close to now; a value in milliseconds would be
        // off by far more than 60.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - after) < 60);

        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(0, null, list);
        assertEquals("Quadratics", text(row, R.id.player_schedule_list_item_title));
        assertEquals("Factoring.", text(row, R.id.player_schedule_list_item_description));
        // With UTC as the default zone, 03:30:00 stays 03:30 AM; the month is short and the day
        // has no leading zero.
        assertEquals("Starts on Jan 2, 03:30 AM", text(row, R.id.player_schedules_list_item_schedules_at));
        // The row reused for a noon schedule with no name or description.
        row = adapter.getView(1, row, list);
        // An empty name is shown as Live stream, and the description left in the reused row is
        // cleared.
        assertEquals("Live stream", text(row, R.id.player_schedule_list_item_title));
        assertEquals("", text(row, R.id.player_schedule_list_item_description));
        assertEquals("Starts on Jan 3, 12:15 PM", text(row, R.id.player_schedules_list_item_schedules_at));
    }

    @Test
    public void failureShowsTheErrorTextAndAnEmptyListTheNoneText() throws Exception {
        // A dropped connection and a status error reply both show the error text, while an empty
        // data list shows the no-schedules text.
        String[] replies = {null, "{\"status\":\"error\",\"message\":\"down\"}", "{\"status\":\"success\",\"data\":[]}"};
        int[] texts = {R.string.error_loading_schedules, R.string.error_loading_schedules, R.string.schedules_not_available};
        for (int i = 0; i < replies.length; i++) {
            schedules = replies[i];
            MainActivity main = openSchedulesTab();
            final TextView message = main.findViewById(R.id.schedules_message);
            // The message appears only when loading ends, so waiting for it also waits for the
            // reply.
            TestSupport.waitUntil(() -> message.getVisibility() == View.VISIBLE);
            assertEquals(main.getString(texts[i]), message.getText().toString());
            assertEquals(View.GONE, main.findViewById(R.id.schedules_loading).getVisibility());
        }
    }
}
