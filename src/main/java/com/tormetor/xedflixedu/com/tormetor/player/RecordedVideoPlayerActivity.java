/*
 * Plays one recorded stream with ExoPlayer and shows its title, description, view count, resource
 * name and cover; the stream arrives as a serialized extra on the launching intent. onCreate fills
 * the details and starts three parallel OkHttp requests. Each request's background callback stores
 * its parsed result in the shared tabsData map and completes its own event on
 * tabsDataLoadListener, whose completion runs initializeTabs to build up to three tabs on the UI
 * thread. The player is built and released in onStart/onStop from API 24, and in onResume/onPause
 * below that. The window index and position are carried through resumeWindow and resumePosition,
 * which also survive recreation. Fullscreen works by moving the PlayerView between its inline
 * wrapper and a full-screen dialog.
 */
package com.tormetor.xedflixedu.com.tormetor.player;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormetor.apm.Apm;
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.com.tormetor.NestedListView;
import com.tormetor.xedflixedu.com.tormetor.http.HttpClient;
import com.tormetor.xedflixedu.com.tormetor.live_stream.LiveStreamSchedule;
import com.tormetor.xedflixedu.com.tormetor.live_stream.LiveStreamSchedules;
import com.tormetor.xedflixedu.com.tormetor.live_stream.PreviousLiveStream;
import com.tormetor.xedflixedu.com.tormetor.live_stream.PreviousLiveStreams;
import com.tormetor.xedflixedu.com.tormetor.player.previous_live_streams.LiveStreamSchedulesListAdapter;
import com.tormetor.xedflixedu.com.tormetor.player.previous_live_streams.PreviousStreamsListAdapter;
import com.tormetor.xedflixedu.com.tormetor.utils.TaskCompletionListener;
import com.tormetor.xedflixedu.com.tormetor.utils.TimeUtils;
import com.tormetor.xedflixedu.com.tormetor.vendor.analytics.Analytics;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its PlayerControlView.VisibilityListener callback only writes a log line, whatever visibility
 * value arrives.
 */
public class RecordedVideoPlayerActivity extends AppCompatActivity implements PlayerControlView.VisibilityListener {

    private static final String TAG =
            RecordedVideoPlayerActivity.class.getSimpleName();

    private TextView title;
    private TextView description;
    private TextView views;
    private TextView resourceName;
    private ImageView resourceCover;
    private FrameLayout playerWrapper;
    private PlayerView playerView;
    private DataSource.Factory mediaDataSourceFactory;
    /**
     * Passed to setPlayWhenReady in initializePlayer; true for the first build, later replaced by
     * the state releasePlayer reads from the old player.
     */
    private boolean shouldAutoPlay = true;
    /**
     * Static, so one value is shared by every instance of this activity, including instances
     * opened from the previous-streams tab. It is set true on buffering and false on ready, and
     * decides whether onVideoError shows the error text.
     */
    private static boolean isBuffering;
    private DefaultTrackSelector trackSelector;
    private LinearLayout dialogLayout;
    private PreviousLiveStream recordedStream;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Turned true the first time playback reaches the ready state; nothing in this class sets it
     * back to false.
     */
    private boolean isPlayerReady = false;
    private BandwidthMeter bandwidthMeter;
    private SimpleExoPlayer player;
    private ProgressBar videoLoadProgressBar;
    private ImageView pauseButton;
    private ImageView playButton;
    private TextView errorLoadingVideo;
    private TabHost tabHost;

    /**
     * Tracks the three requests by key. Every callback in loadTabsData completes its key whatever
     * the outcome, so a failed request does not hold back the tab build.
     */
    private TaskCompletionListener tabsDataLoadListener;
    /**
     * Parsed tab data by key, written from OkHttp callback threads and read on the UI thread, so a
     * concurrent map is used. A key is present only when its request returned status success, and
     * it holds PreviousLiveStreams or LiveStreamSchedules.
     */
    private ConcurrentHashMap<String, Object> tabsData;

    /**
     * Each key doubles as an event name on tabsDataLoadListener and as a map key in tabsData.
     */
    private static final String ALL_CHANNEL_SCHEDULE = "all_channel_schedule";
    private static final String CURRENT_CHANNEL_SCHEDULE = "current_channel_schedule";
    private static final String PREVIOUS_LIVE_STREAMS = "previous_live_streams";

    /**
     * Assigned only inside initializePositionUpdater.
     */
    Handler positionUpdateHandler;

    private static final String STATE_RESUME_WINDOW = "resumeWindow";
    private static final String STATE_RESUME_POSITION = "resumePosition";

    /**
     * Window index to seek to when a player is built: the field default 0, the value restored from
     * saved state, or the one captured in onPause.
     */
    int resumeWindow;
    /**
     * Position in milliseconds within that window, captured in onPause and clamped to at least 0.
     */
    long resumePosition;

    private ImageView fullscreenToggle;
    /**
     * Full-screen dialog that hosts the PlayerView while isPlayerFullscreen is true.
     */
    private Dialog fullscreenDialog;
    private static final String TEST_VIDEO = "http://media.example/big_buck_bunny.mp4";

    /**
     * True between openFullscreenDialog and closeFullscreenDialog; the toggle, the dialog's back
     * press and onConfigurationChanged all check it so the view is not moved twice.
     */
    private boolean isPlayerFullscreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorded_video_player);
        // Setup resume position and window
        if (savedInstanceState != null) {
            // On recreation the stored window and position replace the defaults, so
            // initializePlayer seeks back to where playback was.
            resumeWindow = savedInstanceState.getInt(STATE_RESUME_WINDOW);
            resumePosition = savedInstanceState.getLong(STATE_RESUME_POSITION);
        }
        // The screen stays on from the start; onVideoPause, onVideoStop and onVideoError clear
        // this flag and onVideoPlay sets it again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Hides the status bar for the whole activity, not only while the player is fullscreen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Getting the object of the previous live stream which was sent by previous activity.
        recordedStream = (PreviousLiveStream) getIntent()
                .getSerializableExtra("previous_live_stream_obj");
        // Logging analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // recordedStream is dereferenced here, so the activity must be launched with the
        // previous_live_stream_obj extra set; initializeDetails, initializePlayer and loadTabsData
        // read it as well. The same bundle goes to Firebase and to the app's own Analytics.
        Bundle bundle = new Bundle();
        bundle.putString("rec_stream_id", recordedStream.id);
        mFirebaseAnalytics.logEvent("visit_rec_player", bundle);
        Analytics.logEvent("visit_rec_player", bundle);

        // Initializing the views
        playerWrapper = findViewById(R.id.player_wrapper);
        // Tints the indeterminate spinner white when this view exists in the layout.
        videoLoadProgressBar = findViewById(R.id.video_load_progress);
        if (videoLoadProgressBar != null) {
            videoLoadProgressBar.setIndeterminate(true);
            videoLoadProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE,
                    PorterDuff.Mode.MULTIPLY);
        }
        // These are the play and pause buttons of the player's control view, found by the
        // ExoPlayer ids. The buffering, ready and error handlers swap or clear their images.
        pauseButton = findViewById(R.id.exo_pause);
        playButton = findViewById(R.id.exo_play);
        errorLoadingVideo = findViewById(R.id.video_load_error);

        bandwidthMeter = new DefaultBandwidthMeter();
        // Passing the bandwidth meter as transfer listener lets the bytes loaded for the video
        // feed the estimate that AdaptiveTrackSelection reads in initializePlayer. The cast is
        // needed because the field is typed as BandwidthMeter.
        mediaDataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, "networkMediaPlayer"),
                (TransferListener<? super DataSource>) bandwidthMeter);
        title = findViewById(R.id.vp_recorded_title);
        description = findViewById(R.id.vp_recorded_description);
        views = findViewById(R.id.vp_recorded_view_count);
        resourceName = findViewById(R.id.vp_recorded_resource_name);
        resourceCover = findViewById(R.id.vp_recorded_resource_thumbnail);
        // Inflated once without a parent and reused by every schedule dialog opened from either
        // schedule tab; each click rewrites its texts and image.
        dialogLayout = (LinearLayout) View.inflate(this, R.layout.schedule_dialog, null);

        tabHost = findViewById( R.id.video_player_tabs );
        // setup must run before tabs can be added to a TabHost found by id; initializeTabs repeats
        // it on the same view.
        tabHost.setup();

        // Listener to load tabs data after all data have been loaded.
        tabsDataLoadListener = new TaskCompletionListener() {
            @Override
            protected void onCompletion() {
                initializeTabs();
            }
        };

        // Adding events.
        tabsDataLoadListener.addEvent(PREVIOUS_LIVE_STREAMS);
        tabsDataLoadListener.addEvent(CURRENT_CHANNEL_SCHEDULE);
        tabsDataLoadListener.addEvent(ALL_CHANNEL_SCHEDULE);

        // Created before loadTabsData so that no callback can run before the map exists.
        tabsData = new ConcurrentHashMap<>();

        // Wires the fullscreen toggle. The PlayerView it moves is only assigned later, by
        // initializePlayer.
        initFullScreenDialog();

        // Both read recordedStream, set above. loadTabsData runs last so the listener events and
        // the map are ready before any callback can fire.
        initializeDetails();
        loadTabsData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the resume point last captured, mostly by onPause, so that onCreate can restore
        // it after recreation.
        outState.putInt(STATE_RESUME_WINDOW, resumeWindow);
        outState.putLong(STATE_RESUME_POSITION, resumePosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the text, or hides the view with GONE for null or empty input so it takes no space.
     * For example, an empty viewCount removes the view-count line instead of leaving a blank one.
     */
    private static void setIfNotNullOrEmpty(TextView view, String str) {
        if (str != null && !str.isEmpty()) {
            view.setText(str);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the dialog and the toggle handler. The toggle also requests a fixed orientation, so
     * the activity stays in portrait or landscape until the toggle is pressed again.
     */
    private void initFullScreenDialog() {

        // Anonymous subclass so that a back press inside the dialog first returns the PlayerView
        // to the inline wrapper.
        fullscreenDialog = new Dialog(this, R.style.Theme_AppCompat_Light_NoActionBar_FullScreen) {
            @Override
            public void onBackPressed() {
                if (isPlayerFullscreen)
                    closeFullscreenDialog();
                super.onBackPressed();
            }
        };


        fullscreenToggle = findViewById(R.id.full_screen_toggle);

        fullscreenToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current state picks the branch. Leaving fullscreen restores the enter icon
                // and portrait; entering shows the exit icon and landscape.
                if (isPlayerFullscreen) {
                    fullscreenToggle.setImageDrawable(getDrawable(R.drawable.ic_fullscreen_white));
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    closeFullscreenDialog();
                } else {
                    fullscreenToggle.setImageDrawable(getDrawable(R.drawable.ic_fullscreen_exit_white));
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    openFullscreenDialog();
                }
            }
        });
    }

    /**
     * Posts a single task 500 ms later that copies the player's position into resumePosition. The
     * task does not repost itself, so each call records the position once, and player must be
     * non-null when it runs.
     */
    private void initializePositionUpdater(){
        positionUpdateHandler = new Handler();
        Runnable updatePositionRunable = new Runnable() {
            @Override
            public void run() {
                resumePosition = player.getCurrentPosition();
                Log.d(TAG, "Current time: " + resumePosition);
            }
        };
        positionUpdateHandler.postDelayed(updatePositionRunable, 500);
    }

    private void openFullscreenDialog() {
        // Requires playerView to have been set by initializePlayer and to sit inside
        // playerWrapper. It is removed first because a view cannot have two parents.
        playerWrapper.removeView(playerView);
        // The player fills the dialog at match-parent size.
        fullscreenDialog.addContentView(playerView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        isPlayerFullscreen = true;
        // Immersive flags on the activity window hide the status and navigation bars while the
        // dialog is shown.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        fullscreenDialog.show();
    }

    /**
     * Detaches the PlayerView from its current parent, which is the dialog's content frame after
     * openFullscreenDialog. It then puts the view back in the wrapper, replaces the immersive
     * flags with layout-only ones and dismisses the dialog.
     */
    private void closeFullscreenDialog() {
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        // addView without an index appends, so the player becomes the wrapper's last child.
        playerWrapper.addView(playerView);
        isPlayerFullscreen = false;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        fullscreenDialog.dismiss();
    }

    /**
     * Handling updation of screen orientation
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Portrait leaves fullscreen and landscape enters it, so rotation matches the toggle. Each
        // branch checks isPlayerFullscreen so a view already in place is not moved again; any
        // other orientation value does nothing.
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "Configuration called");
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(TAG, "Portrait mode");
            if (isPlayerFullscreen)
                closeFullscreenDialog();
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!isPlayerFullscreen) {
                Log.d(TAG, "Landscape mode");
                openFullscreenDialog();
            }
        }
    }


    /**
     * This function initializes the textviews with the details fetched from the live stream.
     */
    private void initializeDetails() {
        // Null or empty fields hide their views rather than showing blanks.
        setIfNotNullOrEmpty(title, recordedStream.name);
        setIfNotNullOrEmpty(description, recordedStream.description);
        setIfNotNullOrEmpty(views, recordedStream.viewCount);
        setIfNotNullOrEmpty(resourceName, recordedStream.resourceName);

        // Loading the resource cover using Glide.
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .fallback(R.drawable.placeholder);

        // The placeholder also serves as error and fallback image, so a failed load or a null
        // cover URL still shows it.
        Glide.with(this)
                .load(recordedStream.resourceCover)
                .apply(requestOptions)
                .into(resourceCover);
    }

    /**
     * These four helpers only set or clear the keep-screen-on flag, so the screen may sleep while
     * paused, after the end or after an error.
     */
    private void onVideoPlay() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void onVideoPause() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void onVideoStop() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Clears the keep-on flag, and shows the error text only if the last state seen was buffering.
     * An error that follows the ready state changes nothing else on screen.
     */
    private void onVideoError(String videoUrl) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (isBuffering) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoLoadProgressBar.setVisibility(View.GONE);
                    // Clearing the play icon leaves the error text as the visible cue in place of
                    // the control's play button.
                    playButton.setImageResource(0);
                    errorLoadingVideo.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Shows the spinner and clears the pause icon so the spinner takes its place while loading;
     * videoOnReady restores the icon.
     */
    private void videoOnBuffer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isBuffering = true;
                videoLoadProgressBar.setVisibility(View.VISIBLE);
                pauseButton.setImageResource(0);
            }
        });
    }

    /**
     * Marks first readiness, then on the UI thread clears the buffering flag, hides the spinner
     * and restores the pause icon that videoOnBuffer removed.
     */
    private void videoOnReady() {
        if (!isPlayerReady) {
            this.isPlayerReady = true;
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                isBuffering = false;
                videoLoadProgressBar.setVisibility(View.GONE);
                pauseButton.setImageDrawable(getDrawable(R.drawable.ic_pause_white));
            }
        });
    }

    /**
     * Builds a fresh player on each call from onStart or onResume. It resets the error text and
     * button images left by an earlier error, attaches adaptive track selection, and wires state
     * callbacks to the UI helpers. It then seeks to the saved resume point and prepares a media
     * source for recordedUrl.
     */
    private void initializePlayer() {
        errorLoadingVideo.setVisibility(View.GONE);

        pauseButton.setImageDrawable(getDrawable(R.drawable.ic_pause_white));
        playButton.setImageDrawable(getDrawable(R.drawable.ic_play_white_25dp));
        // The PlayerView is looked up here rather than in onCreate, so the fullscreen methods can
        // only move it after the first player build.
        this.playerView = findViewById(R.id.recorded_video_player_view);
        this.playerView.requestFocus();

        // Adaptive selection reads the same bandwidth meter that the data source factory reports
        // into.
        TrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        trackSelector =
                new DefaultTrackSelector(trackSelectionFactory);

        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);

        // Only state changes and errors act; the other callbacks are empty or only log.
        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.d(TAG, "Is loading: " + isLoading);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // IDLE does nothing; BUFFERING and READY drive the spinner and icons; ENDED clears
                // keep-screen-on on the UI thread.
                switch (playbackState) {
                    case Player.STATE_IDLE:
                        break;
                    case Player.STATE_BUFFERING:
                        Log.d(TAG, "LOADING");
                        videoOnBuffer();
                        break;
                    case Player.STATE_READY:
                        Log.d(TAG, "READY");
                        videoOnReady();
                        break;
                    case Player.STATE_ENDED:
                        Log.d(TAG, "ENDED");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onVideoStop();
                            }
                        });
                        break;
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.d(TAG, "Player error");

                // Logs the cause that matches the error type; any other type is logged only by the
                // line above.
                switch (error.type) {
                    case ExoPlaybackException.TYPE_SOURCE:
                        Log.d(TAG, "Error type: renderer", error.getSourceException());
                        break;
                    case ExoPlaybackException.TYPE_RENDERER:
                        Log.d(TAG, "Error type: renderer", error.getRendererException());
                        break;
                    case ExoPlaybackException.TYPE_UNEXPECTED:
                        Log.d(TAG, "Error type: renderer", error.getUnexpectedException());
                        break;
                }
                // Whatever the type, onVideoError runs on the UI thread to clear the keep-on flag
                // and possibly show the error text.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onVideoError("");
                    }
                });
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });

        // Attaching the player lets the control view drive it; the seek below goes through the
        // view's player, which is this same instance.
        this.playerView.setPlayer(player);

        // On a first launch both fields hold their default 0, which passes this check, so the
        // player seeks to position 0 of window 0. After onPause it seeks to the window and
        // position captured there.
        boolean haveResumePosition = resumeWindow != C.INDEX_UNSET;
        if (haveResumePosition) {
            playerView.getPlayer().seekTo(resumeWindow, resumePosition);
        }

        // shouldAutoPlay is true on the first build and otherwise holds the state releasePlayer
        // saved.
        player.setPlayWhenReady(shouldAutoPlay);
        Log.d(TAG, recordedStream.recordedUrl);

        // ExtractorMediaSource plays a single media file from the URL, read through the
        // bandwidth-reporting data source factory.
        ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(mediaDataSourceFactory)
                .createMediaSource(Uri.parse(recordedStream.recordedUrl));

        // prepare starts loading; the buffering and ready states then arrive through the listener
        // above.
        player.prepare(mediaSource);
    }

    /**
     * Loads the content of the tabs asynchronously, and calling <code>initializeTabs()</code> after
     * all contents have been loaded.
     */
    private void loadTabsData() {
        // Fires three independent GET requests on the shared client. They can finish in any order
        // on OkHttp threads, so each callback writes only its own key into tabsData and completes
        // only its own event.
        OkHttpClient client = HttpClient.getClient();
        client.newCall(new Request.Builder()
                .url("https://api.streams.example/tormetor/live_streams/completed" +
                        "/get_live_streams?" +
                        "resource_type=" + recordedStream.resourceType + "&" +
                        "resource_id=" + recordedStream.resourceId)
                .get()
                .build())
        .enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure completes the event with no data stored, so this tab is not
                // built.
                tabsDataLoadListener.completeEvent(PREVIOUS_LIVE_STREAMS);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // finally completes the event for every outcome of this block. That covers
                // success, a status other than success, a null body, malformed JSON, and an
                // IOException thrown while reading the body.
                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String resp = body.string();
                        Log.d(TAG, resp);
                        JSONObject jObject = new JSONObject(resp);
                        // getString throws JSONException when status is missing, which lands in
                        // the catch; any other status value stores nothing.
                        if(jObject.getString("status").equals("success")){
                            PreviousLiveStreams streams =
                                    PreviousLiveStreams.createFromJsonArray(jObject.getJSONArray("data"));

                            // Removing the currently playing stream from the previous live streams
                            int index = 0;
                            // Drops the stream now playing so it is not offered again. Only the
                            // first match by id is removed, and the loop breaks right after
                            // remove, so the for-each never advances over the changed collection.
                            // Example: ids a, b, c with b playing leave a, c.
                            for (PreviousLiveStream stream : streams){
                                if(stream.id.equals(recordedStream.id)){
                                    streams.remove(index);
                                    break;
                                }
                                index ++;
                            }

                            // Keeps only the first value for a key; a value already in place is
                            // never replaced.
                            if(!tabsData.containsKey(PREVIOUS_LIVE_STREAMS)){
                                tabsData.put(PREVIOUS_LIVE_STREAMS, streams);
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    tabsDataLoadListener.completeEvent(PREVIOUS_LIVE_STREAMS);
                }

            }
        });

        // Schedules for this resource: the current Unix time in UTC is sent as scheduled_after,
        // along with the resource type and id.
        client.newCall(new Request.Builder()
                .url("https://api.streams.example/tormetor/live_streams/schedules?" +
                        "resource_type=" + recordedStream.resourceType + "&" +
                        "resource_id=" + recordedStream.resourceId + "&" +
                        "scheduled_after="+ TimeUtils.getCurrentUnixTimeUTC())
                .get()
                .build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                tabsDataLoadListener.completeEvent(CURRENT_CHANNEL_SCHEDULE);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    ResponseBody body = response.body();
                    if (body != null){
                        String rbody = body.string();
                        Log.d(TAG, rbody);
                        JSONObject jObject = new JSONObject(rbody);
                        if(jObject.getString("status").equals("success")){
                            LiveStreamSchedules schedules =
                                    LiveStreamSchedules.createFromJsonArray(jObject.getJSONArray("data"));
                            if (!tabsData.containsKey(CURRENT_CHANNEL_SCHEDULE)){
                                tabsData.put(CURRENT_CHANNEL_SCHEDULE, schedules);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    tabsDataLoadListener.completeEvent(CURRENT_CHANNEL_SCHEDULE);
                }
            }
        });

        // Same query without the resource filter, feeding the all-channels schedule tab.
        client.newCall(new Request.Builder()
                .url("https://api.streams.example/tormetor/live_streams/schedules?" +
                        "scheduled_after="+ TimeUtils.getCurrentUnixTimeUTC())
                .get()
                .build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                tabsDataLoadListener.completeEvent(ALL_CHANNEL_SCHEDULE);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    ResponseBody body = response.body();
                    if (body != null){
                        String rbody = body.string();
                        Log.d(TAG, rbody);
                        JSONObject jObject = new JSONObject(rbody);
                        if(jObject.getString("status").equals("success")){
                            LiveStreamSchedules schedules =
                                    LiveStreamSchedules.createFromJsonArray(jObject.getJSONArray("data"));
                            if (!tabsData.containsKey(ALL_CHANNEL_SCHEDULE)){
                                tabsData.put(ALL_CHANNEL_SCHEDULE, schedules);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    tabsDataLoadListener.completeEvent(ALL_CHANNEL_SCHEDULE);
                }
            }
        });
    }

    /**
     * Runs its body on the UI thread because onCompletion can be reached from an OkHttp callback
     * thread. It adds up to three tabs, each only when its data exists, has the expected type and
     * is non-empty.
     */
    private void initializeTabs(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Looks up the TabHost again and repeats setup before adding tabs.
                tabHost = findViewById( R.id.video_player_tabs );
                tabHost.setup();
                if (tabsData.containsKey(PREVIOUS_LIVE_STREAMS)
                        && tabsData.get(PREVIOUS_LIVE_STREAMS) instanceof PreviousLiveStreams){
                    final PreviousLiveStreams previousLiveStreams =
                            (PreviousLiveStreams) tabsData.get(PREVIOUS_LIVE_STREAMS);
                    // An empty list gets no tab; for instance, when the only previous stream was
                    // the one now playing, it was removed in loadTabsData and nothing is left.
                    if (previousLiveStreams.size() > 0) {
                        TabHost.TabSpec previousStreamsTabSpec = tabHost.newTabSpec("Previous Live Streams");
                        // Tab content is not inflated: the factory returns a view already present
                        // in the activity layout, looked up by id, and fills its list.
                        previousStreamsTabSpec.setContent(new TabHost.TabContentFactory() {
                            @Override
                            public View createTabContent(String s) {
                                LinearLayout tabContent =
                                        (LinearLayout) findViewById(R.id.previous_streams_tab);
                                PreviousStreamsListAdapter adapter = new PreviousStreamsListAdapter(RecordedVideoPlayerActivity.this, previousLiveStreams);

                                // Getting the list view and attaching the adapter
                                NestedListView lv = tabContent.findViewById(R.id.previous_streams_list_view);
                                lv.setFocusable(false);
                                lv.setAdapter(adapter);
                                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // position indexes the same PreviousLiveStreams passed to
                                        // the adapter, so it maps directly to the clicked stream.
                                        PreviousLiveStream stream = previousLiveStreams.get(position);
                                        mFirebaseAnalytics.logEvent("click_rec_stream_rec_player", null);
                                        Analytics.logEvent("click_rec_stream_rec_player");
                                        // Opens a new instance of this activity for the chosen
                                        // stream on top of this one; this instance stays in the
                                        // back stack and is paused through onPause.
                                        Intent intent = new Intent(RecordedVideoPlayerActivity.this, RecordedVideoPlayerActivity.class);
                                        intent.putExtra("previous_live_stream_obj", stream);
                                        startActivity(intent);
                                    }
                                });
                                return tabContent;
                            }
                        });
                        previousStreamsTabSpec.setIndicator("Previous Live Streams");
                        tabHost.addTab(previousStreamsTabSpec);
                    }
                }

                if (tabsData.containsKey(CURRENT_CHANNEL_SCHEDULE)
                        && tabsData.get(CURRENT_CHANNEL_SCHEDULE) instanceof LiveStreamSchedules){
                    final LiveStreamSchedules liveStreamSchedules =
                            (LiveStreamSchedules) tabsData.get(CURRENT_CHANNEL_SCHEDULE);
                    if (liveStreamSchedules.size() > 0){
                        // The tag and indicator use the resource name of the stream now playing.
                        TabHost.TabSpec thisResourceScheduleTabSpec = tabHost.newTabSpec("Schedule for " + recordedStream.resourceName);
                        thisResourceScheduleTabSpec.setContent(new TabHost.TabContentFactory() {
                            @Override
                            public View createTabContent(String s) {
                                LinearLayout tabContent =
                                        (LinearLayout) findViewById(R.id.current_channel_schedule_tab);
                                LiveStreamSchedulesListAdapter adapter =
                                        new LiveStreamSchedulesListAdapter(RecordedVideoPlayerActivity.this, liveStreamSchedules);

                                // Getting the list view
                                NestedListView lv = tabContent.findViewById(R.id.current_channel_schedule_list_view);
                                lv.setFocusable(false);

                                // A click fills the shared dialogLayout with the chosen schedule
                                // and shows it in a MaterialDialog with a Close button.
                                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        LiveStreamSchedule schedule = liveStreamSchedules.get(position);
                                        mFirebaseAnalytics.logEvent("click_schedule_rec_player", null);
                                        Analytics.logEvent("click_schedule_rec_player");

                                        // Initializing the elements in the dialog
                                        TextView resourceNameText = dialogLayout.findViewById(R.id.schedule_dialog_resource_name);
                                        TextView titleText = dialogLayout.findViewById(R.id.schedule_dialog_title);
                                        TextView scheduledAtText = dialogLayout.findViewById(R.id.schedule_dialog_scheduled_at);
                                        TextView descriptionText = dialogLayout.findViewById(R.id.schedule_dialog_description);
                                        CircleImageView resourceCover = dialogLayout.findViewById(R.id.schedule_dialog_resource_cover);

                                        // These are overwritten on every click; only the start
                                        // time can keep an earlier schedule's text, when parsing
                                        // fails below.
                                        resourceNameText.setText(schedule.resourceName);
                                        titleText.setText(schedule.name);
                                        descriptionText.setText(schedule.description);

                                        try{
                                            // scheduledAt must match yyyy-MM-dd HH:mm:ss.SSS. It
                                            // is parsed in the device time zone, shifted by
                                            // TimeUtils.getTimezoneOffset() and printed as short
                                            // month, day and 12-hour time. A ParseException leaves
                                            // scheduledAtText unchanged and is reported through
                                            // Apm.
                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                                            Date date = format.parse(schedule.scheduledAt);
                                            Timestamp timestamp = new Timestamp(date.getTime());
                                            // The offset is added in milliseconds to the parsed
                                            // instant; the Timestamp gives back the same
                                            // millisecond value as date.
                                            long localTime = timestamp.getTime() + TimeUtils.getTimezoneOffset();
                                            Date localDate = new Date(localTime);
                                            SimpleDateFormat newFormat = new SimpleDateFormat("MMM d, hh:mm a", Locale.getDefault());

                                            scheduledAtText.setText(getString(R.string.live_stream_starts_on, newFormat.format(localDate)));

                                        } catch(ParseException e){
                                            e.printStackTrace();
                                            Apm.reportException(e);
                                        }

                                        // Same placeholder handling as the cover in
                                        // initializeDetails.
                                        RequestOptions requestOptions = new RequestOptions()
                                                .placeholder(R.drawable.placeholder)
                                                .error(R.drawable.placeholder)
                                                .fallback(R.drawable.placeholder);

                                        Glide.with(RecordedVideoPlayerActivity.this)
                                                .load(schedule.resourceCover)
                                                .apply(requestOptions)
                                                .into(resourceCover);

                                        // Each dialog is given the one dialogLayout inflated in
                                        // onCreate.
                                        new MaterialDialog.Builder(RecordedVideoPlayerActivity.this)
                                                .customView(dialogLayout, true)
                                                .positiveText("Close")
                                                .show();

                                    }
                                });
                                // The adapter is set after the click listener here, the reverse of
                                // the previous-streams tab; either order works because clicks come
                                // only after display.
                                lv.setAdapter(adapter);
                                return tabContent;
                            }
                        });
                        thisResourceScheduleTabSpec.setIndicator("Schedule for " + recordedStream.resourceName);
                        tabHost.addTab(thisResourceScheduleTabSpec);
                    }
                }

                // Built the same way as the resource schedule tab above, but fed by the
                // all-channels result.
                if (tabsData.containsKey(ALL_CHANNEL_SCHEDULE)
                        && tabsData.get(ALL_CHANNEL_SCHEDULE) instanceof LiveStreamSchedules){
                    final LiveStreamSchedules liveStreamSchedules =
                            (LiveStreamSchedules) tabsData.get(ALL_CHANNEL_SCHEDULE);
                    if (liveStreamSchedules.size() > 0){
                        TabHost.TabSpec allChannelsScheduleTabSpec = tabHost.newTabSpec("All schedule");
                        allChannelsScheduleTabSpec.setContent(new TabHost.TabContentFactory() {
                            @Override
                            public View createTabContent(String s) {
                                LinearLayout tabContent =
                                        (LinearLayout) findViewById(R.id.all_channels_schedule_tab);
                                LiveStreamSchedulesListAdapter adapter =
                                        new LiveStreamSchedulesListAdapter(RecordedVideoPlayerActivity.this, liveStreamSchedules);

                                // Getting the list view
                                NestedListView lv = tabContent.findViewById(R.id.all_channels_schedule_list_view);
                                lv.setFocusable(false);

                                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // Fills the same shared dialogLayout the same way as the
                                        // resource schedule tab.
                                        LiveStreamSchedule schedule = liveStreamSchedules.get(position);
                                        mFirebaseAnalytics.logEvent("click_schedule_rec_player", null);
                                        Analytics.logEvent("click_schedule_rec_player");

                                        // Initializing the elements in the dialog
                                        TextView resourceNameText = dialogLayout.findViewById(R.id.schedule_dialog_resource_name);
                                        TextView titleText = dialogLayout.findViewById(R.id.schedule_dialog_title);
                                        TextView scheduledAtText = dialogLayout.findViewById(R.id.schedule_dialog_scheduled_at);
                                        TextView descriptionText = dialogLayout.findViewById(R.id.schedule_dialog_description);
                                        CircleImageView resourceCover = dialogLayout.findViewById(R.id.schedule_dialog_resource_cover);

                                        resourceNameText.setText(schedule.resourceName);
                                        titleText.setText(schedule.name);
                                        descriptionText.setText(schedule.description);

                                        try{
                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                                            Date date = format.parse(schedule.scheduledAt);
                                            Timestamp timestamp = new Timestamp(date.getTime());
                                            long localTime = timestamp.getTime() + TimeUtils.getTimezoneOffset();
                                            Date localDate = new Date(localTime);
                                            SimpleDateFormat newFormat = new SimpleDateFormat("MMM d, hh:mm a", Locale.getDefault());

                                            scheduledAtText.setText(getString(R.string.live_stream_starts_on, newFormat.format(localDate)));

                                        } catch(ParseException e){
                                            e.printStackTrace();
                                            Apm.reportException(e);
                                        }

                                        RequestOptions requestOptions = new RequestOptions()
                                                .placeholder(R.drawable.placeholder)
                                                .error(R.drawable.placeholder)
                                                .fallback(R.drawable.placeholder);

                                        Glide.with(RecordedVideoPlayerActivity.this)
                                                .load(schedule.resourceCover)
                                                .apply(requestOptions)
                                                .into(resourceCover);

                                        new MaterialDialog.Builder(RecordedVideoPlayerActivity.this)
                                                .customView(dialogLayout, true)
                                                .positiveText("Close")
                                                .show();
                                    }
                                });
                                lv.setAdapter(adapter);
                                return tabContent;
                            }
                        });
                        allChannelsScheduleTabSpec.setIndicator("All schedule");
                        tabHost.addTab(allChannelsScheduleTabSpec);
                    }
                }
            }
        });
    }

    /**
     * Keeps the player and its position; besides play-when-ready, only the keep-screen-on flag
     * changes.
     */
    private void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
            onVideoPause();
        }
    }

    /**
     * Sets play-when-ready to true unconditionally, so onResume restarts playback even if it was
     * paused before leaving.
     */
    private void startPlayer() {
        if (player != null) {
            player.setPlayWhenReady(true);
            onVideoPlay();
        }
    }


    /**
     * Does nothing when no player exists. Setting player and trackSelector to null makes the next
     * onStart or onResume build new ones.
     */
    private void releasePlayer() {
        if (player != null) {
            // The current play/pause state is kept for the rebuilt player, which onResume then
            // starts.
            shouldAutoPlay = player.getPlayWhenReady();
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // From API 24 an activity can stay visible while paused in multi-window mode, so the
        // player is built here and released in onStop; below that the build waits for onResume.
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On API 23 and below the player is released in onPause, so it is rebuilt here. On newer
        // APIs it comes from onStart, and it is rebuilt here only if it is null. startPlayer runs
        // after this, so a rebuilt player plays again too.
        if (Util.SDK_INT <= 23 || this.player == null) {
            initializePlayer();
        }
        this.startPlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Captured before any release, because onPause may release the player right after.
        // Math.max keeps the stored position at 0 or above.
        resumeWindow = this.playerView.getPlayer().getCurrentWindowIndex();
        resumePosition = Math.max(0, this.playerView.getPlayer().getContentPosition());
        this.pausePlayer();
        // On API 23 and below the player is released here, pairing with the build in onResume.
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // From API 24 the player survives pause and is released only once the activity is no
        // longer visible.
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    public void onVisibilityChange(int visibility) {
        Log.d(TAG, "Showing controls.");
    }
}
