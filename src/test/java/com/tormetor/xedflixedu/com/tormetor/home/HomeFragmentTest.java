/*
 * Drives the home feed of MainActivity against a MockWebServer that answers live and completed
 * stream pages from the replies map and records every request in asked. The map is keyed by kind
 * and offset. A missing reply is an empty page, FAIL drops the connection, and HOLD keeps the
 * request open until leftHome is counted down and then drops it. setUp resets HomeFragment's
 * static loading flag through reflection, since its value can outlive a test. Each test builds the
 * activity and waits for the feed, the error view or the not-available view. It then counts row
 * types, scrolls to trigger later pages, refreshes, or clicks rows and checks the intents they
 * start.
 */
package com.tormetor.xedflixedu.com.tormetor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.tormetor.xedflixedu.MainActivity;
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.TestSupport;
import com.tormetor.xedflixedu.com.tormetor.live_stream.LiveStream;
import com.tormetor.xedflixedu.com.tormetor.player.LiveVideoPlayerActivity;
import com.tormetor.xedflixedu.com.tormetor.player.RecordedVideoPlayerActivity;
import com.tormetor.xedflixedu.com.tormetor.user.RegisterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private MockWebServer server;
    /**
     * Marker replies compared with equals, never sent as bodies unless a held request times out.
     */
    private static final String FAIL = "drop the connection";
    private static final String HOLD = "drop the connection once home is left";
    /**
     * Counted down by the test once home has been left, which turns a waiting HOLD request into a
     * dropped connection.
     */
    private final CountDownLatch leftHome = new CountDownLatch(1);
    /**
     * Reflective handle to the static flag, kept so the HOLD test can also read it after setUp has
     * reset it.
     */
    private Field loadingMore;
    /** Replies by "live OFFSET" / "previous OFFSET"; a page with no reply is empty. */
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    /** Every request: "live OFFSET LIMIT", "previous OFFSET LIMIT", or the path of an image. */
    private final List<String> asked = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        // Static in HomeFragment: a page still in flight when an earlier test ended leaves it set.
        loadingMore = HomeFragment.class.getDeclaredField("isLoadingMore");
        loadingMore.setAccessible(true);
        loadingMore.set(null, false);
        server = TestSupport.backend(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                HttpUrl url = request.getRequestUrl();
                String path = url.encodedPath();
                // Any path outside live_streams, such as the cover and thumb image URLs in each
                // page, is logged by path and answered 404.
                if (!path.startsWith("/tormetor/live_streams/")) {
                    asked.add(path);
                    return new MockResponse().setResponseCode(404);
                }
                // Key is kind plus offset: a completed-streams request with offset=10 becomes
                // "previous 10". The limit is added only in the log, giving "previous 10 10".
                String key = (path.contains("/completed/") ? "previous " : "live ") + url.queryParameter("offset");
                asked.add(key + " " + url.queryParameter("limit"));
                String reply = replies.get(key);
                // If leftHome is released within ten seconds, HOLD becomes FAIL; otherwise the
                // HOLD text itself goes out as a body that is not JSON.
                if (HOLD.equals(reply) && leftHome.await(10, TimeUnit.SECONDS)) reply = FAIL;
                return FAIL.equals(reply) ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                        : TestSupport.json(reply != null ? reply : page(0, 0));
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds a success page of count streams with consecutive ids, e.g. page(10, 10) holds ids 10
     * to 19 titled "Title 10" to "Title 19". Each has cover and thumb URLs on this server, so
     * image loads show up in asked.
     */
    private String page(int from, int count) {
        StringBuilder data = new StringBuilder();
        for (int id = from; id < from + count; id++) {
            data.append(data.length() == 0 ? "" : ",").append(String.format("{\"id\":\"%d\",\"name\":\"Title %d\","
                    + "\"resource_name\":\"Channel %d\",\"resource_cover\":\"%s\",\"thumbnail\":\"%s\","
                    + "\"live_dash_url\":\"d\",\"live_url\":\"h\",\"live_rtmp_url\":\"rtmp://l/%d\","
                    + "\"resource_type\":\"channel\",\"resource_id\":\"3\",\"recorded_url\":\"r\"}",
                    id, id, id, server.url("/cover/" + id), server.url("/thumb/" + id), id));
        }
        return "{\"status\":\"success\",\"data\":[" + data + "]}";
    }

    /**
     * Drops image paths, which start with "/", leaving the page requests in order. The lock is
     * needed because iterating a synchronized list is not synchronized by itself.
     */
    private List<String> pagesAsked() {
        List<String> pages = new ArrayList<>();
        synchronized (asked) {
            for (String request : asked) if (!request.startsWith("/")) pages.add(request);
        }
        return pages;
    }

    private MainActivity start() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView feed = main.findViewById(R.id.feed_list_view);
        final View error = main.findViewById(R.id.live_stream_error_message);
        final View none = main.findViewById(R.id.live_streams_not_available);
        // Any of three outcomes ends the wait: a feed adapter, the error message, or the
        // not-available view.
        TestSupport.waitUntil(() -> feed.getAdapter() != null
                || error.getVisibility() == View.VISIBLE || none.getVisibility() == View.VISIBLE);
        return main;
    }

    /**
     * Counts across the whole adapter by view type, not only rows that are bound on screen.
     */
    private static int count(RecyclerView feed, HomePageListItemType type) {
        int count = 0;
        for (int i = 0; i < feed.getAdapter().getItemCount(); i++) {
            if (feed.getAdapter().getItemViewType(i) == type.getType()) count++;
        }
        return count;
    }

    /** Scrolls to the row at the position and returns its view. */
    private static View rowAt(RecyclerView feed, int position) {
        feed.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolling and then idling lays the row out, so its holder exists when it is looked up.
        return feed.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Nudges are placed at random: the first row of the type, wherever it is. */
    private static View row(RecyclerView feed, HomePageListItemType type) {
        int position = 0;
        while (feed.getAdapter().getItemViewType(position) != type.getType()) position++;
        return rowAt(feed, position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsFirstLivePageAndALiveRowOpensTheLivePlayer() throws Exception {
        // Only this test stores a user before the activity starts.
        TestSupport.logIn(RuntimeEnvironment.getApplication(), "Asha", "token");
        replies.put("live 0", page(0, 10));
        MainActivity main = start();
        RecyclerView feed = main.findViewById(R.id.feed_list_view);

        // One request for live offset 0, limit 10; its 10 streams give 13 rows, the streams plus
        // one of each nudge.
        assertEquals(Arrays.asList("live 0 10"), pagesAsked());
        assertEquals(13, feed.getAdapter().getItemCount());
        assertEquals(10, count(feed, HomePageListItemType.LIVE_STREAM));
        assertEquals(1, count(feed, HomePageListItemType.WHATSAPP_SHARE_NUDGE));
        assertEquals(1, count(feed, HomePageListItemType.REGISTER_NUDGE));
        assertEquals(1, count(feed, HomePageListItemType.FB_SHARE_NUDGE));

        View live = row(feed, HomePageListItemType.LIVE_STREAM);
        // Rows sit at random positions, so the stream's id is read back from its title rather than
        // assumed.
        final String id = text(live, R.id.live_stream_name).substring("Title ".length());
        assertEquals("Channel " + id, text(live, R.id.live_stream_resource_name));
        assertEquals(View.VISIBLE, live.findViewById(R.id.live_stream_list_item_status).getVisibility());
        // Both images of the shown stream must be fetched, which shows up as their paths in asked.
        TestSupport.waitUntil(() -> asked.contains("/cover/" + id) && asked.contains("/thumb/" + id));

        live.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LiveVideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        // The started intent carries the stream under live_stream_obj with the id shown in the
        // row.
        assertEquals(id, ((LiveStream) next.getSerializableExtra("live_stream_obj")).id);
    }

    @Test
    public void withNoLiveStreamsPreviousStreamsFillTheFeedAndOpenTheRecordedPlayer() throws Exception {
        // With no live reply, live offset 0 gets an empty page, and the feed must then ask for
        // completed streams at offset 0.
        replies.put("previous 0", page(0, 10));
        MainActivity main = start();
        RecyclerView feed = main.findViewById(R.id.feed_list_view);

        assertEquals(Arrays.asList("live 0 10", "previous 0 10"), pagesAsked());
        assertEquals(13, feed.getAdapter().getItemCount());
        assertEquals(10, count(feed, HomePageListItemType.PREVIOUS_LIVE_STREAM));

        View previous = row(feed, HomePageListItemType.PREVIOUS_LIVE_STREAM);
        String id = text(previous, R.id.live_stream_name).substring("Title ".length());
        assertEquals("Channel " + id, text(previous, R.id.live_stream_resource_name));
        previous.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordedVideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, ((LiveStream) next.getSerializableExtra("previous_live_stream_obj")).id);
    }

    @Test
    public void scrollingToTheEndAppendsNextPagesAndPullToRefreshReloadsTheFirst() throws Exception {
        // Pages of 10, 10 and 5 streams, so the last page is short.
        replies.put("live 0", page(0, 10));
        replies.put("live 10", page(10, 10));
        replies.put("live 20", page(20, 5));
        MainActivity main = start();
        final RecyclerView feed = main.findViewById(R.id.feed_list_view);
        RecyclerView.Adapter adapter = feed.getAdapter();
        List<Integer> firstRows = new ArrayList<>();
        for (int i = 0; i < 13; i++) firstRows.add(adapter.getItemViewType(i));

        // Showing row 12, the last of 13, triggers the next page.
        rowAt(feed, 12);
        // The 13 rows plus 10 streams and 3 more rows make 26; the third page of 5 then brings 34.
        // Each appended page adds its streams plus three rows.
        TestSupport.waitUntil(() -> feed.getAdapter().getItemCount() == 26);
        // Row 25 is the last of 26 and shows id 19; reaching it requests offset 20.
        assertEquals("Title 19", text(rowAt(feed, 25), R.id.live_stream_name));
        TestSupport.waitUntil(() -> feed.getAdapter().getItemCount() == 34);
        // Appending keeps the same adapter, and the first 13 row types stay where they were,
        // nudges included.
        assertSame(adapter, feed.getAdapter());
        for (int i = 0; i < 13; i++) assertEquals(firstRows.get(i), (Integer) adapter.getItemViewType(i));
        // Offsets advance by 10 each time, and the limit stays 10 even for the short last page.
        assertEquals(Arrays.asList("live 0 10", "live 10 10", "live 20 10"), pagesAsked());

        refresh(main);
        // Refresh asks for offset 0 again, and the feed drops back to the 13 rows of one page.
        assertEquals("live 0 10", pagesAsked().get(3));
        assertEquals(13, feed.getAdapter().getItemCount());
    }

    private static void refresh(MainActivity main) throws Exception {
        final SwipeRefreshLayout swipe = main.findViewById(R.id.home_swipe_refresh);
        // SwipeRefreshLayout's private mListener is read and called directly, since no swipe
        // gesture is simulated. setRefreshing(true) comes first so the wait has a state to see
        // cleared.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        TestSupport.waitUntil(() -> !swipe.isRefreshing());
    }

    @Test
    public void withLiveStreamsUsedUpAFailingLaterPageKeepsTheListAndRefreshRebuildsIt() throws Exception {
        // Live pages are all empty, so the feed runs on completed streams, whose second page
        // fails.
        replies.put("previous 0", page(0, 10));
        replies.put("previous 10", FAIL);
        MainActivity main = start();
        RecyclerView feed = main.findViewById(R.id.feed_list_view);
        RecyclerView.Adapter adapter = feed.getAdapter();

        rowAt(feed, 12);
        // The failed page only shows a toast; the adapter and its 13 rows stay, and the full-feed
        // error stays hidden.
        TestSupport.waitUntil(() -> "Error loading data".equals(ShadowToast.getTextOfLatestToast()));
        assertSame(adapter, feed.getAdapter());
        assertEquals(13, adapter.getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.live_stream_error_message).getVisibility());

        refresh(main);
        List<String> pages = pagesAsked();
        // After refresh the last page request is completed offset 0, and the feed is rebuilt to 13
        // rows.
        assertEquals("previous 0 10", pages.get(pages.size() - 1));
        assertEquals(13, feed.getAdapter().getItemCount());
    }

    @Test
    public void failingOrUnparsableFirstPageShowsTheErrorAndNothingShowsNotAvailable() throws Exception {
        // Three fresh activities in turn. A dropped connection and a non-JSON body both show the
        // error string with the loading view gone. With no replies at all, both lists come back
        // empty and the not-available view shows instead.
        String error = RuntimeEnvironment.getApplication().getString(R.string.error_loading_live_streams);
        replies.put("live 0", FAIL);
        MainActivity failed = start();
        assertEquals(error, text(failed.getWindow().getDecorView(), R.id.live_stream_error_message));
        assertEquals(View.GONE, failed.findViewById(R.id.live_streams_loading).getVisibility());

        replies.put("live 0", "<html>not json</html>");
        MainActivity unparsable = start();
        assertEquals(error, text(unparsable.getWindow().getDecorView(), R.id.live_stream_error_message));

        replies.clear();
        MainActivity empty = start();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.live_streams_not_available).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.live_stream_error_message).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.live_streams_loading).getVisibility());
    }

    @Test
    public void aFailingLaterPageShowsTheToastAndKeepsTheList() throws Exception {
        replies.put("live 0", page(0, 10));
        replies.put("live 10", FAIL);
        MainActivity main = start();
        RecyclerView feed = main.findViewById(R.id.feed_list_view);
        RecyclerView.Adapter adapter = feed.getAdapter();

        rowAt(feed, 12);
        TestSupport.waitUntil(() -> "Error loading data".equals(ShadowToast.getTextOfLatestToast()));
        // The second page request is live offset 10, limit 10.
        assertEquals("live 10 10", pagesAsked().get(1));
        assertSame(adapter, feed.getAdapter());
        assertEquals(13, adapter.getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.live_stream_error_message).getVisibility());
    }

    @Test
    public void aLaterPageFailingAfterHomeIsLeftStillLetsTheNextHomeLoadMore() throws Exception {
        replies.put("live 0", page(0, 10));
        // The second page is held open so the tab can be left while it is in flight; releasing
        // leftHome then drops it while home is no longer shown.
        replies.put("live 10", HOLD);
        MainActivity main = start();
        rowAt((RecyclerView) main.findViewById(R.id.feed_list_view), 12);
        TestSupport.waitUntil(() -> pagesAsked().contains("live 10 10"));
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_channel);
        main.getSupportFragmentManager().executePendingTransactions();
        leftHome.countDown();
        // The static flag must fall back to false even though home was gone when the page failed,
        // or no later home could load more.
        TestSupport.waitUntil(() -> !(Boolean) loadingMore.get(null));

        // This time the second page answers, and a new home must request it and append it to reach
        // 26 rows.
        replies.put("live 10", page(10, 10));
        navigation.setSelectedItemId(R.id.navigation_home);
        main.getSupportFragmentManager().executePendingTransactions();
        final RecyclerView feed = main.findViewById(R.id.feed_list_view);
        TestSupport.waitUntil(() -> feed.getAdapter() != null);
        rowAt(feed, 12);
        TestSupport.waitUntil(() -> feed.getAdapter().getItemCount() == 26);
    }

    @Test
    public void nudgesOpenSignUpAndSendTheirShares() throws Exception {
        replies.put("live 0", page(0, 10));
        MainActivity main = start();
        RecyclerView feed = main.findViewById(R.id.feed_list_view);

        // The sign-up nudge starts the register screen.
        row(feed, HomePageListItemType.REGISTER_NUDGE).performClick();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        row(feed, HomePageListItemType.WHATSAPP_SHARE_NUDGE).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        // The message nudge sends plain text to one app's package, and the text carries a store
        // link.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("com.whatsapp", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details"));

        // Robolectric grants no permission by itself; the share dialog needs INTERNET.
        View facebook = row(feed, HomePageListItemType.FB_SHARE_NUDGE);
        // The first tap, before any grant, ends in the "Could not share" toast; after INTERNET is
        // granted, the same tap starts the library's share activity.
        facebook.performClick();
        assertEquals("Could not share", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        facebook.performClick();
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
