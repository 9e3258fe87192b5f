/*
 * Plays one live stream over RTMP with ExoPlayer and shows its details, up to three tabs built
 * from server lists, and a fullscreen mode tied to screen orientation. onCreate reads the
 * LiveStream extra, fills the detail views and starts three asynchronous OkHttp requests. Each
 * request callback stores its parsed list in tabsData under its own key and completes that key on
 * tabsDataLoadListener, whose onCompletion builds the tabs on the UI thread. The player is created
 * and released in the lifecycle callbacks, split by SDK level, and rotation moves the player view
 * between its inline wrapper and a fullscreen dialog, with exoPlayerFullscreen recording which one
 * holds it.
 */
package com.tormetor.xedflixedu.com.tormetor.player;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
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
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormetor.apm.Apm;
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.com.tormetor.NestedListView;
import com.tormetor.xedflixedu.com.tormetor.http.HttpClient;
import com.tormetor.xedflixedu.com.tormetor.live_stream.LiveStream;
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
 * View work that starts on OkHttp callback threads, or in the player error handlers, is posted
 * through runOnUiThread before it touches any view.
 */
public class LiveVideoPlayerActivity extends AppCompatActivity {

    private static final String SAMPLE_RTMP_URL = "rtmp://rtmp.example/live_test/testing";
    private static final String TAG = "LiveVideoPlayerActivity";
    /**
     * Keys shared by tabsData and tabsDataLoadListener; each one names a server list, its load
     * event and the tab built from it.
     */
    private static final String PREVIOUS_LIVE_STREAMS = "previous_live_streams";
    private static final String CURRENT_CHANNEL_SCHEDULE = "current_channel_schedule";
    private static final String ALL_CHANNEL_SCHEDULE = "all_channel_schedule";
    CircleImageView resourceCover;
    TextView resourceName;
    TextView name;
    TextView viewsCount;
    TextView description;
    TabHost tabHost;
    /**
     * Read once from the intent in onCreate. Every request URL, detail view and the player source
     * come from it, so it must be set before loadTabsData or initializeDetails runs.
     */
    LiveStream liveStream;
    /**
     * Holds the three load events registered in onCreate. Every request path completes its own
     * key, whether it succeeds or fails, and onCompletion is overridden to call initializeTabs.
     */
    TaskCompletionListener tabsDataLoadListener;
    /**
     * Written from OkHttp callback threads and read on the UI thread in initializeTabs, hence the
     * concurrent map. A key is present only when its response parsed with status success.
     */
    ConcurrentHashMap<String, Object> tabsData;
    BottomSheetBehavior sheetBehavior;
    LinearLayout bottomSheetLayout;
    /**
     * Holds playerView while the screen is in landscape. It is built once in onCreate, so opening
     * and closing fullscreen only moves the view and never creates a new dialog.
     */
    private Dialog fullscreenDialog;
    /**
     * Null when no playback is set up: before initializePlayer, after releasePlayer, or when the
     * stream URL was empty. onResume tests it to decide whether to build a new player.
     */
    private SimpleExoPlayer player;
    /**
     * True while playerView sits in fullscreenDialog rather than in playerWrapper; the checks on
     * it keep the view from being moved twice in the same direction.
     */
    boolean exoPlayerFullscreen;
    private ProgressBar exoProgressBar;
    private TextView liveStatus;
    private FrameLayout playerWrapper;
    private SimpleExoPlayerView playerView;
    private TextView playerErrorMessage;
    private ScrollView videoDetailsWrapper;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * A single schedule dialog view, inflated in onCreate and refilled on each schedule click
     * instead of being inflated for every dialog.
     */
    private LinearLayout dialogLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while live video plays and hides the status bar for the whole
        // activity.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must be called before setContentView, so this and the flag changes
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The theme may provide no action bar, in which case there is nothing to hide.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Precondition: the launching intent carries a LiveStream under live_stream_obj; the lines
        // that follow read its id at once.
        liveStream = (LiveStream) getIntent().getSerializableExtra("live_stream_obj");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The same event name and bundle, keyed by the stream id, go both to Firebase and to the
        // app's Analytics wrapper.
        Bundle eventBundle = new Bundle();
        eventBundle.putString("rec_stream_id", liveStream.id);
        mFirebaseAnalytics.logEvent("visit_live_player", eventBundle);
        Analytics.logEvent("visit_live_player", eventBundle);

        setContentView(R.layout.activity_video_player);

        videoDetailsWrapper = findViewById(R.id.video_details_wrapper);
        playerWrapper = findViewById(R.id.player_wrapper);

        playerView = findViewById(R.id.exo_player);
        liveStatus = findViewById(R.id.live_status);
        playerErrorMessage = findViewById(R.id.exo_progress_error_message);
        exoProgressBar = findViewById(R.id.exo_progress_bar);
        // Inflated without a parent so that MaterialDialog can later attach it as its custom view.
        dialogLayout = (LinearLayout) View.inflate(this, R.layout.schedule_dialog, null);

        // All three keys are registered before any request is sent, so no callback can complete a
        // key that has not been registered yet.
        tabsDataLoadListener = new TaskCompletionListener() {
            @Override
            protected void onCompletion() {
                initializeTabs();
            }
        };
        tabsDataLoadListener.addEvent(PREVIOUS_LIVE_STREAMS);
        tabsDataLoadListener.addEvent(CURRENT_CHANNEL_SCHEDULE);
        tabsDataLoadListener.addEvent(ALL_CHANNEL_SCHEDULE);

        // The map must exist before loadTabsData runs, because the request callbacks write into
        // it.
        tabsData = new ConcurrentHashMap<>();
        loadTabsData();

        // The dialog is built now so that a later rotation can open it; the player itself is
        // created in onStart or onResume, not here.
        initFullScreenDialog();
        initializeDetails();
    }

    @Override
    public void onBackPressed() {
        // finish is called after the default back handling so that the activity closes on back.
        super.onBackPressed();
        finish();
    }

    /**
     * Sends three GET requests in parallel on the shared client and returns at once; the results
     * arrive later on OkHttp's background threads.
     */
    private void loadTabsData() {
        OkHttpClient client = HttpClient.getClient();

        // Past streams of the same resource, selected by the current stream's resourceType and
        // resourceId.
        Request previousLiveStreamsRequest = new Request.Builder()
                .url("https://api.example/tormetor/live_streams/completed/get_live_streams?resource_type="
                        + liveStream.resourceType + "&resource_id=" + liveStream.resourceId)
                .get()
                .build();

        // Upcoming schedule for this resource only, limited by scheduled_after, which is set to
        // the current UTC Unix time from TimeUtils.
        Request currentChannelScheduleRequest = new Request.Builder()
                .url("https://api.example/tormetor/live_streams/schedules?resource_type="
                        + liveStream.resourceType + "&resource_id=" + liveStream.resourceId + "&scheduled_after=" + TimeUtils.getCurrentUnixTimeUTC())
                .get()
                .build();

        // Upcoming schedule across all resources, with the same scheduled_after time filter but no
        // resource parameters.
        Request scheduledLiveStreamsRequest = new Request.Builder()
                .url("https://api.example/tormetor/live_streams/schedules?scheduled_after=" + TimeUtils
                        .getCurrentUnixTimeUTC())
                .get()
                .build();

        // Each of the three callbacks follows one pattern: read the body, require status equal to
        // success, parse data into a list, store it under its key if absent, and complete the key
        // in finally. On a network failure, a null body, any other status or a JSONException
        // nothing is stored and that tab is skipped later, but the key is still completed.
        client.newCall(previousLiveStreamsRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                tabsDataLoadListener.completeEvent(PREVIOUS_LIVE_STREAMS);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        // string() reads the whole body into memory. An IOException thrown here
                        // leaves the method, but the finally block still completes the key.
                        String resStr = responseBody.string();
                        Log.d(TAG, resStr);
                        JSONObject res = new JSONObject(resStr);
                        // getString throws JSONException when status is missing, and the catch
                        // below absorbs it, so no list is stored for this key.
                        if (res.getString("status").equals("success")) {
                            PreviousLiveStreams liveStreams = PreviousLiveStreams.createFromJsonArray(res.getJSONArray("data"));
                            // Only the first list stored under a key is kept; a later put for the
                            // same key would be ignored.
                            if (!tabsData.containsKey(PREVIOUS_LIVE_STREAMS)) {
                                tabsData.put(PREVIOUS_LIVE_STREAMS, liveStreams);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Placed in finally so that the event is completed on every path, including
                    // parse exceptions.
                    tabsDataLoadListener.completeEvent(PREVIOUS_LIVE_STREAMS);
                }
            }
        });

        // Same pattern as above, but the data array is parsed into LiveStreamSchedules for the
        // current resource.
        client.newCall(currentChannelScheduleRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                tabsDataLoadListener.completeEvent(CURRENT_CHANNEL_SCHEDULE);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String resStr = responseBody.string();
                        Log.d(TAG, resStr);
                        JSONObject res = new JSONObject(resStr);
                        if (res.getString("status").equals("success")) {
                            LiveStreamSchedules liveStreams = LiveStreamSchedules.createFromJsonArray(res.getJSONArray("data"));
                            if (!tabsData.containsKey(CURRENT_CHANNEL_SCHEDULE)) {
                                tabsData.put(CURRENT_CHANNEL_SCHEDULE, liveStreams);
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

        // Same pattern again, for the schedule across all resources.
        client.newCall(scheduledLiveStreamsRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                tabsDataLoadListener.completeEvent(ALL_CHANNEL_SCHEDULE);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String resStr = responseBody.string();
                        Log.d(TAG, resStr);
                        JSONObject res = new JSONObject(resStr);
                        if (res.getString("status").equals("success")) {
                            LiveStreamSchedules liveStreams = LiveStreamSchedules.createFromJsonArray(res.getJSONArray("data"));
                            if (!tabsData.containsKey(ALL_CHANNEL_SCHEDULE)) {
                                tabsData.put(ALL_CHANNEL_SCHEDULE, liveStreams);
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
     * Builds up to three tabs from tabsData in a fixed order: previous streams, this resource's
     * schedule, then the schedule for all resources.
     */
    private void initializeTabs() {
        // This method is reached through the listener that the OkHttp callbacks drive, so all of
        // its view work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabHost = findViewById(R.id.video_player_tabs);
                // setup is required before adding tabs when a TabHost is found by id rather than
                // used through TabActivity.
                tabHost.setup();

                // A tab is added only when its key was stored, holds the expected type and the
                // list is not empty. For example, a failed previous-streams request leaves the key
                // absent, so that tab never appears and the schedule tab becomes the first one.
                if (tabsData.containsKey(PREVIOUS_LIVE_STREAMS) && tabsData.get(PREVIOUS_LIVE_STREAMS) instanceof PreviousLiveStreams) {
                    final PreviousLiveStreams previousLiveStreams = (PreviousLiveStreams) tabsData.get(PREVIOUS_LIVE_STREAMS);
                    if (previousLiveStreams.size() > 0) {
                        TabHost.TabSpec previousLiveStreamsTab = tabHost.newTabSpec("Previous Live Streams");
                        // The content factory does not inflate a layout; it reuses the tab layout
                        // that already exists inside the activity's layout, found by id, and sets
                        // up its list there.
                        previousLiveStreamsTab.setContent(new TabHost.TabContentFactory() {
                            @Override
                            public View createTabContent(String s) {
                                LinearLayout previousStreamsTab = findViewById(R.id.previous_streams_tab);
                                PreviousStreamsListAdapter adapter = new PreviousStreamsListAdapter(LiveVideoPlayerActivity.this, previousLiveStreams);
                                NestedListView previousStreamsList = previousStreamsTab.findViewById(R.id.previous_streams_list_view);
                                // Makes the nested list itself non-focusable.
                                previousStreamsList.setFocusable(false);
                                previousStreamsList.setAdapter(adapter);
                                previousStreamsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        // Position i indexes the same list that was given to the
                                        // adapter, so the clicked row maps to its
                                        // PreviousLiveStream, which is passed on to
                                        // RecordedVideoPlayerActivity.
                                        PreviousLiveStream previousLiveStream = previousLiveStreams.get(i);
                                        mFirebaseAnalytics.logEvent("click_rec_stream_live_player", null);
                                        Analytics.logEvent("click_rec_stream_live_player");
                                        Intent videoPlayerIntent = new Intent(LiveVideoPlayerActivity.this, RecordedVideoPlayerActivity.class);
                                        videoPlayerIntent.putExtra("previous_live_stream_obj", previousLiveStream);
                                        startActivity(videoPlayerIntent);
                                    }
                                });
                                return previousStreamsTab;
                            }
                        });
                        previousLiveStreamsTab.setIndicator("Previous Live Streams");
                        tabHost.addTab(previousLiveStreamsTab);
                    }
                }

                if (tabsData.containsKey(CURRENT_CHANNEL_SCHEDULE) && tabsData.get(CURRENT_CHANNEL_SCHEDULE) instanceof LiveStreamSchedules) {
                    final LiveStreamSchedules currentChannelSchedule = (LiveStreamSchedules) tabsData.get(CURRENT_CHANNEL_SCHEDULE);
                    if (currentChannelSchedule.size() > 0) {
                        // The tag and the indicator both use the current stream's resource name,
                        // so the label reads Schedule for followed by that name.
                        TabHost.TabSpec currentChannelScheduleTab = tabHost.newTabSpec("Schedule for " + liveStream.resourceName);
                        currentChannelScheduleTab.setContent(new TabHost.TabContentFactory() {
                            @Override
                            public View createTabContent(String s) {
                                LinearLayout currentChannelScheduleTab = findViewById(R.id.current_channel_schedule_tab);
                                LiveStreamSchedulesListAdapter adapter = new LiveStreamSchedulesListAdapter(LiveVideoPlayerActivity.this, currentChannelSchedule);
                                NestedListView currentChannelScheduleList = currentChannelScheduleTab.findViewById(R.id.current_channel_schedule_list_view);
                                currentChannelScheduleList.setFocusable(false);
                                currentChannelScheduleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // Fills the shared dialogLayout with this schedule's
                                        // fields and then shows it in a MaterialDialog with a
                                        // Close button. The true argument to customView wraps the
                                        // view in a scroll view.
                                        final LiveStreamSchedule schedule = currentChannelSchedule.get(position);
                                        mFirebaseAnalytics.logEvent("click_schedule_live_player", null);
                                        Analytics.logEvent("click_schedule_live_player");

                                        TextView dialogResourceName = dialogLayout.findViewById(R.id.schedule_dialog_resource_name);
                                        TextView dialogTitle = dialogLayout.findViewById(R.id.schedule_dialog_title);
                                        TextView dialogTimeTextView = dialogLayout.findViewById(R.id.schedule_dialog_scheduled_at);
                                        TextView dialogDescription = dialogLayout.findViewById(R.id.schedule_dialog_description);
                                        CircleImageView dialogResourceCover = dialogLayout.findViewById(R.id.schedule_dialog_resource_cover);

                                        dialogResourceName.setText(schedule.resourceName);
                                        dialogTitle.setText(schedule.name);
                                        dialogDescription.setText(schedule.description);
                                        try {
                                            // Parses scheduledAt in the device's default time zone
                                            // and adds TimeUtils.getTimezoneOffset() to the parsed
                                            // epoch milliseconds; the Timestamp wrap gives back
                                            // the same value as date.getTime(). The new pattern
                                            // then prints a 12-hour time, so a result at 14:05 is
                                            // shown as 02:05 PM after the month and day.
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                                            Date date = dateFormat.parse(schedule.scheduledAt);
                                            long startTime = new Timestamp(date.getTime()).getTime() + TimeUtils.getTimezoneOffset();
                                            Date startDate = new Date(startTime);
                                            dateFormat = new SimpleDateFormat("MMM d, hh:mm a", Locale.getDefault());
                                            dialogTimeTextView.setText(getString(R.string.live_stream_starts_on, dateFormat.format(startDate)));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                            Apm.reportException(e);
                                        }
                                        // The placeholder drawable is shown while the image loads,
                                        // when loading fails, and when resourceCover is null.
                                        RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.placeholder).error(R.drawable.placeholder).fallback(R.drawable.placeholder);
                                        Glide.with(LiveVideoPlayerActivity.this).load(schedule.resourceCover).apply(requestOptions).into(dialogResourceCover);

                                        new MaterialDialog.Builder(LiveVideoPlayerActivity.this).customView(dialogLayout, true).positiveText("Close").show();
                                    }
                                });
                                currentChannelScheduleList.setAdapter(adapter);
                                return currentChannelScheduleTab;
                            }
                        });
                        currentChannelScheduleTab.setIndicator("Schedule for " + liveStream.resourceName);
                        tabHost.addTab(currentChannelScheduleTab);
                    }
                }

                // Works like the schedule tab above, but over all resources; its click handler
                // fills and shows the same shared dialog.
                if (tabsData.containsKey(ALL_CHANNEL_SCHEDULE) && tabsData.get(ALL_CHANNEL_SCHEDULE) instanceof LiveStreamSchedules) {
                    final LiveStreamSchedules allChannelsSchedule = (LiveStreamSchedules) tabsData.get(ALL_CHANNEL_SCHEDULE);
                    if (allChannelsSchedule.size() > 0) {
                        TabHost.TabSpec allChannelsScheduleTab = tabHost.newTabSpec("All schedule");
                        allChannelsScheduleTab.setContent(new TabHost.TabContentFactory() {
                            @Override
                            public View createTabContent(String s) {
                                LinearLayout allChannelsScheduleTab = findViewById(R.id.all_channels_schedule_tab);
                                LiveStreamSchedulesListAdapter adapter = new LiveStreamSchedulesListAdapter(LiveVideoPlayerActivity.this, allChannelsSchedule);
                                NestedListView allChannelsScheduleList = allChannelsScheduleTab.findViewById(R.id.all_channels_schedule_list_view);
                                allChannelsScheduleList.setFocusable(false);
                                allChannelsScheduleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        final LiveStreamSchedule schedule = allChannelsSchedule.get(position);
                                        mFirebaseAnalytics.logEvent("click_schedule_live_player", null);
                                        Analytics.logEvent("click_schedule_live_player");

                                        TextView dialogResourceName = dialogLayout.findViewById(R.id.schedule_dialog_resource_name);
                                        TextView dialogTitle = dialogLayout.findViewById(R.id.schedule_dialog_title);
                                        TextView dialogTimeTextView = dialogLayout.findViewById(R.id.schedule_dialog_scheduled_at);
                                        TextView dialogDescription = dialogLayout.findViewById(R.id.schedule_dialog_description);
                                        CircleImageView dialogResourceCover = dialogLayout.findViewById(R.id.schedule_dialog_resource_cover);

                                        dialogResourceName.setText(schedule.resourceName);
                                        dialogTitle.setText(schedule.name);
                                        dialogDescription.setText(schedule.description);
                                        try {
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                                            Date date = dateFormat.parse(schedule.scheduledAt);
                                            long startTime = new Timestamp(date.getTime()).getTime() + TimeUtils.getTimezoneOffset();
                                            Date startDate = new Date(startTime);
                                            dateFormat = new SimpleDateFormat("MMM d, hh:mm a", Locale.getDefault());
                                            dialogTimeTextView.setText(getString(R.string.live_stream_starts_on, dateFormat.format(startDate)));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                            Apm.reportException(e);
                                        }
                                        RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.placeholder).error(R.drawable.placeholder).fallback(R.drawable.placeholder);
                                        Glide.with(LiveVideoPlayerActivity.this).load(schedule.resourceCover).apply(requestOptions).into(dialogResourceCover);

                                        new MaterialDialog.Builder(LiveVideoPlayerActivity.this).customView(dialogLayout, true).positiveText("Close").show();
                                    }
                                });
                                allChannelsScheduleList.setAdapter(adapter);
                                return allChannelsScheduleTab;
                            }
                        });
                        allChannelsScheduleTab.setIndicator("All schedule");
                        tabHost.addTab(allChannelsScheduleTab);
                    }
                }
            }
        });
    }

    /**
     * Binds each detail view once: a field that is still null has not been looked up yet, so
     * repeated calls leave views that are already filled alone. name and viewCount are hidden when
     * null or empty, and description is hidden when empty.
     */
    private void initializeDetails() {
        if (resourceCover == null) {
            resourceCover = findViewById(R.id.vp_live_stream_resource_thumbnail);
            // A null or empty cover URL loads the placeholder drawable instead, so the image never
            // stays blank.
            if (liveStream.resourceCover != null && !liveStream.resourceCover.isEmpty()) {
                Glide.with(LiveVideoPlayerActivity.this).load(liveStream.resourceCover).into(resourceCover);
            } else {
                Glide.with(LiveVideoPlayerActivity.this).load(R.drawable.placeholder).into(resourceCover);
            }
        }

        if (resourceName == null) {
            resourceName = findViewById(R.id.vp_live_stream_resource_name);
            resourceName.setText(liveStream.resourceName);
        }

        if (name == null) {
            name = findViewById(R.id.vp_live_stream_title);
            if (liveStream.name != null && !liveStream.name.isEmpty()) {
                name.setText(liveStream.name);
            } else {
                name.setVisibility(View.GONE);
            }
        }

        if (description == null) {
            description = findViewById(R.id.vp_live_stream_description);
            if (!liveStream.description.isEmpty()) {
                description.setText(liveStream.description);
            } else {
                description.setVisibility(View.GONE);
            }
        }

        if (viewsCount == null) {
            viewsCount = findViewById(R.id.vp_live_stream_view_count);
            if (liveStream.viewCount != null && !liveStream.viewCount.isEmpty()) {
                viewsCount.setText(liveStream.viewCount);
            } else {
                viewsCount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Exo player error handlers
     */

    private void handleSourceError(final String errorMessage) {
        // Posted to the UI thread, where it hides the spinner if it is showing, reports the
        // message to Apm and shows a generic error text in place of the video.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (exoProgressBar.getVisibility() == View.VISIBLE) {
                    exoProgressBar.setVisibility(View.GONE);
                }
                // Apm receives the raw exception message, while the user sees only the generic
                // string resource.
                Apm.reportException(new Exception(errorMessage));
                playerErrorMessage.setText(R.string.player_error_occurred);
                playerErrorMessage.setVisibility(View.VISIBLE);
            }
        });
    }

    private void handleRenderError(final String errorMessage) {
        // Same steps as handleSourceError; only the error type that leads here is different.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (exoProgressBar.getVisibility() == View.VISIBLE) {
                    exoProgressBar.setVisibility(View.GONE);
                }
                Apm.reportException(new Exception(errorMessage));
                playerErrorMessage.setText(R.string.player_error_occurred);
                playerErrorMessage.setVisibility(View.VISIBLE);
            }
        });
    }

    private void handleUnexpectedError(final String errorMessage) {
        // Same steps again, for errors of the unexpected type.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (exoProgressBar.getVisibility() == View.VISIBLE) {
                    exoProgressBar.setVisibility(View.GONE);
                }
                Apm.reportException(new Exception(errorMessage));
                playerErrorMessage.setText(R.string.player_error_occurred);
                playerErrorMessage.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Builds a fresh SimpleExoPlayer for liveRTMPUrl and starts playback once it is ready. Each
     * call creates a new player, so the lifecycle methods pair every call with releasePlayer.
     */
    private void initializePlayer() {

        // With no URL only a toast is shown; player stays null and nothing is bound to the view.
        if (liveStream.liveRTMPUrl == null || liveStream.liveRTMPUrl.isEmpty()) {
            Toast.makeText(this, "Live stream could not be played", Toast.LENGTH_LONG).show();
            return;
        }

        // 1. Create a default TrackSelector
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // Adaptive selection uses the bandwidth meter's estimates to choose among the available
        // video tracks.
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

        // 2. Create an ExoPlayer
        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);

        // 2.1 Add player listener
        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            }

            @Override
            public void onTracksChanged(
                    TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

                // Only the start of loading is logged; a change to not loading does nothing.
                if (isLoading) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "Loading video");
                        }
                    });
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                // READY hides the spinner and shows liveStatus, and BUFFERING shows the spinner
                // again. Other states, such as IDLE or ENDED, leave the views as they are.
                switch (playbackState) {
                    case Player.STATE_READY:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                exoProgressBar.setVisibility(View.GONE);
                                liveStatus.setVisibility(View.VISIBLE);
                            }
                        });
                        break;
                    case Player.STATE_BUFFERING:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                exoProgressBar.setVisibility(View.VISIBLE);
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
                // Routes each error by type to the matching handler, passing the message of the
                // underlying cause, which may be null. Types not listed here are ignored.
                switch (error.type) {
                    case ExoPlaybackException.TYPE_SOURCE:
                        handleSourceError(error.getSourceException().getMessage());
                        break;
                    case ExoPlaybackException.TYPE_RENDERER:
                        handleRenderError(error.getRendererException().getMessage());
                        break;
                    case ExoPlaybackException.TYPE_UNEXPECTED:
                        handleUnexpectedError(error.getUnexpectedException().getMessage());
                        break;
                }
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

        // 3. Bind player with the view
        playerView.setPlayer(player);

        // 4. Create DataSourceFactory
        RtmpDataSourceFactory rtmpDataSourceFactory = new RtmpDataSourceFactory();

        // 5. Create MediaSource
        MediaSource videoSource =
                new ExtractorMediaSource.Factory(rtmpDataSourceFactory)
                        .createMediaSource(Uri.parse(liveStream.liveRTMPUrl));

        // 6. Prepare the player with the source.
        player.prepare(videoSource);
        // With playWhenReady set to true, playback begins as soon as the prepared player reaches
        // READY, with no user action.
        player.setPlayWhenReady(true);
    }

    private void releasePlayer() {
        // The null check makes repeated calls harmless, and clearing the field lets onResume see
        // that a new player is needed.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void initFullScreenDialog() {

        // Back inside the fullscreen dialog first returns playerView to its wrapper when
        // fullscreen is active. The dialog's own back handling then closes it.
        fullscreenDialog = new Dialog(this, R.style.Theme_AppCompat_Light_NoActionBar_FullScreen) {
            @Override
            public void onBackPressed() {
                if (exoPlayerFullscreen)
                    closeFullscreenDialog();
                super.onBackPressed();
            }
        };
    }

    private void openFullscreenDialog() {

        // A view can have only one parent, so it is detached from playerWrapper before it is added
        // to the dialog to fill the whole screen.
        playerWrapper.removeView(playerView);
        fullscreenDialog.addContentView(playerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        exoPlayerFullscreen = true;
        fullscreenDialog.show();
    }

    private void closeFullscreenDialog() {

        ((ViewGroup) playerView.getParent()).removeView(playerView);
        // The view is removed from the dialog's content parent first and then added back as the
        // last child of playerWrapper with default layout params.
        playerWrapper.addView(playerView);
        exoPlayerFullscreen = false;
        fullscreenDialog.dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "Configuration called");
        // Orientation drives fullscreen: landscape moves the player into the dialog and portrait
        // moves it back. The flag checks stop a repeated callback for the same orientation from
        // moving the view twice, and other orientation values change nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(TAG, "Portrait mode");
            if (exoPlayerFullscreen) {
                closeFullscreenDialog();
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!exoPlayerFullscreen) {
                Log.d(TAG, "Landscape mode");
                openFullscreenDialog();
            }
        }

    }

    // Activity implementations
    @Override
    public void onStart() {
        super.onStart();
        // Above SDK 23 the player lives from onStart to onStop, while at 23 and below it lives
        // from onResume to onPause. For example, on SDK 26 onStart builds the player and onStop
        // releases it.
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // At SDK 23 and below this always runs, because onPause released the player. Above 23
        // onStart has normally built it already, so this runs only when player is still null, for
        // example after an empty URL.
        if ((Util.SDK_INT <= 23 || player == null)) {
            initializePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume on older SDKs, so each pause drops the player and the next resume
        // builds a new one.
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onStart on newer SDKs. After the release player is null again, so the next
        // onStart builds a fresh one.
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

}
