/*
 * Drives the live and the recorded player screens under Robolectric against a local mock backend
 * whose replies come from the replies map, keyed by request path. setUp fixes the time zone and
 * locale and fills the map. Each test may then change entries before starting an activity, because
 * the dispatcher reads the map on every request. Activities are started either by tapping a row in
 * the main feed, which gives the intent the app itself builds, or directly with a stream extra.
 * Helpers wait for the tabs to load, open them, and check the request paths the dispatcher logged.
 */
package com.tormetor.xedflixedu.com.tormetor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.tormetor.xedflixedu.MainActivity;
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.TestSupport;
import com.tormetor.xedflixedu.com.tormetor.live_stream.LiveStream;
import com.tormetor.xedflixedu.com.tormetor.live_stream.PreviousLiveStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoPlayersTest.AndroidTabHost.class, VideoPlayersTest.AndroidTabSpec.class})
public class VideoPlayersTest {
    /** Robolectric's TabHost shadows fake the tabs (no indicators, all contents built at once): Android's run. */
    @Implements(TabHost.class)
    public static class AndroidTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class AndroidTabSpec {
    }

    // Request paths the dispatcher routes on; an incoming path is matched with its query string
    // removed.
    private static final String LIVE = "/tormetor/live_streams/get_live_streams";
    private static final String PREVIOUS = "/tormetor/live_streams/completed/get_live_streams";
    private static final String SCHEDULES = "/tormetor/live_streams/schedules";
    // Not a real path but a separate map key for schedule requests filtered by channel, which
    // otherwise share the SCHEDULES path.
    private static final String CHANNEL_SCHEDULES = SCHEDULES + "#channel";
    // A reply value telling the dispatcher to answer with status error instead of wrapping data.
    private static final String ERROR = "error";

    private MockWebServer server;
    // Reply data per key, looked up at each request, so a test can change an entry any time before
    // the app asks for it.
    private final Map<String, String> replies = new HashMap<>();
    // Every request path with its query, in arrival order; guarded by its own lock since the
    // server's threads add to it while assertAsked reads it on the test thread.
    private final List<String> paths = new ArrayList<>();
    // The defaults in force before the test, put back in tearDown.
    private TimeZone zone;
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        locale = Locale.getDefault();
        // Kolkata is UTC+5:30, so a scheduled_at of 12:30:00 is expected on screen as 06:00 PM;
        // the US locale fixes the short month names and AM/PM.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Locale.setDefault(Locale.US);
        replies.put(LIVE, "[" + stream("l1", "Maths live", "5", null, null) + "]");
        replies.put(PREVIOUS, "[" + stream("p1", "Algebra", "5", "recorded_url", "http://media.test/p1.mp4")
                + "," + stream("p2", "Calculus", "5", "recorded_url", "http://media.test/p2.mp4").replace("About Calculus", "") + "]");
        // The channel 5 schedule and the all-channels schedule (channel 6) hold different streams,
        // so each tab's single row shows which request filled it.
        replies.put(CHANNEL_SCHEDULES, "[" + stream("s1", "Geometry", "5", "scheduled_at", "2030-01-15 12:30:00.000") + "]");
        replies.put(SCHEDULES, "[" + stream("s2", "Physics", "6", "scheduled_at", "2030-01-16 12:00:00.000") + "]");
        server = TestSupport.backend(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                synchronized (paths) {
                    paths.add(path);
                }
                // Channel-filtered schedule calls start with ?resource_type and get their own key;
                // any other path drops its query, so
                // /tormetor/live_streams/schedules?scheduled_after=123 looks up SCHEDULES.
                String key = path.startsWith(SCHEDULES + "?resource_type") ? CHANNEL_SCHEDULES : path.replaceAll("\\?.*", "");
                String body = replies.get(key);
                // A path with no reply drops the connection, giving the app a network failure
                // rather than a server answer.
                if (body == null) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                // Any other body is wrapped in the success envelope, while ERROR becomes the error
                // envelope with no data.
                return TestSupport.json(body.equals(ERROR) ? "{\"status\":\"error\"}" : "{\"status\":\"success\",\"data\":" + body + "}");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Restored so the changed zone and locale do not leak into later tests.
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    /** One stream as the API sends it, in channel 5 or 6; extra names recorded_url or scheduled_at. */
    private static String stream(String id, String name, String channel, String extra, String value) {
        // Builds the JSON by plain concatenation with no escaping, so names must not hold quotes;
        // the extra field is left out when extra is null.
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"description\":\"About " + name
                + "\",\"view_count\":\"12 views\",\"resource_name\":\"Channel " + channel
                + "\",\"thumbnail\":\"\",\"live_dash_url\":\"\",\"live_url\":\"\",\"live_rtmp_url\":\"rtmp://media.test/live/"
                + id + "\",\"resource_type\":\"channel\",\"resource_id\":\"" + channel + "\""
                + (extra == null ? "" : ",\"" + extra + "\":\"" + value + "\"") + "}";
    }

    // Stream objects for starting a player directly, carrying the same ids, names and channel 5 as
    // the p1 and l1 replies.
    private static final PreviousLiveStream P1 = new PreviousLiveStream("p1", "Algebra", "About Algebra", "12 views",
            "Channel 5", null, "", "", "", "rtmp://media.test/live/p1", "channel", "5", "http://media.test/p1.mp4");

    private static final LiveStream L1 = new LiveStream("l1", "Maths live", "", "", "Channel 5", null, "", "", "",
            "rtmp://media.test/live/l1", "channel", "5");

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Gives null for a view that is GONE or INVISIBLE, so assertNull checks that a field was
        // hidden rather than shown empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> player, LiveStream stream) {
        // Each player reads its stream from a differently named extra; any class other than the
        // live player gets the recorded key.
        String key = player == LiveVideoPlayerActivity.class ? "live_stream_obj" : "previous_live_stream_obj";
        // setup() runs create, start, postCreate, resume and visible, so the screen is running
        // when returned.
        return Robolectric.buildActivity(player, new Intent(RuntimeEnvironment.getApplication(), player)
                .putExtra(key, stream)).setup();
    }

    /** Waits for the tabs and gives their labels, in order. */
    private static List<String> tabs(Activity activity) throws Exception {
        final TabWidget widget = activity.findViewById(android.R.id.tabs);
        // Tabs are added only once loading ends, so an empty widget means the screen is not ready
        // yet.
        TestSupport.waitUntil(() -> widget.getTabCount() > 0);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < widget.getTabCount(); i++) {
            labels.add(((TextView) widget.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
        }
        return labels;
    }

    /** Taps the tab with this label and gives the list it shows. */
    private static ListView open(Activity activity, String label, int listId) throws Exception {
        TabWidget widget = activity.findViewById(android.R.id.tabs);
        // A label that is not shown gives index -1 and no tab view, failing the test at the click.
        widget.getChildTabViewAt(tabs(activity).indexOf(label)).performClick();
        ListView list = activity.findViewById(listId);
        // Fails if the tap did not bring this list's tab to the front.
        assertTrue(list.isShown());
        return list;
    }

    /** Starts the app's main screen, taps the feed row with this title and gives the intent it sends. */
    private static Intent tapFeedRow(final String title) throws Exception {
        // The main screen loads its feed from the same mock backend, so the rows come from the
        // LIVE and PREVIOUS replies.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView feed = main.findViewById(R.id.feed_list_view);
        // A one-slot array because the lambda may only capture effectively final locals; it keeps
        // the last row whose title matches.
        final View[] row = new View[1];
        TestSupport.waitUntil(() -> {
            for (int i = 0; i < feed.getChildCount(); i++) {
                TextView name = feed.getChildAt(i).findViewById(R.id.live_stream_name);
                if (name != null && name.getText().toString().equals(title)) row[0] = feed.getChildAt(i);
            }
            return row[0] != null;
        });
        row[0].performClick();
        // The row tap starts a player; the intent is taken back rather than launched, so the test
        // builds the activity from it.
        return shadowOf(main).getNextStartedActivity();
    }

    private void assertAsked(String regex) {
        String seen;
        synchronized (paths) {
            // Copied under the lock, then searched outside it; the joined text doubles as the
            // failure message.
            seen = String.join("\n", paths);
        }
        // MULTILINE binds ^ and $ to each logged path, so the regex must match one whole path,
        // query included.
        assertTrue(seen, Pattern.compile("^" + regex + "$", Pattern.MULTILINE).matcher(seen).find());
    }

    // Expects a request for channel 5's previous streams, one for channel 5's schedules after some
    // time, and one for all schedules after some time; scheduled_after is only checked to be
    // digits.
    private void assertTabRequests() {
        String channel = "resource_type=channel&resource_id=5";
        assertAsked(Pattern.quote(PREVIOUS + "?" + channel));
        assertAsked(Pattern.quote(SCHEDULES + "?" + channel + "&scheduled_after=") + "\\d+");
        assertAsked(Pattern.quote(SCHEDULES + "?scheduled_after=") + "\\d+");
    }

    @Test
    public void liveStreamFromTheFeedPlaysWithDetailsAndTabs() throws Exception {
        // Going through the feed checks that the intent the app builds carries a stream the player
        // can show, description from the reply included.
        Intent intent = tapFeedRow("Maths live");
        LiveVideoPlayerActivity activity = Robolectric.buildActivity(LiveVideoPlayerActivity.class, intent).setup().get();
        View page = activity.getWindow().getDecorView();
        assertEquals("Channel 5", text(page, R.id.vp_live_stream_resource_name));
        assertEquals("Maths live", text(page, R.id.vp_live_stream_title));
        assertEquals("About Maths live", text(page, R.id.vp_live_stream_description));
        assertEquals("12 views", text(page, R.id.vp_live_stream_view_count));
        SimpleExoPlayer player = (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.exo_player)).getPlayer();
        // A live stream is played from its RTMP address.
        assertEquals("rtmp://media.test/live/l1", ((ExtractorMediaSource) player.getMediaSource()).getUri().toString());

        assertEquals(Arrays.asList("Previous Live Streams", "Schedule for Channel 5", "All schedule"), tabs(activity));
        // Both previous streams are listed, since neither is the one playing.
        assertEquals(2, open(activity, "Previous Live Streams", R.id.previous_streams_list_view).getCount());
        assertEquals(1, open(activity, "Schedule for Channel 5", R.id.current_channel_schedule_list_view).getCount());
        assertEquals(1, open(activity, "All schedule", R.id.all_channels_schedule_list_view).getCount());
        assertTabRequests();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.live_status).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.exo_progress_bar).getVisibility());
    }

    @Test
    public void recordedStreamFromTheFeedPlaysWithDetailsAndOtherStreams() throws Exception {
        // An empty live list leaves the feed with only the PREVIOUS rows, among them Algebra.
        replies.put(LIVE, "[]");
        Intent intent = tapFeedRow("Algebra");
        RecordedVideoPlayerActivity activity = Robolectric.buildActivity(RecordedVideoPlayerActivity.class, intent).setup().get();
        View page = activity.getWindow().getDecorView();
        assertEquals("Channel 5", text(page, R.id.vp_recorded_resource_name));
        assertEquals("Algebra", text(page, R.id.vp_recorded_title));
        assertEquals("About Algebra", text(page, R.id.vp_recorded_description));
        assertEquals("12 views", text(page, R.id.vp_recorded_view_count));
        SimpleExoPlayer player = (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.recorded_video_player_view)).getPlayer();
        // A recorded stream plays its recorded_url, not the RTMP address the reply also carries.
        assertEquals("http://media.test/p1.mp4", ((ExtractorMediaSource) player.getMediaSource()).getUri().toString());

        assertEquals(Arrays.asList("Previous Live Streams", "Schedule for Channel 5", "All schedule"), tabs(activity));
        ListView previous = open(activity, "Previous Live Streams", R.id.previous_streams_list_view);
        // The stream being played, p1, is left out of its own previous list, leaving only p2.
        assertEquals(1, previous.getCount());
        assertEquals("p2", ((PreviousLiveStream) previous.getItemAtPosition(0)).id);
        assertTabRequests();
    }

    @Test
    public void emptyDetailsAreHiddenNoRtmpAddressGivesToastAndListsLeftOutLeaveTheirTabsOut() throws Exception {
        // With no reply the PREVIOUS request fails by disconnect, and an empty channel schedule
        // list also drops its tab; both leave only All schedule.
        replies.remove(PREVIOUS);
        replies.put(CHANNEL_SCHEDULES, "[]");
        // Empty name, view count and RTMP address but a description: the empty fields are hidden,
        // not shown blank, and no player is made.
        LiveStream live = new LiveStream("l2", "", "Just talk", "", "Channel 5", null, "", "", "", "", "channel", "5");
        LiveVideoPlayerActivity activity = start(LiveVideoPlayerActivity.class, live).get();
        View page = activity.getWindow().getDecorView();
        assertEquals("Live stream could not be played", ShadowToast.getTextOfLatestToast());
        assertNull(((PlayerView) activity.findViewById(R.id.exo_player)).getPlayer());
        assertNull(text(page, R.id.vp_live_stream_title));
        assertNull(text(page, R.id.vp_live_stream_view_count));
        assertEquals("Just talk", text(page, R.id.vp_live_stream_description));
        assertEquals(Arrays.asList("All schedule"), tabs(activity));

        // The only previous stream is the one playing, so its list is empty once that stream is
        // left out; with the channel schedules answering status error, the recorded player also
        // keeps only All schedule.
        replies.put(PREVIOUS, "[" + stream("p3", "Only one", "5", "recorded_url", "http://media.test/p3.mp4") + "]");
        replies.put(CHANNEL_SCHEDULES, ERROR);
        PreviousLiveStream recorded = new PreviousLiveStream("p3", "", "", "", "Channel 5", null, "", "", "", "",
                "channel", "5", "http://media.test/p3.mp4");
        RecordedVideoPlayerActivity other = start(RecordedVideoPlayerActivity.class, recorded).get();
        page = other.getWindow().getDecorView();
        assertNull(text(page, R.id.vp_recorded_title));
        assertNull(text(page, R.id.vp_recorded_description));
        assertNull(text(page, R.id.vp_recorded_view_count));
        assertEquals(Arrays.asList("All schedule"), tabs(other));
    }

    private static void assertScheduleDialog(ListView list, String resource, String title, String startsOn) {
        // Taps the first row and expects the newest dialog to be that row's schedule, showing.
        list.performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        assertEquals(resource, text(root, R.id.schedule_dialog_resource_name));
        assertEquals(title, text(root, R.id.schedule_dialog_title));
        assertEquals("About " + title, text(root, R.id.schedule_dialog_description));
        assertEquals(startsOn, text(root, R.id.schedule_dialog_scheduled_at));
        dialog.dismiss();
    }

    @Test
    public void tabRowsOpenTheRecordedPlayerAndTheScheduleDialog() throws Exception {
        // Both players are checked the same way, each started directly with the streams defined
        // above.
        for (Activity activity : new Activity[] {start(LiveVideoPlayerActivity.class, L1).get(),
                start(RecordedVideoPlayerActivity.class, P1).get()}) {
            ListView previous = open(activity, "Previous Live Streams", R.id.previous_streams_list_view);
            // The last row is p2 in both lists: the live player shows p1 and p2, the recorded one
            // shows p2 only.
            previous.performItemClick(null, previous.getCount() - 1, 0);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(RecordedVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("p2", ((PreviousLiveStream) intent.getSerializableExtra("previous_live_stream_obj")).id);
            // A row reused for a stream with no description shows none.
            ListAdapter rows = previous.getAdapter();
            // The view built for row 0 is passed back as the convertView of the last row, so the
            // adapter must clear a description left from the earlier stream; for the recorded
            // player both positions are p2.
            View row = rows.getView(previous.getCount() - 1, rows.getView(0, null, previous), previous);
            assertEquals("", text(row, R.id.player_previous_live_stream_list_item_description));

            assertScheduleDialog(open(activity, "Schedule for Channel 5", R.id.current_channel_schedule_list_view),
                    "Channel 5", "Geometry", "Starts on Jan 15, 06:00 PM");
            assertScheduleDialog(open(activity, "All schedule", R.id.all_channels_schedule_list_view),
                    "Channel 6", "Physics", "Starts on Jan 16, 05:30 PM");
        }
    }

    private static void assertFullscreen(Activity activity, int playerId, boolean fullscreen) {
        // The newest dialog is taken as the fullscreen one; it must be showing exactly when
        // fullscreen is expected.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(fullscreen, dialog.isShowing());
        // In fullscreen the player view is looked up in the dialog's window, otherwise in the
        // activity's.
        View playerView = (fullscreen ? dialog.getWindow() : activity.getWindow()).findViewById(playerId);
        // Fullscreen means the player has been moved out of player_wrapper; back out of fullscreen
        // it must be that wrapper's child again.
        assertEquals(fullscreen, activity.findViewById(R.id.player_wrapper) != playerView.getParent());
    }

    private static void rotate(ActivityController<?> controller, String orientation) {
        // Changes the device qualifiers, then hands a copy of the resulting configuration to the
        // activity through the controller, as a rotation would.
        RuntimeEnvironment.setQualifiers(orientation);
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
    }

    @Test
    public void landscapeAndTheToggleMoveThePlayerIntoTheFullscreenDialog() throws Exception {
        ActivityController<LiveVideoPlayerActivity> live = start(LiveVideoPlayerActivity.class, L1);
        rotate(live, "+land");
        assertFullscreen(live.get(), R.id.exo_player, true);
        rotate(live, "+port");
        assertFullscreen(live.get(), R.id.exo_player, false);

        ActivityController<RecordedVideoPlayerActivity> recorded = start(RecordedVideoPlayerActivity.class, P1);
        rotate(recorded, "+land");
        assertFullscreen(recorded.get(), R.id.recorded_video_player_view, true);
        rotate(recorded, "+port");
        assertFullscreen(recorded.get(), R.id.recorded_video_player_view, false);

        // The toggle enters and leaves fullscreen in portrait too, swapping its icon between the
        // exit and enter images.
        ImageView toggle = recorded.get().findViewById(R.id.full_screen_toggle);
        toggle.performClick();
        assertFullscreen(recorded.get(), R.id.recorded_video_player_view, true);
        assertEquals(R.drawable.ic_fullscreen_exit_white, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        toggle.performClick();
        assertFullscreen(recorded.get(), R.id.recorded_video_player_view, false);
        assertEquals(R.drawable.ic_fullscreen_white, shadowOf(toggle.getDrawable()).getCreatedFromResId());
    }
}
