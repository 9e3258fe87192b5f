/*
 * Shows a home feed that pages through current live streams and, once the server returns an empty
 * live page, continues with pages of previous streams, all in one RecyclerView. onCreateView and
 * the swipe-to-refresh handler start a first-page load, whose result builds a new FeedAdapter in
 * initializeLiveStreamListView. Scrolling near the end triggers the load-more methods, whose
 * results go through appendToFeedView. Two offsets, the running item count, the live-exhausted
 * flag and the static loading flag are shared by these paths and updated from network callbacks,
 * while every view change is posted to the UI thread through the attached activity. Tapping a
 * stream item opens the live or recorded player with the stream object as an intent extra.
 */
package com.tormetor.xedflixedu.com.tormetor.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormetor.apm.Apm;
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.com.tormetor.live_stream.LiveStream;
import com.tormetor.xedflixedu.com.tormetor.live_stream.LiveStreamGateway;
import com.tormetor.xedflixedu.com.tormetor.live_stream.LiveStreams;
import com.tormetor.xedflixedu.com.tormetor.live_stream.PreviousLiveStream;
import com.tormetor.xedflixedu.com.tormetor.live_stream.PreviousLiveStreams;
import com.tormetor.xedflixedu.com.tormetor.player.LiveVideoPlayerActivity;
import com.tormetor.xedflixedu.com.tormetor.player.RecordedVideoPlayerActivity;
import com.tormetor.xedflixedu.com.tormetor.utils.EndlessRecyclerViewScrollListener;
import com.tormetor.xedflixedu.com.tormetor.utils.RandomNumber;
import com.tormetor.xedflixedu.com.tormetor.vendor.analytics.Analytics;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be attached to a context that implements OnFragmentInteractionListener, or onAttach throws
 * a RuntimeException.
 */
public class HomeFragment extends Fragment {
    private static final String TAG = "HomeFragment";
    private HomePageLazyAdapter adapter;
    /**
     * Page size for live streams, sent as the limit parameter. liveStreamsLoadOffset grows by this
     * amount after each non-empty page, whatever the page's actual item count.
     */
    private static final int LIVE_STREAM_ITEMS_LIMIT = 10;
    /**
     * Page size for previous streams, sent as the limit parameter. previousStreamsLoadOffset grows
     * by this amount after every successful response, even an empty one.
     */
    private static final int PREVIOUS_STREAM_ITEMS_LIMIT = 10;

    private ProgressBar progressBar;
    private TextView dataUnavailability;
    private TextView errorMessage;
    private Activity activity;
    private RecyclerView feedListView;
    private FeedAdapter feedAdapter;
    private LinearLayoutManager feedItemsLayoutManager;
    private LinearLayout dialogLayout;
    /**
     * Offset sent with the next live-stream request. For example, after two non-empty pages it is
     * 20, so the third request sends offset=20 with limit=10. The refresh handler resets it to
     * zero.
     */
    private int liveStreamsLoadOffset = 0;
    private int previousStreamsLoadOffset = 0;
    /**
     * Count of stream items received since the last refresh, not counting the nudge items inserted
     * into the list. A value of zero tells loadPreviousStreams to build a new list rather than
     * append. It is atomic because network callbacks update it.
     */
    private AtomicInteger totalItems;
    private int nudgeInsertionCount = 0;
    /**
     * Guards against overlapping load-more requests. Because it is static, every HomeFragment
     * instance in the process shares one flag.
     */
    private static boolean isLoadingMore;
    /**
     * Set once a live-stream page comes back empty, after which both load paths go straight to
     * previous streams. Only onCreate creates it as false again, so a refresh leaves it set.
     */
    private AtomicBoolean isLiveStreamsCountZero;
    private FirebaseAnalytics mFirebaseAnalytics;

    SwipeRefreshLayout swipeRefreshLayout;

    private OnFragmentInteractionListener mListener;

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }
    private static final String OK_HTTP_CLIENT = "ok_http_client";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logEvent("visit_home");
        // These are created here rather than in onCreateView, so a recreated view keeps the counts
        // held by this fragment instance.
        totalItems = new AtomicInteger(0);
        isLiveStreamsCountZero = new AtomicBoolean(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        progressBar = view.findViewById(R.id.live_streams_loading);

        swipeRefreshLayout = view.findViewById(R.id.home_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both offsets and the item count restart before reloading, so the refresh asks for
                // page one of each feed again and builds the list anew.
                liveStreamsLoadOffset = 0;
                previousStreamsLoadOffset = 0;
                totalItems.set(0);
                // isLiveStreamsCountZero is not cleared here, so once live streams have run out a
                // refresh reloads only previous streams, starting from offset zero.
                loadLiveStreams();
            }
        });
        errorMessage = view.findViewById(R.id.live_stream_error_message);
        // Hidden until a first-page load fails. initializeLiveStreamListView hides it again on a
        // later success.
        errorMessage.setVisibility(View.GONE);

        dataUnavailability = view.findViewById(R.id.live_streams_not_available);
        dataUnavailability.setVisibility(View.GONE);

        feedListView = view.findViewById(R.id.feed_list_view);
        // Starts the first-page load. Its callback relies on progressBar, errorMessage,
        // dataUnavailability, swipeRefreshLayout and feedListView, which are all found above, so
        // this call has to stay last.
        loadLiveStreams();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context supplies the activity used to post UI work and the Firebase
        // instance that the click handler later logs to.
        if (context instanceof Activity){
           this.activity =(Activity) context;
           mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
           mFirebaseAnalytics.logEvent("visit_home", null);
        }
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With activity cleared, callbacks that finish after detach return at their activity null
        // checks and skip all UI work.
        activity = null;
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Handles first-page failures. It shows the error text, stops the refresh spinner and removes
     * the adapter so an older list does not cover the message. It touches views, so it must run on
     * the UI thread.
     */
    private void dataLoadError() {
        errorMessage.setText(R.string.error_loading_live_streams);
        errorMessage.setVisibility(View.VISIBLE);
        if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
        if (feedListView.getAdapter() != null) {
            feedListView.setAdapter(null);
        }
    }

    /**
     * Handles load-more failures with only a toast, leaving the list already shown in place.
     */
    private void dataLoadMoreError() {
        Toast.makeText(getContext(), "Error loading data", Toast.LENGTH_LONG).show();
    }

    /**
     * Fetches one page of live streams at the current offset. A non-empty page builds a fresh list
     * through initializeLiveStreamListView. An empty page marks live streams as exhausted and
     * moves on to the first previous-stream load. A failed request, a non-success status or
     * unparsable JSON hides the progress bar and shows the full error.
     */
    private void loadLiveStreams() {
        if (!isLiveStreamsCountZero.get()) {
            progressBar.setVisibility(View.VISIBLE);
            HashMap<String, String> params = new HashMap<>();
            params.put("limit", String.valueOf(LIVE_STREAM_ITEMS_LIMIT));
            params.put("offset", String.valueOf(liveStreamsLoadOffset));
            LiveStreamGateway.loadLiveStreams(params, new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // The callback may run off the main thread, so view changes are posted with
                    // runOnUiThread and skipped when the fragment has been detached.
                    Apm.reportException(e);
                    Log.d(TAG, "Request failure - URL:" + call.request().url());
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            dataLoadError();
                        }
                    });
                }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {
                    ResponseBody responseBody = response.body();
                    if(responseBody != null) {
                        // string() consumes the body, so it is read once and the same text is used
                        // for logging and parsing.
                        String responseString = responseBody.string();
                        Log.d(TAG, responseString);
                        JSONObject responseJson = new JSONObject(responseString);
                        // getString throws JSONException when status is missing; that case ends up
                        // in the catch below as a load error.
                        if (responseJson.getString("status").equals("success")) {
                            JSONArray responseData = responseJson.getJSONArray("data");
                            if (responseData.length() > 0) {
                                LiveStreams liveStreams = LiveStreams.createFromJsonArray(responseData);
                                // The offset moves by the page size, not by the items received, so
                                // a page of 4 still takes it from 0 to 10.
                                liveStreamsLoadOffset += LIVE_STREAM_ITEMS_LIMIT;
                                HomePageListItems homePageListItems = HomePageListItems.createFor(liveStreams);
                                initializeLiveStreamListView(homePageListItems);
                            } else {
                                // An empty page ends the live phase for good.
                                // previousStreamsLoadOffset is still zero here after a refresh or
                                // the first load.
                                isLiveStreamsCountZero.set(true);
                                loadPreviousStreams();
                            }
                        } else {
                            Log.d(TAG, "Get Live streams failed: " + responseJson.toString());
                            Apm.reportException(new Exception("Get Live streams failed: " + responseJson.toString()));
                            if (activity == null) return;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    dataLoadError();
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    // Reached on text that is not JSON or on missing status or data keys. It is
                    // reported through Apm.reportException and shown as the full-screen error.
                    e.printStackTrace();
                    Apm.reportException(e);
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            dataLoadError();
                        }
                    });
                }
                }
            });
        } else {
            // Reached only after live streams have run out: the first page of previous streams.
            loadPreviousStreams();
        }
    }

    /**
     * Same live request as loadLiveStreams, but used for scroll paging. Results are appended
     * instead of replacing the list, errors only show a toast, and isLoadingMore stays true while
     * the request is in flight so the scroll listener does not start a second one.
     */
    private void loadMoreLiveStreams() {
        if (!isLiveStreamsCountZero.get()) {

            Log.d(TAG, "LOADING MORE");
            // Set before the request and cleared on each completion path below. On the empty-page
            // path, loadMorePreviousStreams sets it again and later clears it.
            isLoadingMore = true;
            HashMap<String, String> params = new HashMap<>();
            params.put("limit", String.valueOf(LIVE_STREAM_ITEMS_LIMIT));
            params.put("offset", String.valueOf(liveStreamsLoadOffset));
            LiveStreamGateway.loadLiveStreams(params, new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Apm.reportException(e);
                    Log.d(TAG, "Request failure - URL:" + call.request().url());
                    // Cleared before the activity check, so a detached fragment does not leave the
                    // shared flag stuck and paging blocked.
                    isLoadingMore = false;
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            dataLoadMoreError();
                        }
                    });
                }
                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    try {
                        ResponseBody responseBody = response.body();
                        if(responseBody != null) {
                            String responseString = responseBody.string();
                            Log.d(TAG, responseString);
                            JSONObject responseJson = new JSONObject(responseString);
                            if (responseJson.getString("status").equals("success")) {
                                JSONArray responseData = responseJson.getJSONArray("data");
                                if (responseData.length() > 0) {
                                    LiveStreams liveStreams = LiveStreams.createFromJsonArray(responseData);
                                    // Advanced on the callback thread before appendToFeedView
                                    // posts the new items, so the next scroll load already sees
                                    // the new offset.
                                    liveStreamsLoadOffset += LIVE_STREAM_ITEMS_LIMIT;
                                    HomePageListItems homePageListItems = HomePageListItems.createFor(liveStreams);
                                    appendToFeedView(homePageListItems);
                                    isLoadingMore = false;
                                } else {
                                    // The live phase ends in the middle of a scroll, and the same
                                    // scroll continues with previous streams at their own offset.
                                    isLiveStreamsCountZero.set(true);
                                    loadMorePreviousStreams();
                                }
                            } else {
                                Log.d(TAG, "Get Live streams failed: " + responseJson.toString());
                                Apm.reportException(new Exception("Get Live streams failed: " + responseJson.toString()));
                                isLoadingMore = false;
                                if (activity == null) return;
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        dataLoadMoreError();
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Apm.reportException(e);
                        isLoadingMore = false;
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                dataLoadMoreError();
                            }
                        });
                    }
                }
            });
        } else {
            // Live streams are already exhausted, so scroll paging continues with the next page of
            // previous streams.
            loadMorePreviousStreams();
        }
    }

    /**
     * Fetches a page of previous streams at the current offset. With totalItems at zero, as after
     * a refresh or the first load with no live streams, it builds a new list, and an empty page
     * then shows the no-data text. Otherwise it appends to the list already shown.
     */
    private void loadPreviousStreams() {
        progressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("limit", String.valueOf(PREVIOUS_STREAM_ITEMS_LIMIT));
        params.put("offset", String.valueOf(previousStreamsLoadOffset));
        LiveStreamGateway.loadPreviousStreams(params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Apm.reportException(e);
                Log.d(TAG, "Request failure - URL:" + call.request().url());
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        dataLoadError();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    ResponseBody responseBody = response.body();
                    if(responseBody != null) {
                        String responseString = responseBody.string();
                        Log.d(TAG, responseString);
                        JSONObject responseJson = new JSONObject(responseString);
                        if (responseJson.getString("status").equals("success")) {
                            // The offset moves before data is read, so a response without a data
                            // key still advances it (from 0 to 10, say) before the JSONException
                            // is caught.
                            previousStreamsLoadOffset += PREVIOUS_STREAM_ITEMS_LIMIT;
                            PreviousLiveStreams previousLiveStreams = PreviousLiveStreams.createFromJsonArray(responseJson.getJSONArray("data"));
                            HomePageListItems homePageListItems = HomePageListItems.createFor(previousLiveStreams);
                            // Zero means nothing has been shown since the last refresh, so a new
                            // adapter is needed. Otherwise the page joins the existing list.
                            if (totalItems.get() == 0) {
                                Log.d(TAG, "Calling initialize: " + totalItems.get());
                                initializeLiveStreamListView(homePageListItems);
                            } else {
                                appendToFeedView(homePageListItems);
                            }
                        } else {
                            Log.d(TAG, "Get Previous Live streams failed: " + responseJson.toString());
                            Apm.reportException(new Exception("Get Previous Live streams failed: " + responseJson.toString()));
                            if (activity == null) return;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    dataLoadError();
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Apm.reportException(e);
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            dataLoadError();
                        }
                    });
                }
            }
        });
    }

    /**
     * Scroll-paging counterpart of loadPreviousStreams. It always appends, never rebuilds the
     * list, shows only a toast on errors, and clears isLoadingMore on each completed path.
     */
    private void loadMorePreviousStreams() {
        Log.d(TAG, "LOADING MORE PREVIOUS");
        isLoadingMore = true;
        HashMap<String, String> params = new HashMap<>();
        params.put("limit", String.valueOf(PREVIOUS_STREAM_ITEMS_LIMIT));
        params.put("offset", String.valueOf(previousStreamsLoadOffset));
        LiveStreamGateway.loadPreviousStreams(params, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Apm.reportException(e);
                Log.d(TAG, "Request failure - URL:" + call.request().url());
                isLoadingMore = false;
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        dataLoadMoreError();
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {
                    ResponseBody responseBody = response.body();
                    if(responseBody != null) {
                        String responseString = responseBody.string();
                        Log.d(TAG, responseString);
                        JSONObject responseJson = new JSONObject(responseString);
                        if (responseJson.getString("status").equals("success")) {
                            // Advanced even when data is empty, so repeated scrolls at the end of
                            // the list keep asking for later offsets, such as 30, then 40.
                            previousStreamsLoadOffset += PREVIOUS_STREAM_ITEMS_LIMIT;
                            PreviousLiveStreams previousLiveStreams = PreviousLiveStreams.createFromJsonArray(responseJson.getJSONArray("data"));
                            HomePageListItems homePageListItems = HomePageListItems.createFor(previousLiveStreams);
                            // An empty page reaches here too; appendToFeedView then only hides the
                            // progress bar and the refresh spinner.
                            appendToFeedView(homePageListItems);
                            isLoadingMore = false;
                        } else {
                            Log.d(TAG, "Get Previous Live streams failed: " + responseJson.toString());
                            Apm.reportException(new Exception("Get Previous Live streams failed: " + responseJson.toString()));
                            isLoadingMore = false;
                            if (activity == null) return;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    dataLoadMoreError();
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Apm.reportException(e);
                    isLoadingMore = false;
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            dataLoadMoreError();
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds a new layout manager, adapter and scroll listener around the given items, replacing
     * any list already shown. The count is updated on the calling thread and the rest runs on the
     * UI thread, which always ends by hiding the progress bar and stopping the refresh spinner.
     */
    public void initializeLiveStreamListView(final HomePageListItems homePageListItems) {
        Log.d(TAG, "Initializing");
        Log.d(TAG, "Total Items: " + String.valueOf(totalItems.get()));
        // Added before the nudges are inserted, so totalItems counts stream items only. An empty
        // page adds nothing and leaves the zero check below true.
        totalItems.addAndGet(homePageListItems.size());
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
            errorMessage.setVisibility(View.GONE);
            if (homePageListItems.size() > 0) {
                HomePageListItem whatsAppNudgeHomePageItem = new HomePageListItem(null, HomePageListItemType.WHATSAPP_SHARE_NUDGE);
                // Each nudge is placed at a position drawn between 0 and size - 1 of the list as
                // it then stands, so the bounds widen by one per insert. With 10 streams they are
                // 0..9, then 0..10, then 0..11, ending with 13 items.
                homePageListItems.add(RandomNumber.randomNumberInRange(0, homePageListItems.size() - 1),
                        whatsAppNudgeHomePageItem);
                HomePageListItem registerNudgeHomePageItem = new HomePageListItem(null, HomePageListItemType.REGISTER_NUDGE);
                homePageListItems.add(RandomNumber.randomNumberInRange(0, homePageListItems.size() - 1),
                        registerNudgeHomePageItem);

                HomePageListItem fbNudgeHomePageItem = new HomePageListItem(null, HomePageListItemType.FB_SHARE_NUDGE);
                homePageListItems.add(RandomNumber.randomNumberInRange(0,homePageListItems.size()-1), fbNudgeHomePageItem);
                dataUnavailability.setVisibility(View.GONE);
                // The application context is used here, so the layout manager does not refer to
                // the activity itself.
                feedItemsLayoutManager = new LinearLayoutManager(activity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
                feedListView.setLayoutManager(feedItemsLayoutManager);
                feedAdapter = new FeedAdapter(activity, homePageListItems);
                feedAdapter.setClickListener(new FeedAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // position indexes the homePageListItems captured here, nudges included.
                        // Nudge types match no case, so tapping one does nothing in this handler.
                        HomePageListItem homePageListItem = homePageListItems.get(position);
                        switch (homePageListItem.type) {
                            case LIVE_STREAM:
                                Analytics.logEvent("click_live_stream_home");
                                mFirebaseAnalytics.logEvent("click_live_stream_home", null);
                                // The cast holds because LIVE_STREAM items are built from
                                // LiveStreams; nudge items carry a null item and never reach this
                                // case.
                                LiveStream liveStream = (LiveStream) homePageListItem.item;
                                Intent videoIntent = new Intent(activity.getApplicationContext(), LiveVideoPlayerActivity.class);
                                // The stream object travels as an extra under this key, and the
                                // player activity has to read it with the same key.
                                videoIntent.putExtra("live_stream_obj", liveStream);
                                activity.startActivity(videoIntent);
                                break;
                            case PREVIOUS_LIVE_STREAM:
                                Analytics.logEvent("click_rec_stream_home");
                                mFirebaseAnalytics.logEvent("click_rec_stream_home", null);
                                PreviousLiveStream previousLiveStream = (PreviousLiveStream) homePageListItem.item;
                                Intent previousVideoIntent = new Intent(activity.getApplicationContext(), RecordedVideoPlayerActivity.class);
                                previousVideoIntent.putExtra("previous_live_stream_obj", previousLiveStream);
                                activity.startActivity(previousVideoIntent);
                                break;
                        }

                    }
                });

                // Old listeners are removed first, because a refresh comes back through here and
                // would otherwise stack listeners that each start a load.
                feedListView.clearOnScrollListeners();
                feedListView.addOnScrollListener(new EndlessRecyclerViewScrollListener(feedItemsLayoutManager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                        // Skips the request while one is in flight. loadMoreLiveStreams itself
                        // routes to previous streams once live ones have run out.
                        if (!isLoadingMore)
                            loadMoreLiveStreams();
                    }
                });
                feedListView.setItemAnimator(new DefaultItemAnimator());
                feedListView.setAdapter(feedAdapter);
                } else {
                // An empty page shows the no-data text only when nothing has been received since
                // the last refresh. The adapter is removed so an older list does not stay under
                // the message.
                if (totalItems.get() == 0) {
                    feedListView.setAdapter(null);
                    dataUnavailability.setVisibility(View.VISIBLE);
                }
                }
            progressBar.setVisibility(View.GONE);
            if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Adds a page to the existing adapter, with the same three nudges inserted at random
     * positions. The items are counted before the null checks, so when no adapter exists yet or
     * the fragment is detached they are counted but never shown.
     */
    private void appendToFeedView(final HomePageListItems homePageListItems) {
        totalItems.addAndGet(homePageListItems.size());
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);
                // Unlike initializeLiveStreamListView, this stops the spinner without first
                // checking isRefreshing.
                swipeRefreshLayout.setRefreshing(false);
                if (homePageListItems.size() > 0) {
                    HomePageListItem whatsAppNudgeHomePageItem = new HomePageListItem(null, HomePageListItemType.WHATSAPP_SHARE_NUDGE);
                    homePageListItems.add(RandomNumber.randomNumberInRange(0, homePageListItems.size() - 1),
                            whatsAppNudgeHomePageItem);
                    HomePageListItem registerNudgeHomePageItem = new HomePageListItem(null, HomePageListItemType.REGISTER_NUDGE);
                    homePageListItems.add(RandomNumber.randomNumberInRange(0, homePageListItems.size() - 1),
                            registerNudgeHomePageItem);
                    HomePageListItem FBShareNudgeHomePageItem = new HomePageListItem(null, HomePageListItemType.FB_SHARE_NUDGE);
                    homePageListItems.add(RandomNumber.randomNumberInRange(0, homePageListItems.size() - 1),
                            FBShareNudgeHomePageItem);
                    // feedAdapter is created only by initializeLiveStreamListView, so it stays
                    // null until a first page has been shown on this fragment instance.
                    if (feedAdapter != null) {
                        feedAdapter.updateList(homePageListItems);
                    }
                }
            }
        });
    }
}
