/*
 * Runs a live trivia round over a WebSocket while a video stream plays. onCreate reads the Trivia
 * extra and the user token, wipes stored trivia data and opens the socket. The socket's onOpen
 * marks the user eligible and builds the player. QUESTION messages rebuild the holder with the
 * player, option buttons and a countdown; a tap records the pick and posts it through
 * TriviaGateway. QUESTION_RESULT messages colour the correct and chosen options and decide whether
 * the user may keep answering. The shared fields eligibleToAnswer, questions, answers and
 * answersSubmitted link these steps. Socket callbacks arrive off the main thread, so view changes
 * go through runOnUiThread; onStop closes the socket and onRestart reopens it.
 */
package com.tormetor.xedflixedu.com.tormetor.trivia;

import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;
import com.tormetor.apm.Apm;
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.com.tormetor.http.HttpClient;
import com.tormetor.xedflixedu.com.tormetor.http.utils.Params;
import com.tormetor.xedflixedu.com.tormetor.user.UserDataPreferences;
import com.tormetor.xedflixedu.com.tormetor.utils.TimeUtils;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import mehdi.sakout.fancybuttons.FancyButton;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TriviaActivity extends AppCompatActivity {

    private static final String TAG = "TriviaActivity";

    /**
     * Gate for option taps. It is set true on socket open, after any submit response and after a
     * correct result. It is set false after a missed or wrong answer, a failed submit or a payload
     * build error.
     */
    AtomicBoolean eligibleToAnswer;

    /**
     * Question payloads keyed by their "id". showQuestion stores them so that showQuestionResult
     * can look up the options of the question a result refers to.
     */
    HashMap<String, JSONObject> questions;

    /**
     * The user's pick for each question id, stored as the option key and the option text. It is
     * written on tap, before the submit request is sent.
     */
    HashMap<String, Pair<String, String>> answers;

    /**
     * Ids of questions whose answer has already been sent. It is backed by a ConcurrentHashMap so
     * it can be read from any thread.
     */
    Set<String> answersSubmitted;

    Trivia trivia;

    PlayerView playerView;

    SimpleExoPlayer player;

    LinearLayout triviaViewHolder;

    ProgressBar progressBar;

    /**
     * All three inflaters come from the same system service and are used for question, answer and
     * button layouts.
     */
    LayoutInflater questionLayoutInflater, answerLayoutInflater, buttonLayoutInflater;

    ScheduledExecutorService scheduledExecutorService;

    ScheduledFuture scheduledFuture;

    /**
     * Scripted steps ("question", "answer" or "wait"), taken one at a time by executeTasks.
     */
    Queue<String> tasks;

    UserDataPreferences userDataPreferences;

    TriviaDataPreferences triviaDataPreferences;

    /**
     * Auth token from user preferences, with an empty default. It is used both in the socket URL
     * and in answer submission.
     */
    String token;

    TriviaWebSocketListener triviaWebSocketListener;

    /**
     * Handle for the current socket. Each setupWebSocket call replaces it, and onStop closes it.
     */
    WebSocket webSocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trivia);

        // Go full screen and keep the screen on during the entire activity
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The extra must hold a Trivia, since its id and channel id are read for the socket URL
        // and for every submission.
        trivia = (Trivia) getIntent().getSerializableExtra("trivia_obj");
        eligibleToAnswer = new AtomicBoolean(false);
        questions = new HashMap<>();
        answers   = new HashMap<>();
        // newSetFromMap over a ConcurrentHashMap gives a set whose add and contains are
        // thread-safe.
        answersSubmitted = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        triviaViewHolder = findViewById(R.id.trivia_holder);
        playerView = findViewById(R.id.player);
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // Five question/answer pairs in order, consumed one per tick by executeTasks.
        tasks = new ArrayDeque<>(Arrays.asList("question", "answer", "question", "answer", "question", "answer", "question", "answer", "question", "answer"));

        questionLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        answerLayoutInflater   = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        buttonLayoutInflater   = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        progressBar = findViewById(R.id.progress_bar);
        userDataPreferences = new UserDataPreferences(getApplicationContext());
        token = userDataPreferences.getString("token", "");
        triviaDataPreferences = new TriviaDataPreferences(getApplicationContext());
        // Stored trivia data is cleared on entry, and again in onStop.
        triviaDataPreferences.wipe();

        // The socket connects asynchronously; the player is only created once onOpen fires.
        setupWebSocket();
    }

    /**
     * Replays the queued steps on the single scheduler thread, first after 5 s and then every 15
     * s. Each step builds a fixed payload in the same shape the socket delivers and passes it to
     * showQuestion or showQuestionResult, which post to the UI thread. With ten entries, the last
     * one is taken at 5 + 9 × 15 = 140 s.
     */
    private void executeTasks() {
        // Schedule the first task after a bit of initial delay which includes the loading time
        scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The size check at the end of each run cancels the schedule once the last entry
                // is taken. That check keeps this poll from returning null into the switch.
                String task = tasks.poll();
                Log.d(TAG, "Task received: " + task);

                switch (task) {
                    case "question":
                        try {
                            JSONObject questionData = new JSONObject();
                            questionData.put("id", "1");
                            // The size is read after the poll, so starting from ten entries the
                            // five questions read 9, 7, 5, 3 and 1.
                            questionData.put("question", "Who is the hero " + tasks.size() + "?");
                            JSONObject options = new JSONObject();
                            options.put("_1", "A");
                            options.put("_2", "B");
                            options.put("_3", "C");
                            options.put("_4", "D");
                            questionData.put("options", options);
                            // Kept as a string because showQuestion parses it with Long.parseLong.
                            questionData.put("time_to_answer", "10");
                            showQuestion(questionData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.d(TAG, "Completed q");
                        break;

                    case "answer":
                        try {
                            JSONObject answerData = new JSONObject();
                            // Every scripted result refers to question id "1" with "_1" as
                            // correct, matching the id each scripted question stores.
                            answerData.put("question_id", "1");
                            answerData.put("answer", "_1");
                            showQuestionResult(answerData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.d(TAG, "Completed a");
                        break;

                    // Drops any question or result screen and leaves only the player.
                    case "wait":
                        clearView();
                        break;
                }

                // After the tenth entry the queue is empty, so the schedule is cancelled from
                // inside its own run.
                if (tasks.size() == 0) {
                    terminateTasks();
                }
                
            }
        }, 5, 15, TimeUnit.SECONDS);
    }

    private void terminateTasks() {
        Log.d(TAG, "Terminating");
        // cancel(true) stops future runs and may interrupt the run in progress, which here is the
        // one calling it.
        scheduledFuture.cancel(true);
    }

    /**
     * Can be called from socket threads because the visibility change is posted to the UI thread.
     */
    private void showHideProgress(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Builds the question screen on the UI thread. It stores the payload, moves the shared
     * playerView into the question layout's wrapper and adds one button per option key. It then
     * starts a countdown whose end returns to the bare player through clearView. Any JSON or
     * number error is caught and printed, and the holder may then be left with its first child
     * already removed.
     */
    private void showQuestion(final JSONObject questionData) {
        Log.d(TAG, "Showing question");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the first child is removed; clearView leaves the player as the holder's
                    // only child.
                    if (triviaViewHolder.getChildCount() > 0) {
                        triviaViewHolder.removeViews(0, 1);
                    }

                    // A view may have only one parent and addView throws if it already has one, so
                    // the player is detached first.
                    if (playerView.getParent() != null) {
                        ((ViewGroup) playerView.getParent()).removeView(playerView);
                    }

                    final String id = questionData.getString("id");
                    // The payload is stored before the other keys are read, so it is recorded even
                    // if a later key is missing.
                    questions.put(id, questionData);
                    final String question = questionData.getString("question");
                    final String timeToAnswer = questionData.getString("time_to_answer");
                    final JSONObject options = questionData.getJSONObject("options");

                    LinearLayout questionLinearLayout = (LinearLayout) questionLayoutInflater.inflate(R.layout.trivia_question, triviaViewHolder, false);
                    FrameLayout playerWrapper = questionLinearLayout.findViewById(R.id.player_wrapper);
                    final TextView timer = playerWrapper.findViewById(R.id.timer);
                    // Index 0 makes the player the first child of the FrameLayout, so the timer
                    // text is drawn over the video.
                    playerWrapper.addView(playerView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // Set the question
                    TextView questionTextView = questionLinearLayout.findViewById(R.id.question);
                    questionTextView.setText(question);

                    // Add option buttons
                    LinearLayout optionsLayout = questionLinearLayout.findViewById(R.id.options_wrapper);

                    // An options object with no keys makes names() return null. That throws into
                    // the catch, and no screen is added.
                    JSONArray names = options.names();
                    for (int i = 0; i < names.length(); ++i) {
                        final FancyButton button = (FancyButton) buttonLayoutInflater.inflate(R.layout.trivia_option_button, optionsLayout, false);
                        final String optionId = names.getString(i);
                        final String optionValue = options.getString(optionId);
                        button.setText(optionValue);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.d(TAG, "CLICKED OPTION: " + button.getText());
                                // An eligible user who has not yet sent an answer for this id gets
                                // the pick highlighted, recorded and sent. Otherwise a toast
                                // explains why; when both conditions fail, only the spectator
                                // toast shows.
                                if (eligibleToAnswer.get() && (!answersSubmitted.contains(id))) {
                                    button.setBackgroundColor(getResources().getColor(R.color.green));
                                    // The pick is recorded before sending, so the result screen
                                    // counts it even if the request later fails.
                                    answers.put(id, new Pair<>(optionId, optionValue));
                                    try {
                                        submitAnswer(id, optionId);
                                    } catch (JSONException e) {
                                        Toast.makeText(getApplicationContext(), "Error submitting answer", Toast.LENGTH_LONG).show();
                                        Log.wtf(TAG, e.getMessage());
                                        // A payload build failure turns the user into a spectator
                                        // for later questions.
                                        eligibleToAnswer.set(false);
                                    }
                                } else if (!eligibleToAnswer.get()) {
                                    Toast.makeText(getApplicationContext(), "You are a spectator. You cannot answer", Toast.LENGTH_LONG).show();
                                } else if (answersSubmitted.contains(id)) {
                                    Toast.makeText(getApplicationContext(), "Your answer has already been submitted", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        optionsLayout.addView(button);
                    }

                    triviaViewHolder.addView(questionLinearLayout);

                    // Start timer
                    new CountDownTimer(Long.parseLong(timeToAnswer) * 1000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            String text = String.valueOf(millisUntilFinished / 1000);
                            timer.setText(text);
                        }

                        public void onFinish() {
                            clearView();
                        }
                    }.start();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Restores the idle layout: it removes every child and puts the playerView back as the
     * holder's only child. It is reached when a question's countdown ends, 5 s after a result, and
     * by a "wait" step.
     */
    private void clearView() {
        Log.d(TAG, "Cleared view");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clean the view
                if (triviaViewHolder.getChildCount() > 0) {
                    triviaViewHolder.removeAllViews();
                }

                if (playerView.getParent() != null) {
                    ((ViewGroup) playerView.getParent()).removeView(playerView);
                }

                // MATCH_PARENT in both directions lets the video fill the holder between screens.
                triviaViewHolder.addView(playerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        });
    }

    /**
     * Builds the result screen for a question id on the UI thread. It looks up the stored
     * question's options and shows one button per option: green for the correct key, and red for
     * the user's pick if it differs. It sets the message and updates eligibility, then returns to
     * the bare player after 5 s. Errors are caught and printed.
     */
    private void showQuestionResult(final JSONObject answerData) {
        Log.d(TAG, "Showing question result");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (triviaViewHolder.getChildCount() > 0) {
                        triviaViewHolder.removeViews(0, 1);
                    }

                    if (playerView.getParent() != null) {
                        ((ViewGroup) playerView.getParent()).removeView(playerView);
                    }

                    LinearLayout answerLinearLayout = (LinearLayout) answerLayoutInflater.inflate(R.layout.trivia_answer, triviaViewHolder, false);

                    final String questionId = answerData.getString("question_id");
                    // The user's pick comes from answers.
                    String correctOptionId = answerData.getString("answer");

                    // Check if the user answered this question
                    final Pair<String, String> yourAnswer = answers.get(questionId);
                    // Answered means the user tapped an option, taken from answers. Whether the
                    // submit request succeeded plays no part.
                    boolean answered = (yourAnswer != null);

                    // If the user had not answered this question, mark them ineligible to answer the rest
                    if (!answered) {
                        // Missing a question ends the user's participation for the rest of the
                        // round.
                        eligibleToAnswer.set(false);
                    }
                    // The question must have been shown first. An unknown id makes get return
                    // null, which throws into the catch, and nothing is shown.
                    final JSONObject options = questions.get(questionId).getJSONObject("options");

                    FrameLayout playerWrapper = answerLinearLayout.findViewById(R.id.player_wrapper);
                    playerWrapper.addView(playerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // Set result depending upon if the user answer the question correctly
                    TextView answerResultTextView = answerLinearLayout.findViewById(R.id.answer_result_message);

                    // Add option buttons
                    LinearLayout optionsLayout = answerLinearLayout.findViewById(R.id.options_wrapper);

                    JSONArray names = options.names();
                    for (int i = 0; i < names.length(); ++i) {
                        FancyButton button = (FancyButton) buttonLayoutInflater.inflate(R.layout.trivia_option_button, optionsLayout, false);
                        final String optionId = names.getString(i);
                        String optionValue = options.getString(optionId);
                        button.setText(optionValue);

                        // Show the correct answer
                        if (correctOptionId.equals(optionId)) {
                            button.setBackgroundColor(getResources().getColor(R.color.green));
                        }

                        // Show the user selected answer
                        if (answered && yourAnswer.first.equals(optionId)) {
                            // If the user answered correctly, show the selected option as green
                            if (correctOptionId.equals(optionId)) {
                                button.setBackgroundColor(getResources().getColor(R.color.green));
                                answerResultTextView.setText(R.string.trivia_correct_message);
                                eligibleToAnswer.set(true);
                            }

                            // If the user answered incorrectly, show the selected option as red
                            else {
                                button.setBackgroundColor(getResources().getColor(R.color.red));
                                answerResultTextView.setText(R.string.trivia_wrong_message);
                                eligibleToAnswer.set(false);
                            }
                        }

                        // Set the did not answer message
                        if (!answered) {
                            answerResultTextView.setText(R.string.trivia_did_not_answer);
                            eligibleToAnswer.set(false);
                        }
                        optionsLayout.addView(button);
                    }

                    triviaViewHolder.addView(answerLinearLayout);

                    // Get ready for next question in 5 seconds
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clearView();
                        }
                    }, 5000);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears the holder and inflates the question layout directly into it, since attachToRoot is
     * true.
     */
    private void showTriviaResult() {
        Log.d(TAG, "Showing trivia result");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (triviaViewHolder.getChildCount() > 0) {
                    triviaViewHolder.removeAllViews();
                }

                questionLayoutInflater.inflate(R.layout.trivia_question, triviaViewHolder, true);

            }
        });
    }

    /**
     * Sends the user's pick once per question id. The body holds channel id, trivia id, option
     * key, question id and the current UTC Unix time as a string, and it is sent with the token
     * through TriviaGateway. Its callbacks run off the UI thread and post their effects back. A
     * network failure shows a toast and marks the user ineligible.
     */
    private void submitAnswer(final String questionId, String answerCode) throws JSONException {
        // The id check lets repeated calls for the same question return without sending again.
        if (answersSubmitted.contains(questionId)) {
            return;
        }

        String timestamp = String.valueOf(TimeUtils.getCurrentUnixTimeUTC());

        JSONObject answer = new JSONObject();
        answer.put("channel_id", trivia.getChannel().getChannelId());
        answer.put("trivia_id", trivia.getId());
        answer.put("selected_option", answerCode);
        answer.put("question_id", questionId);
        answer.put("timestamp", timestamp);

        TriviaGateway.submitAnswer(answer, token, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.wtf(TAG, e.getMessage());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "There was an issue submitting the answer", Toast.LENGTH_LONG).show();
                        eligibleToAnswer.set(false);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is closed so the connection is released. The status code is not
                // inspected, so any response re-enables answering.
                response.close();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "ANSWER SUBMITTED");
                        eligibleToAnswer.set(true);
                    }
                });
            }
        });
        // The id is added once the asynchronous request has been handed off, not on success. A
        // failed request therefore still blocks a second submission for that question.
        answersSubmitted.add(questionId);
    }

    /**
     * Shows the progress bar and builds the subscription parameters. The "id" joins trivia id and
     * channel id with an underscore (trivia "7", channel "c3" gives "7_c3") and is passed with the
     * auth token. It then opens the socket on the shared client; the listener drives everything
     * after that.
     */
    private void setupWebSocket() {
        showHideProgress(true);

        // Generate url
        HashMap<String, String> params = new HashMap<>();
        params.put("id", trivia.getId() + "_" + trivia.getChannel().getChannelId());
        params.put("auth_token", token);
        String urlParams = Params.toString(params);
        String url = "wss://ps.example/trivia/sub" + urlParams;

        Request request = new Request.Builder().url(url).build();
        triviaWebSocketListener = new TriviaWebSocketListener();
        // newWebSocket returns at once and connects in the background; the handle is kept so
        // onStop can close it.
        webSocket = HttpClient.getWebSocketClient().newWebSocket(request, triviaWebSocketListener);
    }

    /**
     * Receives socket events on OkHttp's threads, so any work on views or on eligibility is posted
     * with runOnUiThread.
     */
    public class TriviaWebSocketListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);

            Log.d(TAG, "Connected");
            showHideProgress(false);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every connection, including a reconnect after onRestart, makes the user
                    // eligible again.
                    eligibleToAnswer.set(true);

                    // Init the player
                    initializePlayer();
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);

            Log.d(TAG, "Message received: " + text);

            try {
                // Each message is a JSON object with an object "data" and a string "type". Both
                // are read before the switch, so a message without an object "data" is dropped
                // whatever its type.
                JSONObject message = new JSONObject(text);
                JSONObject data = message.getJSONObject("data");
                String type = message.getString("type");

                // TRIVIA_RESULT and unknown types take no action.
                switch (type) {
                    case "QUESTION":
                        // Show questions
                        showQuestion(data);
                        break;

                    case "QUESTION_RESULT":
                        // Show the option selected by the user and the correct option
                        showQuestionResult(data);
                        break;

                    case "TRIVIA_RESULT":
                        break;

                    default:
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            // Hide the progress
            showHideProgress(false);
            Log.d(TAG, "Connection closed: " + reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response) {
            super.onFailure(webSocket, t, response);

            // Connection and later socket errors both arrive here. The handler hides progress and
            // shows a toast, without retrying.
            Log.d(TAG, "Failure to open connection");
            showHideProgress(false);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "There was an error connecting server.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Sends the player's source error message to Apm as an exception.
     */
    private void handleSourceError(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Apm.reportException(new Exception(errorMessage));
            }
        });
    }

    private void handleRenderError(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    private void handleUnexpectedError(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Creates an ExoPlayer with adaptive track selection. Its listener toggles the progress bar by
     * playback state and routes errors by type. The player is bound to playerView and starts an
     * RTMP stream from a fixed URI. It must run on the UI thread, which onOpen ensures.
     */
    private void initializePlayer() {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);


        // Set the player listener
        player.addListener(new Player.EventListener() {

            /**
             * Triggered when the timeline and/or manifest has been refreshed.
             *
             * @param timeline The latest timeline. Never null, but may be empty.
             * @param manifest The latest manifest. May be null.
             * @param reason   The {@link Player.TimelineChangeReason} responsible for this timeline change.
             */
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            /**
             * Called when the available or selected tracks change.
             *
             * @param trackGroups     The available tracks. Never null, but may be of length zero.
             * @param trackSelections The track selections for each renderer.
             */
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            /**
             * Called when the player starts or stops loading the source.
             *
             * @param isLoading Whether the source is currently being loaded.
             */
            @Override
            public void onLoadingChanged(boolean isLoading) {
                if (isLoading) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "Loading video");
                        }
                    });
                }
            }

            /**
             * Called when the value of {@link Player#getPlayWhenReady()} or the playback state changes.
             *
             * @param playWhenReady Whether playback will proceed when ready.
             * @param playbackState One of the {@code STATE} constants.
             */
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, final int playbackState) {
                // READY hides the progress bar and BUFFERING shows it; IDLE and ENDED leave it as
                // it is.
                switch (playbackState) {
                    case (Player.STATE_READY): { // Player is able to immediately play from its current position.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        break;
                    }

                    case (Player.STATE_BUFFERING): { // The player is not able to immediately play from its current position.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        });
                        break;
                    }

                    case (Player.STATE_IDLE): { // The player is stopped and has not loaded the source. Returned in error states
                        break;
                    }

                    case (Player.STATE_ENDED): {
                        break;
                    }
                }
            }

            /**
             * Called when the value returned from {@link Player#getRepeatMode()} changes.
             *
             * @param repeatMode The {@link Player.RepeatMode} used for playback.
             */
            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            /**
             * Called when an error occurs. The playback state will transition to {@link Player#STATE_IDLE}
             * immediately after this method is called.
             *
             * @param error The error.
             */
            @Override
            public void onPlayerError(ExoPlaybackException error) {

                // Each error type exposes its own exception getter. Source errors are reported to
                // Apm; render and unexpected errors go to handlers whose posted runnables have
                // empty bodies.
                switch (error.type) {
                    // Occurs when there is an error loading or refreshing a source
                    case ExoPlaybackException.TYPE_SOURCE:
                        handleSourceError(error.getSourceException().getMessage());
                        break;

                    // Occurs when there is an error in rendering audio/video stream
                    case ExoPlaybackException.TYPE_RENDERER:
                        handleRenderError(error.getRendererException().getMessage());
                        break;

                    // Occurs when there is any error, in general
                    case ExoPlaybackException.TYPE_UNEXPECTED:
                        handleUnexpectedError(error.getUnexpectedException().getMessage());
                        break;
                }
            }

            /**
             * Called when a position discontinuity occurs without a change to the timeline.
             *
             * @param reason The reason responsible for the discontinuity.
             */
            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            /**
             * Called when the current playback parameters change.
             *
             * @param playbackParameters The playback parameters.
             */
            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            /**
             * Called when all pending seek requests have been processed by the player.
             */
            @Override
            public void onSeekProcessed() {

            }
        });

        playerView.setPlayer(player);

        Uri videoUri = Uri.parse("rtmp://203.0.113.10/vod/mp4:bigbuckbunny_1500.mp4");
        RtmpDataSourceFactory rtmpDataSourceFactory = new RtmpDataSourceFactory();
        // The RTMP extension's data source feeds an extractor-based source for the progressive
        // stream.
        MediaSource videoSource = new ExtractorMediaSource.Factory(rtmpDataSourceFactory)
                .createMediaSource(videoUri);
        player.prepare(videoSource);
        // Playback starts as soon as enough is buffered, with no further call needed.
        player.setPlayWhenReady(true);
    }

    /**
     * The null check and reset make repeated calls harmless, since onPause and onStop may both
     * reach it.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Back from the background: onStop closed the socket and released the player, so the socket is
     * opened again, and its onOpen builds a new player.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        setupWebSocket();
    }

    @Override
    public void onPause() {
        super.onPause();
        // On SDK 23 and below the player is released in onPause. From SDK 24 an activity may stay
        // visible while paused in multi-window mode, so release waits for onStop.
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Close code 1001 signals the client is going away. onRestart later opens a new socket,
        // whose onOpen builds a new player.
        webSocket.close(1001, "Leaving");
        // Stored trivia data is cleared on leaving, as it is in onCreate.
        triviaDataPreferences.wipe();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }
}
