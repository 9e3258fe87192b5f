/*
 * Drives the trivia list screens against a local MockWebServer whose list reply is chosen by the
 * mutable reply field, so one test can move the app through a full list, an empty list, an error
 * status and a dropped connection. Each test picks a reply, opens the quiz tab or
 * TriviaListActivity, then waits for the asynchronous load before reading views. The helpers work
 * together in this order: refresh sets the spinner and fires the app's refresh listener; showsOnly
 * waits for the new state and for the spinner to clear; shown waits for both rows and lays them
 * out so that rows can be read and tapped.
 */
package com.tormetor.xedflixedu.com.tormetor.trivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tormetor.xedflixedu.MainActivity;
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.TestSupport;
import com.tormetor.xedflixedu.com.tormetor.user.LoginActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class TriviaListTest {
    /**
     * A success reply with an empty trivia_list; LIST is built from it by replacing the "[]", so
     * the two replies differ only in the array.
     */
    private static final String EMPTY = "{\"status\":\"success\",\"data\":{\"trivia_list\":[]}}";
    /**
     * Row 1 has is_live "1" and row 2 has "0"; the tests expect the live row at child 0 and the
     * other at child 1.
     */
    private static final String LIST = EMPTY.replace("[]", "[" + trivia("1", "Maths Quiz", "1") + ","
            + trivia("2", "Science Sprint", "0") + "]");
    /**
     * An answered request with status "error", which differs from the null reply that drops the
     * socket; both are expected to show the error view.
     */
    private static final String ERROR = "{\"status\":\"error\",\"message\":\"down\"}";
    private MockWebServer server;
    /** The list endpoint's reply; null drops the connection. */
    private volatile String reply = LIST;

    /**
     * Only id, name and is_live vary; every other field is fixed, so every row shows the reward
     * text "500 coins".
     */
    private static String trivia(String id, String name, String live) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"reward\":\"500 coins\",\"details\":\"d\","
                + "\"terms_and_conditions\":\"t\",\"is_live\":\"" + live + "\",\"has_completed\":\"0\","
                + "\"current_channel\":{\"id\":\"11\",\"channel_id\":\"3\",\"starts_at\":\"1700000000\"}}";
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.backend(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any other path gets an error reply, so reply steers only the trivia list
                // request.
                if (!request.getPath().equals(TriviaGateway.GET_TRIVIA_LIST)) {
                    return TestSupport.json("{\"status\":\"error\",\"message\":\"none\"}");
                }
                // The dispatcher runs on the server's thread while the test thread changes reply,
                // so the field is read once to make the null check and the body use the same
                // value.
                String body = reply;
                return body == null ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                        : TestSupport.json(body);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private MainActivity quiz() {
        // Selecting the quiz tab queues work on the main looper, and idling that looper runs it so
        // the trivia screen is in place before the test looks at it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_quiz);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    /** Waits for the two rows and lays the list out. */
    private static RecyclerView shown(final RecyclerView list) throws Exception {
        // The list loads off the main thread, so this waits for the adapter to hold both rows; the
        // fixed 480 by 800 measure and layout then make RecyclerView create its child views,
        // without which getChildAt returns null.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Pulls to refresh: what the swipe gesture ends in. */
    private static void refresh(View wrapper) throws Exception {
        // setRefreshing(true) does not call the refresh listener, so the listener is read from
        // SwipeRefreshLayout's private field and called directly. Setting refreshing first lets
        // showsOnly wait until the app clears the spinner after the new load.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout) wrapper).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(wrapper)).onRefresh();
    }

    /** Waits until the view of id shows and no refresh spins, then checks the other state and the spinner. */
    private static void showsOnly(final View screen, final int id, int other) throws Exception {
        final SwipeRefreshLayout swipe = screen.findViewById(R.id.trivia_list_wrapper);
        // Waiting also for !isRefreshing keeps a view left visible by the previous state from
        // passing the check before the new load is done.
        TestSupport.waitUntil(() -> screen.findViewById(id).getVisibility() == View.VISIBLE && !swipe.isRefreshing());
        assertEquals(View.GONE, screen.findViewById(other).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void loggedOutQuizPromptsLogin() {
        // No logIn call comes first, so the quiz tab shows the logged-out view instead of the list
        // wrapper, and its button starts LoginActivity.
        MainActivity main = quiz();
        assertEquals("Trivia", main.getSupportActionBar().getTitle());
        assertEquals(View.GONE, main.findViewById(R.id.trivia_list_wrapper).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_not_logged_in_view).getVisibility());
        main.findViewById(R.id.user_goto_login_button).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quizListsTriviaAndOpensTheLiveOne() throws Exception {
        TestSupport.logIn(RuntimeEnvironment.getApplication(), "Ann", "tok");
        MainActivity main = quiz();
        RecyclerView list = shown((RecyclerView) main.findViewById(R.id.trivia_list));
        View live = list.getChildAt(0);
        View finished = list.getChildAt(1);
        assertEquals("Maths Quiz", text(live, R.id.title));
        assertEquals("Reward: 500 coins", text(live, R.id.reward));
        assertEquals("Nov 14, 10:13 PM", text(live, R.id.starts_at));
        // An is_live of "1" shows join_wrapper and an is_live of "0" hides it.
        assertEquals(View.VISIBLE, live.findViewById(R.id.join_wrapper).getVisibility());
        assertEquals("Science Sprint", text(finished, R.id.title));
        assertEquals(View.GONE, finished.findViewById(R.id.join_wrapper).getVisibility());
        // Binding the live row's holder to position 1 checks that binding sets join_wrapper back
        // to GONE on a reused view; binding it to 0 again restores the row for the taps below.
        RecyclerView.ViewHolder reused = list.getChildViewHolder(live);
        list.getAdapter().bindViewHolder(reused, 1);
        assertEquals(View.GONE, reused.itemView.findViewById(R.id.join_wrapper).getVisibility());
        list.getAdapter().bindViewHolder(reused, 0);

        // A tap on the non-live row starts nothing; only the live row starts TriviaActivity,
        // carrying its Trivia as a serializable extra under TRIVIA_OBJECT.
        finished.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        live.performClick();
        Intent game = shadowOf(main).getNextStartedActivity();
        assertEquals(TriviaActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("1", ((Trivia) game.getSerializableExtra(TriviaGateway.TRIVIA_OBJECT)).getId());
    }

    @Test
    public void quizShowsEmptyAndFailedLoads() throws Exception {
        TestSupport.logIn(RuntimeEnvironment.getApplication(), "Ann", "tok");
        // Each reply change is followed by a pull to refresh, walking through empty, error status,
        // full list and dropped connection; the full list must clear the error view, and a network
        // failure must show the same error view as an error status.
        reply = EMPTY;
        MainActivity main = quiz();
        View screen = main.findViewById(R.id.main_content);
        showsOnly(screen, R.id.list_unavailability, R.id.error_view);
        reply = ERROR;
        refresh(screen.findViewById(R.id.trivia_list_wrapper));
        showsOnly(screen, R.id.error_view, R.id.list_unavailability);
        reply = LIST;
        refresh(screen.findViewById(R.id.trivia_list_wrapper));
        shown((RecyclerView) main.findViewById(R.id.trivia_list));
        assertEquals(View.GONE, screen.findViewById(R.id.error_view).getVisibility());
        reply = null;
        refresh(screen.findViewById(R.id.trivia_list_wrapper));
        showsOnly(screen, R.id.error_view, R.id.list_unavailability);
    }

    @Test
    public void listActivityLoadsRefreshesAndOnlyLogsTaps() throws Exception {
        // Unlike the quiz tab, this activity is built with no logIn and still loads the list, and
        // a tap on a row starts no activity.
        TriviaListActivity activity = Robolectric.buildActivity(TriviaListActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        RecyclerView list = shown((RecyclerView) activity.findViewById(R.id.trivia_list));
        assertEquals("Maths Quiz", text(list.getChildAt(0), R.id.title));
        list.getChildAt(0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        reply = EMPTY;
        refresh(activity.findViewById(R.id.trivia_list_wrapper));
        showsOnly(screen, R.id.list_unavailability, R.id.error_view);
        // A row still shown from the earlier list is tapped.
        list.getChildAt(0).performClick();
        // An error status follows the dropped connection while the error view is already shown, so
        // showsOnly passes only after the spinner from this refresh clears.
        reply = null;
        refresh(activity.findViewById(R.id.trivia_list_wrapper));
        showsOnly(screen, R.id.error_view, R.id.list_unavailability);
        reply = ERROR;
        refresh(activity.findViewById(R.id.trivia_list_wrapper));
        showsOnly(screen, R.id.error_view, R.id.list_unavailability);
    }
}
