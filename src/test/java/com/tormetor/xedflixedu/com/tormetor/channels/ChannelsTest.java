/*
 * Exercises the channels tab and the channel player against a MockWebServer that holds each reply
 * until the test releases it. Two latches gate the home-page reply and the channel-items reply.
 * With them a test can look at the loading state first, or act while items are still in flight,
 * and counters record how many of each request arrived. setUp points the app at the server and
 * stores a logged-in user before any activity is built. tearDown releases both latches so no
 * dispatcher thread is still blocked at shutdown. Helpers open the tab, click the first card of a
 * row, and build the player activity from the intent that click started.
 */
package com.tormetor.xedflixedu.com.tormetor.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.tormetor.xedflixedu.MainActivity;
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.TestSupport;
import com.tormetor.xedflixedu.com.tormetor.user.UserFragment;
import com.tormetor.xedflixedu.com.tormetor.utils.TimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    /**
     * Home-page reply with one hero item (channel 3), one trending channel (4) and one recommended
     * channel (5), so each of the three rows gets exactly one card whose click should carry that
     * id.
     */
    private static final String HOME = "{\"status\":\"success\",\"data\":{\"hero_items\":[{\"type\":\"channel\","
            + "\"title\":\"Maths\",\"cover\":\"\",\"hero_image\":\"\",\"data\":{\"channel_id\":\"3\"}}],"
            + "\"trending_channels\":[" + channel("4", "Physics") + "],"
            + "\"recommended_channels\":[" + channel("5", "Code") + "]}}";
    /**
     * Items reply for channel 4 with two items, 41 then 42; the player tests rely on this order
     * when they check titles and the loop back to the first.
     */
    private static final String ITEMS = "{\"status\":\"success\",\"data\":{\"channel\":{\"id\":\"4\","
            + "\"channel_items\":[" + item("41", "Pendulums") + "," + item("42", "Floating") + "]}}}";

    private MockWebServer server;
    /**
     * Counted down by a test to let the pending home-page reply go out; until then the dispatcher
     * thread waits, for at most ten seconds.
     */
    private final CountDownLatch homeReply = new CountDownLatch(1);
    /**
     * Same as homeReply, but for the channel-items reply.
     */
    private final CountDownLatch itemsReply = new CountDownLatch(1);
    /**
     * Body of the next home-page reply, volatile because the dispatcher reads it on a server
     * thread; null makes the server drop the connection instead of replying.
     */
    private volatile String home = HOME;
    /**
     * Incremented on the server thread and read on the test thread, so an atomic counter is used.
     */
    private final AtomicInteger homeRequests = new AtomicInteger();
    private final AtomicInteger itemRequests = new AtomicInteger();
    /**
     * URL of the items request, stored so the player test can check its path and query parameters.
     */
    private volatile HttpUrl itemsUrl;

    /**
     * Builds one channel object with the given id and title and empty image fields.
     */
    private static String channel(String id, String title) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"cover\":\"\",\"hero_image\":\"\"}";
    }

    /**
     * Builds one video item with length and end_time 300 and three versions. For id 41 the version
     * ids are 41360, 41720 and 411080, with files 360.mp4, 720.mp4 and 1080.mp4, and resource_id
     * is r41, which the player test finds again in the expected media URL.
     */
    private static String item(String id, String title) {
        String versions = "";
        for (String v : new String[] {"360", "720", "1080"}) {
            // The isEmpty check puts a comma before every version except the first.
            versions += (versions.isEmpty() ? "" : ",") + "{\"id\":\"" + id + v + "\",\"version\":\"" + v
                    + ".mp4\",\"width\":1,\"height\":1}";
        }
        return "{\"id\":\"" + id + "\",\"length\":300,\"resource_id\":\"r" + id + "\",\"start_time\":0,"
                + "\"end_time\":300,\"timeline_start_time\":0,\"timeline_end_time\":300,\"title\":\""
                + title + "\",\"type\":\"video\",\"versions\":[" + versions + "]}";
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.backend(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Routing is by path only: the home page first, then any other /channels/ path
                // counts as an items request, and everything else gets an empty success list.
                String path = request.getRequestUrl().encodedPath();
                if (path.equals("/channels/home_page_data")) {
                    homeRequests.incrementAndGet();
                    // Blocks this server thread until the test counts the latch down; if that
                    // never happens the reply still goes out after ten seconds.
                    homeReply.await(10, TimeUnit.SECONDS);
                    // Read once into a local, so the null check and the body come from the same
                    // value even if a test changes home meanwhile.
                    String body = home;
                    return body == null ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                            : TestSupport.json(body);
                }
                if (path.startsWith("/channels/")) {
                    itemRequests.incrementAndGet();
                    itemsReply.await(10, TimeUnit.SECONDS);
                    // Stored after the wait, so it is set only once the items reply is about to be
                    // sent.
                    itemsUrl = request.getRequestUrl();
                    return TestSupport.json(ITEMS);
                }
                return TestSupport.json("{\"status\":\"success\",\"data\":[]}");
            }
        });
        // The stored user must exist before any activity is built in the tests.
        TestSupport.logIn(RuntimeEnvironment.getApplication(), "Asha", "token");
    }

    @After
    public void tearDown() throws Exception {
        // Releases any dispatch still waiting on a latch, so server shutdown does not sit behind a
        // blocked thread.
        homeReply.countDown();
        itemsReply.countDown();
        server.shutdown();
    }

    private MainActivity openChannelsTab() {
        // Selecting the channels item and then idling the main looper runs the fragment switch, so
        // the tab is on screen when this returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_channel);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static View holder(MainActivity main, int row) throws Exception {
        final RecyclerView list = main.findViewById(row);
        // A row fills only after the home reply has been handled on the main thread, so this waits
        // until position 0 is bound.
        TestSupport.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /** Opens the player from the trending row; its items arrive once itemsReply is counted down. */
    private ActivityController<ChannelVideoPlayer> startPlayer() throws Exception {
        // The home reply must go out first, or the trending row never gets a card to click.
        homeReply.countDown();
        MainActivity main = openChannelsTab();
        holder(main, R.id.channels_trending).performClick();
        // Builds the player from the intent the card click started, so it gets exactly the channel
        // extra the app passed.
        return Robolectric.buildActivity(ChannelVideoPlayer.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private ActivityController<ChannelVideoPlayer> openPlayer() throws Exception {
        // Items are released before the player starts, so their reply is sent as soon as it is
        // requested; the wait below ends once the title view has text.
        itemsReply.countDown();
        ActivityController<ChannelVideoPlayer> player = startPlayer();
        final TextView title = player.get().findViewById(R.id.current_title);
        TestSupport.waitUntil(() -> title.getText().length() > 0);
        return player;
    }

    private static SimpleExoPlayer exoPlayer(ChannelVideoPlayer activity) {
        // The PlayerView's player, cast to SimpleExoPlayer so tests can read its media source and
        // drive playback.
        return (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.channel_video_player_view)).getPlayer();
    }

    private static String title(ChannelVideoPlayer activity) {
        return ((TextView) activity.findViewById(R.id.current_title)).getText().toString();
    }

    @Test
    public void oneRequestFillsTheThreeRowsAndAnyChannelOpensThePlayer() throws Exception {
        MainActivity main = openChannelsTab();
        final View progress = main.findViewById(R.id.progressBar);
        final View rows = main.findViewById(R.id.scrollView);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, rows.getVisibility());
        homeReply.countDown();
        TestSupport.waitUntil(() -> rows.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, progress.getVisibility());
        // Exactly one request, even though three rows were filled.
        assertEquals(1, homeRequests.get());

        int[] lists = {R.id.channels_carousel, R.id.channels_trending, R.id.channels_recommended};
        String[] ids = {"3", "4", "5"};
        // Clicking the first card of the carousel, trending and recommended rows in turn must
        // start the player with channel 3, 4 and 5 respectively.
        for (int i = 0; i < lists.length; i++) {
            holder(main, lists[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(ChannelVideoPlayer.class.getName(), next.getComponent().getClassName());
            assertEquals(ids[i], ((Channel) next.getSerializableExtra(ChannelsGateway.CHANNEL_OBJECT)).getId());
        }
    }

    @Test
    public void leavingTheTabBeforeItsRowsAreSetUpDropsThem() throws Exception {
        MainActivity main = openChannelsTab();
        homeReply.countDown();
        // Waits up to five seconds (500 checks, 10 ms apart) for the reply to queue work on the
        // main looper, then switches tab before that work runs.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_user);
        main.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        // After the switch and the queued reply have both run, the user tab must be the fragment
        // left in main_content.
        assertEquals(UserFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.main_content).getClass());
    }

    @Test
    public void failedOrUnparsableReplyShowsTheErrorView() throws Exception {
        homeReply.countDown();
        // Null makes the dispatcher drop the connection; the second reply is well-formed JSON
        // without the trending and recommended lists. Both must end on the error view, with
        // progress and rows hidden.
        for (String reply : new String[] {null, "{\"status\":\"success\",\"data\":{\"hero_items\":[]}}"}) {
            home = reply;
            MainActivity main = openChannelsTab();
            final View error = main.findViewById(R.id.errorView);
            TestSupport.waitUntil(() -> error.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
            assertEquals(View.GONE, main.findViewById(R.id.scrollView).getVisibility());
        }
    }

    @Test
    public void playerLoadsTheItemsAndLoopsThemShowingTheTitleNowPlaying() throws Exception {
        ChannelVideoPlayer activity = openPlayer().get();
        // The items request goes to channel 4, the trending card, with is_safari 0, the device
        // timezone offset in minutes, and a from time within a minute of now.
        assertEquals("/channels/4/public", itemsUrl.encodedPath());
        assertEquals("0", itemsUrl.queryParameter("is_safari"));
        assertEquals(String.valueOf(TimeUtils.getTimezoneOffsetInMinutes()), itemsUrl.queryParameter("offset"));
        // The 60-second margin covers the time between the request and this check.
        assertTrue(Math.abs(TimeUtils.getCurrentUnixTimeUTC() - Long.parseLong(itemsUrl.queryParameter("from"))) < 60);

        SimpleExoPlayer player = exoPlayer(activity);
        ConcatenatingMediaSource source = (ConcatenatingMediaSource) player.getMediaSource();
        // Two items give two sources, each using its 720 version, addressed through the item's
        // resource_id (r41, r42).
        assertEquals(2, source.getSize());
        assertEquals("https://media.example/r41-versions/720.mp4",
                ((ExtractorMediaSource) source.getMediaSource(0)).getUri().toString());
        assertEquals("https://media.example/r42-versions/720.mp4",
                ((ExtractorMediaSource) source.getMediaSource(1)).getUri().toString());
        // Repeat-all makes the list loop, which the title check after the second item relies on.
        assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode());

        assertEquals("Pendulums", title(activity));
        // Playing to the end of a window moves to the next item; after item 42 playback wraps back
        // to 41, and the title follows each time.
        player.playToEndOfWindow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Floating", title(activity));
        player.playToEndOfWindow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pendulums", title(activity));
    }

    @Test
    public void pausedAndResumedItComesBackOnTheSameItemWithNoNewRequest() throws Exception {
        ActivityController<ChannelVideoPlayer> controller = openPlayer();
        ChannelVideoPlayer activity = controller.get();
        // Moves to the second item first, so a resume that restarted the list would show up in
        // both the index and the title.
        exoPlayer(activity).playToEndOfWindow();
        shadowOf(Looper.getMainLooper()).idle();

        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, exoPlayer(activity).getCurrentWindowIndex());
        assertEquals("Floating", title(activity));
        assertTrue(exoPlayer(activity).getPlayWhenReady());
        // Still one items request: pausing and resuming must reuse what was loaded.
        assertEquals(1, itemRequests.get());
    }

    @Test
    public void fullscreenToggleMovesThePlayerIntoTheDialogAndBack() throws Exception {
        // Tapped while the items are still on their way, then paused and resumed in fullscreen.
        ActivityController<ChannelVideoPlayer> controller = startPlayer();
        final ChannelVideoPlayer activity = controller.get();
        View toggle = activity.findViewById(R.id.full_screen_toggle);
        PlayerView playerView = activity.findViewById(R.id.channel_video_player_view);
        View wrapper = activity.findViewById(R.id.player_wrapper);

        // The first tap comes before any items have arrived: the player view leaves its wrapper
        // for a showing dialog, and the activity asks for landscape.
        toggle.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotSame(wrapper, playerView.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Items are released only now, to check that they still reach the player while it sits in
        // the dialog.
        itemsReply.countDown();
        TestSupport.waitUntil(() -> "Pendulums".equals(title(activity)));
        // Pausing and resuming in fullscreen must leave the player set to play and still on the
        // first item.
        controller.pause().resume();
        assertTrue(((SimpleExoPlayer) playerView.getPlayer()).getPlayWhenReady());
        assertEquals("Pendulums", title(activity));

        // The second tap closes the dialog, puts the player view back into the same wrapper and
        // returns to portrait.
        toggle.performClick();
        assertFalse(dialog.isShowing());
        assertSame(wrapper, playerView.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
