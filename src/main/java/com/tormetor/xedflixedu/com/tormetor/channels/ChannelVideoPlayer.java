/*
 * Plays a channel's items back to back in a looping ExoPlayer, and moves the player view between
 * the page layout and a fullscreen dialog. onCreate reads the Channel from the intent. loadChannel
 * then either uses the channel's items at once or fetches them through
 * ChannelsGateway.getChannelPublic, whose callback parses the JSON and hands control back to the
 * UI thread to run initializePlayer. initializePlayer builds one media source per item,
 * concatenates them and prepares the player; the player's listener then drives the title, spinner,
 * error text and keep-screen-on flag. onPause stores the current item and position and releases
 * the player, and onResume rebuilds it through loadChannel, which seeks back to the stored spot.
 */
package com.tormetor.xedflixedu.com.tormetor.channels;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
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
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.com.tormetor.utils.TimeUtils;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelVideoPlayer extends AppCompatActivity implements PlayerControlView.VisibilityListener {

    private static final String TAG = ChannelVideoPlayer.class.getSimpleName();

    private static final String TEST_VIDEO = "http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4";

    private SimpleExoPlayer player;

    /**
     * Set to true on the first STATE_READY and never cleared.
     */
    private boolean isPlayerReady = false;

    private DefaultTrackSelector trackSelector;

    /**
     * Passed to setPlayWhenReady when the player is built; releasePlayer copies the player's own
     * flag here, so a paused video comes back paused after a rebuild.
     */
    private boolean shouldAutoPlay = true;

    FirebaseAnalytics mFirebaseAnalytics;

    Handler positionUpdateHandler;

    TextView currentTitle, nextTitle;

    private FrameLayout playerWrapper;

    int playerHeight, playerWidth;

    private PlayerView playerView;
    private boolean isPlayerFullscreen;
    private Dialog fullscreenDialog;
    private ImageView fullscreenToggle;

    private ProgressBar videoLoadProgressBar;

    /**
     * Static, so every instance of this activity shares it. It is true between STATE_BUFFERING and
     * STATE_READY, and onVideoError shows the error text only while it is set.
     */
    private static boolean isBuffering;

    private TextView errorLoadingVideo;

    /**
     * Written by onPause from the live player and read by initializePlayer, which seeks to this
     * item and position before prepare.
     */
    long resumePosition;
    int resumeWindow;

    private Channel channel;

    /**
     * Kept so that onDestroy can cancel a fetch that is still in flight.
     */
    private Call loadChannelCall;

    /**
     * True from the start of loadChannel until initializePlayer runs; onResume checks it so that
     * resuming during a fetch does not start a second one.
     */
    boolean isChannelLoading = false;

    /**
     * Window index of the item now playing; onTracksChanged refreshes it.
     */
    int currentChannelItemIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_video_player);
        // The screen stays on from the start; onVideoPause, onVideoStop and onVideoError clear
        // this flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The channel arrives as a Serializable extra under ChannelsGateway.CHANNEL_OBJECT.
        channel = (Channel) getIntent().getSerializableExtra(ChannelsGateway.CHANNEL_OBJECT);

        if (channel.getId() == null) {
            onError("Id not available");
        }

        currentTitle =  findViewById(R.id.current_title);
        nextTitle = findViewById(R.id.next_title);

        playerWrapper = findViewById(R.id.player_wrapper);
        playerView = findViewById(R.id.channel_video_player_view);

        videoLoadProgressBar = findViewById(R.id.video_load_progress);

        if (videoLoadProgressBar != null) {
            videoLoadProgressBar.setIndeterminate(true);
            videoLoadProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }

        errorLoadingVideo = findViewById(R.id.video_load_error);

        // The dialog must exist before any rotation reaches onConfigurationChanged, which opens
        // it.
        initFullScreenDialog();
        loadChannel();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mFirebaseAnalytics.logEvent("visit_channel_video_player", null);
    }

    private void loadChannel() {
        // The flag is raised before the shortcut below, and initializePlayer lowers it on both
        // paths.
        isChannelLoading = true;
        // Items are already present when the intent carried them, or on a later resume after an
        // earlier fetch replaced channel; in both cases no request is made.
        if (channel.getChannelItems() != null) {
            initializePlayer();
            return;
        }

        HashMap<String, String> params = new HashMap<>();

        // from is the current Unix time in UTC and offset is the local timezone offset in minutes,
        // both as decimal strings, and is_safari is always "0"; ChannelsGateway appends these to
        // the URL.
        final String CURRENT_UTC_TIME = String.valueOf(TimeUtils.getCurrentUnixTimeUTC());

        params.put("from", CURRENT_UTC_TIME);
        String timezoneOffset = String.valueOf(TimeUtils.getTimezoneOffsetInMinutes());
        params.put("offset", timezoneOffset);
        params.put("is_safari", String.valueOf(0));

        // OkHttp runs these callbacks on a background thread, so all view and player work is
        // posted back to the UI thread.
        loadChannelCall = ChannelsGateway.getChannelPublic(channel.getId(), params, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                onError("Load error");
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                ResponseBody body = response.body();

                // With a null body nothing further happens, and isChannelLoading stays true.
                if (body != null) {
                    try {
                        String textResponse = body.string();
                        JSONObject jsonObject = new JSONObject(textResponse);
                        Log.d(TAG, textResponse);
                        // The expected shape is data.channel.channel_items, an array; a missing
                        // key throws JSONException and lands in the catch below.
                        JSONObject jsonData = jsonObject.getJSONObject("data").getJSONObject("channel");
                        JSONArray jsonChannelItems = jsonData.getJSONArray("channel_items");

                        ChannelItems channelItems = ChannelItems.createFromJsonArray(jsonChannelItems);
                        // channel is replaced by the result of withChannelItems, so later calls to
                        // loadChannel see the items and take the shortcut.
                        channel = channel.withChannelItems(channelItems);

                        Log.d(TAG, String.valueOf(channel.getChannelItems().size()));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initializePlayer();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onError("JSON error");
                    }
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "Configuration called");

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(TAG, "Portrait mode");
            if (isPlayerFullscreen) {
                closeFullscreenDialog();
            }
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "Landscape mode");

            if (!isPlayerFullscreen) {
                openFullscreenDialog();
            }
        }
    }

    private void openFullscreenDialog() {
        // A view can have only one parent, so it must leave the wrapper before addContentView;
        // otherwise Android throws IllegalStateException.
        playerWrapper.removeView(playerView);

        fullscreenDialog.addContentView(playerView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        isPlayerFullscreen = true;

        // Immersive mode hides both the navigation bar and the status bar while the dialog covers
        // the screen.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        fullscreenDialog.show();
    }

    private void closeFullscreenDialog() {
        ((ViewGroup)playerView.getParent()).removeView(playerView);
        playerWrapper.addView(playerView);
        isPlayerFullscreen = false;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        fullscreenDialog.dismiss();
    }

    private void initFullScreenDialog() {
        fullscreenDialog = new Dialog(this, R.style.Theme_AppCompat_Light_NoActionBar_FullScreen) {
            @Override
            public void onBackPressed() {
                // The player view is moved back to the page before super dismisses the dialog.
                if (isPlayerFullscreen)
                    closeFullscreenDialog();
                super.onBackPressed();
            }
        };

        fullscreenToggle = findViewById(R.id.full_screen_toggle);
        fullscreenToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Each branch swaps the icon, locks the orientation to match and then switches
                    // modes. The lock stays after the switch, and the resulting configuration
                    // change finds isPlayerFullscreen already set.
                    if (isPlayerFullscreen) {
                        fullscreenToggle.setImageDrawable(getDrawable(R.drawable.ic_fullscreen_white));
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        closeFullscreenDialog();
                    }
                    else {
                        fullscreenToggle.setImageDrawable(getDrawable(R.drawable.ic_fullscreen_exit_white));
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        openFullscreenDialog();
                    }
            }
        });
    }

    private void onError(String error) {

    }

    private void onVideoPlay() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void onVideoPause() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void onVideoStop() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void onVideoError() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The error text replaces the spinner only if the failure came while buffering; otherwise
        // only the screen-on flag changes.
        if (isBuffering) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoLoadProgressBar.setVisibility(View.GONE);
                    errorLoadingVideo.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void onVideoBuffer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is written inside the UI runnable, the same thread that onVideoReady
                // and onVideoError use for it.
                isBuffering = true;
                videoLoadProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    private void onVideoReady() {
        if (!isPlayerReady){
            isPlayerReady = true;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isBuffering = false;
                videoLoadProgressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onVisibilityChange(int visibility) {

    }

    public void initializePlayer() {
        // Cleared here so that the synchronous path and the fetched path both end the loading
        // state.
        isChannelLoading = false;
        // from px to dp
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Pixels become dp by dividing by density: 1080 px at density 3.0 gives 360 dp. The cast
        // comes before the multiply, so the height is (360 * 3) / 4 = 270 dp. applyDimension turns
        // these back into pixels: 810 and 1080.
        float widthInDp = displayMetrics.widthPixels / displayMetrics.density;
        int heightInDp = (int) widthInDp * 3 / 4;

        playerHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                heightInDp,
                displayMetrics
        );
        playerWidth = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            widthInDp,
            displayMetrics
        );

        playerView.requestFocus();

        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        // The bandwidth meter is also the transfer listener, so it measures every download and
        // feeds the adaptive track selection built from it.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, "networkMediaPlayer"), (TransferListener<? super DataSource>) bandwidthMeter);

        TrackSelection.Factory trackselectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);

        trackSelector = new DefaultTrackSelector(trackselectionFactory);

        // A new player is made on each call; releasePlayer must have nulled the old one first,
        // which is what onResume checks.
        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);

        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Log.d(TAG, "Track changed");
                // Sources are concatenated in item order, so the window index is also the index
                // into getChannelItems; a track change is taken as the cue that playback moved to
                // another item.
                currentChannelItemIndex = player.getCurrentWindowIndex();
                setCurrentTitle(currentChannelItemIndex);
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.d(TAG, "Is loading: " + isLoading);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Only buffering, ended and ready are handled; STATE_IDLE falls to default and
                // changes nothing.
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        Log.d(TAG, "LOADING");
                        onVideoBuffer();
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
                    case Player.STATE_READY:
                        Log.d(TAG, "READY");
                        onVideoReady();
                        break;
                    default:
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
                // The switch only chooses the cause to log; every error type then reaches
                // onVideoError.
                switch (error.type) {
                    case ExoPlaybackException.TYPE_RENDERER:
                        Log.d(TAG, "Error type: renderer", error.getRendererException());
                        break;
                    case ExoPlaybackException.TYPE_SOURCE:
                        Log.d(TAG, "Error type: renderer", error.getSourceException());
                        break;
                    case ExoPlaybackException.TYPE_UNEXPECTED:
                        Log.d(TAG, "Error type: renderer", error.getUnexpectedException());
                        break;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onVideoError();
                    }
                });
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                Log.d(TAG, "Position discontinuity");
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });

        playerView.setPlayer(player);

        // resumeWindow starts at 0, not C.INDEX_UNSET, so this seek also runs on first start, to
        // item 0 at position 0. A seek before prepare is kept only with resetPosition false.
        boolean haveResumeWindow = resumeWindow != C.INDEX_UNSET;

        if (haveResumeWindow) {
            playerView.getPlayer().seekTo(resumeWindow, resumePosition);
        }

        // The player starts on its own once ready only if shouldAutoPlay is true.
        player.setPlayWhenReady(shouldAutoPlay);

        if (channel.getChannelItems() == null) {
            Log.d(TAG, "CHANNEL ITEMS IS NULL");
        }
        // The array holds one slot per item, so source i plays item i.
        MediaSource[] mediaSourceList = new MediaSource[channel.getChannelItems().size()];

        for (int i = 0; i < channel.getChannelItems().size(); i++) {
            ChannelItem channelItem = channel.getChannelItems().get(i);

            // Pick the middle version
            Version version = channelItem.getVersions().get(channelItem.getVersions().size()/2);
            // The URL is the media base with the resource id filled in, followed by the version
            // string. For example, with 4 versions, 4 / 2 = 2 picks the third; with 1 version,
            // index 0 is used.
            String videoUrl = ChannelsGateway.buildVideoUrl(channelItem.getResourceId()) + version.getVersion();
            mediaSourceList[i] = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(videoUrl));
        }

        ConcatenatingMediaSource source = new ConcatenatingMediaSource(mediaSourceList);

        // REPEAT_MODE_ALL loops the whole playlist, returning to the first item after the last.
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        // When resumeWindow is set, both reset flags are false, so the earlier seekTo and the
        // player's state survive prepare.
        player.prepare(source, !haveResumeWindow, !haveResumeWindow);
    }

    private void setCurrentTitle(int currentIndex) {
        // currentIndex comes from the player's window index, which matches the item order in the
        // concatenated source.
        currentTitle.setText(channel.getChannelItems().get(currentIndex).getTitle());
    }

    private void pausePlayer() {
        // Both pause and start do nothing without a player, and each pairs the play flag with the
        // matching screen-on flag.
        if (player != null) {
            player.setPlayWhenReady(false);
            onVideoPause();
        }
    }

    private void startPlayer() {
        if (player != null) {
            player.setPlayWhenReady(true);
            onVideoPlay();
        }
    }

    private void releasePlayer()
    {
        if (player != null) {
            // The play flag is saved before release so that the next initializePlayer restores it.
            shouldAutoPlay = player.getPlayWhenReady();
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The player is rebuilt only when it was released and no fetch is running.
        if ((player == null) && !isChannelLoading) {
            loadChannel();
            // This has an effect only when loadChannel built the player synchronously; after
            // starting a fetch, player is still null here.
            startPlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (player != null) {
            // The position is captured before releasePlayer discards the player.
            resumeWindow = playerView.getPlayer().getCurrentWindowIndex();
            // The position is clamped at 0, so the later seekTo never gets a negative position.
            resumePosition = Math.max(0, playerView.getPlayer().getContentPosition());
        }

        pausePlayer();
        releasePlayer();
    }

    @Override
    public void onStop() {
        super.onStop();

        // After onPause has already released the player, player is null and this call does
        // nothing.
        releasePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // No call is made when the channel already carries its items
        if (loadChannelCall != null) {
            loadChannelCall.cancel();
        }
    }
}
