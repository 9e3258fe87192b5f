/*
 * Plays a trivia game screen against a mock server that accepts the push WebSocket on /trivia/sub
 * and answers every other request as the answer submit. The socket's server end is kept in push so
 * tests can send QUESTION and QUESTION_RESULT messages, and the close code the app sends is kept
 * in closedWith. refuseSocket makes the socket request fail with 401, and submitFails makes
 * submits drop the connection. Tests start the activity through start or open, push messages, tap
 * options through answer, and check the cards, colours, toasts and requests that follow; tearDown
 * destroys any activity still held in controller.
 */
package com.tormetor.xedflixedu.com.tormetor.trivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.TestSupport;
import com.tormetor.xedflixedu.com.tormetor.http.HttpClient;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class TriviaActivityTest {
    /**
     * Toast text for any tap after a wrong, missed or failed answer.
     */
    private static final String SPECTATOR = "You are a spectator. You cannot answer";
    private MockWebServer server;
    private ActivityController<TriviaActivity> controller;
    /**
     * Server end of the current push socket, set by onOpen on a server thread and cleared by the
     * test before each start.
     */
    private final AtomicReference<WebSocket> push = new AtomicReference<>();
    /**
     * Last close code the app sent; 1001 is the WebSocket going-away code.
     */
    private final AtomicInteger closedWith = new AtomicInteger();
    private volatile boolean submitFails;
    private volatile boolean refuseSocket;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.backend(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The refusal is checked first so it wins over the upgrade.
                if (request.getPath().startsWith("/trivia/sub") && refuseSocket) {
                    return new MockResponse().setResponseCode(401);
                } else if (request.getPath().startsWith("/trivia/sub")) {
                    return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                        @Override
                        public void onOpen(WebSocket webSocket, Response response) {
                            push.set(webSocket);
                        }

                        @Override
                        public void onClosing(WebSocket webSocket, int code, String reason) {
                            closedWith.set(code);
                            // Closing back completes the close handshake the app started.
                            webSocket.close(code, null);
                        }
                    });
                }
                // Every request other than the socket is treated as an answer submit.
                return submitFails ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                        : TestSupport.json("{\"status\":\"success\",\"data\":{}}");
            }
        });
        TestSupport.logIn(RuntimeEnvironment.getApplication(), "Ann", "tok1");
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.shutdown();
    }

    /** Starts the game as the trivia list does. */
    private TriviaActivity start() {
        // The socket id 1_3 and the submit's channel_id 3 checked later come from the trivia id
        // and the Channel's second argument, not from 11.
        Trivia trivia = new Trivia("1", "Maths Quiz", "500 coins", "d", "t", true, false,
                new Channel("11", "3", "1700000000", "rtmp://live.example/1"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TriviaActivity.class)
                .putExtra(TriviaGateway.TRIVIA_OBJECT, trivia);
        // Cleared so open waits for this activity's own socket, not one left from an earlier
        // start.
        push.set(null);
        controller = Robolectric.buildActivity(TriviaActivity.class, intent).setup();
        return controller.get();
    }

    /** Starts the game and waits for the push socket to open. */
    private TriviaActivity open() throws Exception {
        final PlayerView player = start().findViewById(R.id.player);
        // Both the socket and the player are needed before messages can be pushed and playback
        // checked.
        TestSupport.waitUntil(() -> push.get() != null && player.getPlayer() != null);
        return controller.get();
    }

    /** Pushes a message and waits for the card that shows the view of id. */
    private void push(final TriviaActivity game, String type, String data, final int id) throws Exception {
        push.get().send("{\"type\":\"" + type + "\",\"data\":" + data + "}");
        // The card is drawn after the message arrives, so the wait is on the view appearing rather
        // than on send returning.
        TestSupport.waitUntil(() -> game.findViewById(id) != null);
    }

    private void question(TriviaActivity game, String id) throws Exception {
        push(game, "QUESTION", "{\"id\":\"" + id + "\",\"question\":\"What is 7 x 8?\","
                + "\"options\":{\"_1\":\"54\",\"_2\":\"56\"},\"time_to_answer\":\"10\"}", R.id.question);
    }

    private void result(TriviaActivity game, String id) throws Exception {
        // _2 is the right option, so button 1 (56) is correct and button 0 wrong.
        push(game, "QUESTION_RESULT", "{\"question_id\":\"" + id + "\",\"answer\":\"_2\"}",
                R.id.answer_result_message);
    }

    private static Button option(TriviaActivity game, int index) {
        return (Button) ((ViewGroup) game.findViewById(R.id.options_wrapper)).getChildAt(index);
    }

    private static int color(TriviaActivity game, int index) {
        View option = option(game, index);
        // 0 stands for an option with no colour marked.
        return option.getBackground() instanceof ColorDrawable
                ? ((ColorDrawable) option.getBackground()).getColor() : 0;
    }

    private static String text(TriviaActivity game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    /** Taps an option and waits until its submit call has ended. */
    private void answer(TriviaActivity game, int index) throws Exception {
        option(game, index).performClick();
        // A running count of 0 means the submit call has finished on OkHttp's threads; idling the
        // main looper then runs whatever its callback posted to the screen.
        TestSupport.waitUntil(() -> HttpClient.getClient().dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsAQuestionAndClosesOnLeaving() throws Exception {
        TriviaActivity game = open();
        // The first request the server took is the socket upgrade, with the game id and the token
        // in the query.
        HttpUrl socket = server.takeRequest().getRequestUrl();
        assertEquals("/trivia/sub", socket.encodedPath());
        assertEquals("1_3", socket.queryParameter("id"));
        assertEquals("tok1", socket.queryParameter("auth_token"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, game.findViewById(R.id.progress_bar).getVisibility());
        PlayerView player = game.findViewById(R.id.player);
        // The video starts playing without a tap.
        assertTrue(((SimpleExoPlayer) player.getPlayer()).getPlayWhenReady());

        question(game, "1");
        assertEquals("What is 7 x 8?", text(game, R.id.question));
        assertEquals("54", option(game, 0).getText().toString());
        assertEquals("56", option(game, 1).getText().toString());
        assertEquals("10", text(game, R.id.timer));
        // Advancing the main clock 3 seconds takes the countdown from 10 to 7, one step per
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("7", text(game, R.id.timer));

        int green = game.getResources().getColor(R.color.green);
        answer(game, 1);
        // The tapped option turns green straight after the submit, before any result is pushed.
        assertEquals(green, color(game, 1));
        RecordedRequest submit = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(TriviaGateway.SUBMIT_ANSWER, submit.getPath());
        assertEquals("Bearer tok1", submit.getHeader("Authorization"));
        JSONObject body = new JSONObject(submit.getBody().readUtf8());
        assertEquals("1 3 1 _2", body.getString("trivia_id") + " " + body.getString("channel_id") + " "
                + body.getString("question_id") + " " + body.getString("selected_option"));
        // The timestamp is in seconds and only checked to be within a day of now.
        assertTrue(Math.abs(body.getLong("timestamp") - System.currentTimeMillis() / 1000) < 86400);
        option(game, 1).performClick();
        assertEquals("Your answer has already been submitted", ShadowToast.getTextOfLatestToast());
        // Two requests in all, the socket and one submit: the second tap only toasts.
        assertEquals(2, server.getRequestCount());

        result(game, "1");
        assertEquals("Correct answer!", text(game, R.id.answer_result_message));
        assertEquals(green, color(game, 1));

        // Sent to the background and back, it joins the game again with a new player.
        final SimpleExoPlayer first = (SimpleExoPlayer) player.getPlayer();
        // Stopping closes the socket with 1001; closedWith and push are then reset so the rejoin
        // after restart can be told apart.
        controller.pause().stop();
        TestSupport.waitUntil(() -> closedWith.get() == 1001);
        closedWith.set(0);
        push.set(null);
        controller.restart().resume();
        // A new socket and a new player object show the game was joined again rather than kept.
        TestSupport.waitUntil(() -> push.get() != null && player.getPlayer() != first);
        assertTrue(((SimpleExoPlayer) player.getPlayer()).getPlayWhenReady());
        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy the activity a second time.
        controller = null;
        TestSupport.waitUntil(() -> closedWith.get() == 1001);
    }

    @Test
    public void wrongOrMissedAnswerMakesASpectator() throws Exception {
        int green = RuntimeEnvironment.getApplication().getResources().getColor(R.color.green);
        int red = RuntimeEnvironment.getApplication().getResources().getColor(R.color.red);
        TriviaActivity game = open();
        question(game, "1");
        // Button 0 is wrong, so after the result it turns red and the right one, button 1, green.
        answer(game, 0);
        result(game, "1");
        assertEquals("Wrong answer. You can watch the rest.", text(game, R.id.answer_result_message));
        assertEquals(red, color(game, 0));
        assertEquals(green, color(game, 1));
        question(game, "2");
        option(game, 0).performClick();
        assertEquals(SPECTATOR, ShadowToast.getTextOfLatestToast());
        // A spectator's tap gives only the toast; the option stays unmarked.
        assertEquals(0, color(game, 0));

        // The new activity starts without the earlier spectator state, and this time question 1
        // goes unanswered.
        controller.pause().stop().destroy();
        game = open();
        question(game, "1");
        result(game, "1");
        assertEquals("You did not answer. You can watch the rest.", text(game, R.id.answer_result_message));
        // Unanswered: nothing is red, but the right option is still shown green.
        assertEquals(0, color(game, 0));
        assertEquals(green, color(game, 1));
        question(game, "2");
        option(game, 1).performClick();
        assertEquals(SPECTATOR, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failuresAreToldAndAFailedSubmitMakesASpectator() throws Exception {
        refuseSocket = true;
        final TriviaActivity refused = start();
        // With the socket refused, the app shows an error toast and hides the progress bar.
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("There was an error connecting server.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, refused.findViewById(R.id.progress_bar).getVisibility());
        controller.pause().stop().destroy();

        refuseSocket = false;
        submitFails = true;
        TriviaActivity game = open();
        question(game, "1");
        // The submit drops its connection: the app toasts the failure, and from then on the player
        // is a spectator.
        answer(game, 1);
        assertEquals("There was an issue submitting the answer", ShadowToast.getTextOfLatestToast());
        question(game, "2");
        option(game, 1).performClick();
        assertEquals(SPECTATOR, ShadowToast.getTextOfLatestToast());
    }
}
