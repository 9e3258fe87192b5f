/*
 * Shows a channels home screen with three horizontal lists: a paging carousel, trending channels
 * and recommended channels. onCreateView registers three named load events and starts one request
 * through ChannelsGateway. The response JSON is parsed into the three list fields, and the setup
 * methods then build each RecyclerView on the UI thread and complete their own event; the
 * listener's onCompletion then swaps the progress bar for the scroll view. A request failure, a
 * parse failure or an empty body goes through onError, which shows the error view instead. A tap
 * on a channel logs an analytics event and opens the player activity for that channel.
 */
package com.tormetor.xedflixedu.com.tormetor.channels;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.com.tormetor.utils.TaskCompletionListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelsHomeFragment extends Fragment {
    private static final String TAG = "ChannelsHomeFragment";
    /**
     * Set in onAttach and cleared in onDetach; onButtonPressed forwards only while it is non-null.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * The host activity while attached and null after onDetach. Every background path checks it
     * before touching views, and the setup methods use it to find views and as adapter context.
     */
    private Activity activity;

    // UI elements
    ProgressBar progressBar;
    ScrollView scrollView;
    TextView errorView;

    // Carousel
    CarouselList carouselItems;
    RecyclerView carouselView;
    CarouselAdapter carouselAdapter;
    LinearLayoutManager carouselLayoutManager;

    // Trending channels
    ChannelList trendingList;
    RecyclerView trendingView;
    ChannelListAdapter trendingListAdapter;
    LinearLayoutManager trendingLayoutManager;

    // Recommended channels
    ChannelList recommendedList;
    RecyclerView recommendedView;
    ChannelListAdapter recommendedListAdapter;
    LinearLayoutManager recommendedLayoutManager;

    FirebaseAnalytics firebaseAnalytics;

    /**
     * Tracks the three load events registered in onCreateView; each setup method completes its own
     * name, and onCompletion reveals the content.
     */
    TaskCompletionListener dataLoadListener;

    public ChannelsHomeFragment() {
        // Required empty public constructor
    }

    public static ChannelsHomeFragment newInstance() {
        return new ChannelsHomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_channels_home, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        errorView = (TextView) view.findViewById(R.id.errorView);
        // The progress bar and scroll view are looked up before the listener is built, because its
        // onCompletion uses them.
        dataLoadListener = new TaskCompletionListener() {
            @Override
            protected void onCompletion() {
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
            }
        };

        // These names must match the strings passed to completeEvent in setupChannelCarousel,
        // setupTrendingChannels and setupRecommendedChannels.
        dataLoadListener.addEvent("carousel");
        dataLoadListener.addEvent("trending");
        dataLoadListener.addEvent("recommended");
        // The events are registered before the request starts, so all three exist by the time any
        // setup method completes one.
        loadChannels();

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An Activity host is kept for UI-thread work and analytics, and is the listener when it
        // implements OnFragmentInteractionListener. Any other context must implement it, or
        // attaching throws.
        if (context instanceof Activity) {
            activity = (Activity) context;
            if (context instanceof OnFragmentInteractionListener) mListener = (OnFragmentInteractionListener) context;

            // Analytics is set up only for an Activity host. The click handlers that use
            // firebaseAnalytics are built only by the setup methods, and those run only while an
            // activity is held.
            firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            firebaseAnalytics.logEvent("visit_channels", null);
        } else if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With activity cleared, pending onError and initializeItems posts do nothing, and
        // goToPlayChannel ignores taps.
        mListener = null;
        activity = null;
    }

    /**
     * Logs the error code, then hides the progress bar and shows the error view if still attached.
     * JSON_PARSE_ERROR matches neither case, so it is not logged here, but it still shows the
     * error view.
     */
    private void onError(String errorCode) {
        switch (errorCode) {
            case "EMPTY_BODY":
                Log.d(TAG, "Empty body");
                break;
            case "LOAD_ERROR":
                Log.d(TAG, "Load error");
                break;
        }
        if (activity != null) {
            // Posted with runOnUiThread so the view changes run on the UI thread, whatever thread
            // delivers the network callback.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void loadChannels() {
        // Shown straight away; either onCompletion or onError hides it again.
        progressBar.setVisibility(View.VISIBLE);
        ChannelsGateway.loadChannels(ChannelsGateway.ChannelTypes.EDU, new Callback() {

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d(TAG, "Error loading channels");
                onError("LOAD_ERROR");
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                ResponseBody body = response.body();
                if (body != null) {
                    // string() reads the whole body into memory. An IOException from it is thrown
                    // out of onResponse and does not go through onError.
                    String responseString = body.string();
                    Log.d(TAG, responseString);
                    try {
                        // Expects an object holding a data object with three arrays: hero_items,
                        // trending_channels and recommended_channels. A missing key or a wrong
                        // type throws JSONException and shows the error view, and then nothing is
                        // displayed, even if earlier arrays parsed.
                        JSONObject responseObject = new JSONObject(responseString);
                        JSONObject data = responseObject.getJSONObject("data");

                        JSONArray carouselItemsJson = data.getJSONArray("hero_items");
                        carouselItems = CarouselList.createFromJsonArray(carouselItemsJson);

                        JSONArray trendingChannelsJson = data.getJSONArray("trending_channels");
                        trendingList = ChannelList.createFromJsonArray(trendingChannelsJson);

                        JSONArray recommendedChannelsJson = data.getJSONArray("recommended_channels");
                        recommendedList = ChannelList.createFromJsonArray(recommendedChannelsJson);

                        // Reached only when all three arrays parsed, so the setup methods see
                        // lists from this response.
                        initializeItems();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onError("JSON_PARSE_ERROR");
                    }

                } else {
                    onError("EMPTY_BODY");
                }
            }
        });
    }

    /**
     * Posts view setup to the UI thread. If the fragment was detached in the meantime, before or
     * after the post, the parsed lists are kept but never shown.
     */
    private void initializeItems() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity == null) return;
                    setupChannelCarousel();
                    setupTrendingChannels();
                    setupRecommendedChannels();
                }
            });
        }
    }

    private void setupChannelCarousel() {
        // Looked up through the host activity's view tree, so the fragment's layout must already
        // be attached to the activity when this runs.
        carouselView = (RecyclerView) activity.findViewById(R.id.channels_carousel);

        carouselLayoutManager = new LinearLayoutManager(activity.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        carouselView.setLayoutManager(carouselLayoutManager);

        carouselAdapter = new CarouselAdapter(activity.getApplicationContext(), carouselItems);
        // Only CHANNEL items react to taps; taps on any other carousel item type are ignored. The
        // position indexes carouselItems, the same list the adapter was built from.
        carouselAdapter.setClickListener(new CarouselAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                CarouselItem clickedItem = carouselItems.get(position);
                if (clickedItem.getType() == CarouselItem.Types.CHANNEL) {
                    Channel clickedChannel = (Channel) clickedItem.getItem();
                    Bundle params = new Bundle();
                    params.putString("channel_id", clickedChannel.getId());
                    firebaseAnalytics.logEvent("click_channel", params);
                    goToPlayChannel(clickedChannel);
                }
            }
        });

        carouselView.setAdapter(carouselAdapter);
        // PagerSnapHelper makes a fling stop with one item snapped in place, so the carousel moves
        // one item at a time.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(carouselView);

        // Completed after the adapter is set, so the content is revealed only once this list has
        // been bound.
        dataLoadListener.completeEvent("carousel");
    }

    private void setupTrendingChannels() {
        trendingView = (RecyclerView) activity.findViewById(R.id.channels_trending);

        trendingLayoutManager = new LinearLayoutManager(activity.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        trendingView.setLayoutManager(trendingLayoutManager);

        trendingListAdapter = new ChannelListAdapter(activity.getApplicationContext(), trendingList);
        // The position indexes trendingList, the list this adapter shows. A tap logs click_channel
        // with the channel id, then opens the player.
        trendingListAdapter.setClickListener(new ChannelListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Channel clickedChannel = trendingList.get(position);
                Bundle params = new Bundle();
                params.putString("channel_id", clickedChannel.getId());
                firebaseAnalytics.logEvent("click_channel", params);
                goToPlayChannel(clickedChannel);
            }
        });
        trendingView.setAdapter(trendingListAdapter);

        dataLoadListener.completeEvent("trending");
    }

    private void setupRecommendedChannels() {
        recommendedView = (RecyclerView) activity.findViewById(R.id.channels_recommended);

        recommendedLayoutManager = new LinearLayoutManager(activity.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        recommendedView.setLayoutManager(recommendedLayoutManager);

        recommendedListAdapter = new ChannelListAdapter(activity.getApplicationContext(), recommendedList);
        // Works the same as the trending handler, but it indexes recommendedList.
        recommendedListAdapter.setClickListener(new ChannelListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Channel clickedChannel = recommendedList.get(position);
                Bundle params = new Bundle();
                params.putString("channel_id", clickedChannel.getId());
                firebaseAnalytics.logEvent("click_channel", params);
                goToPlayChannel(clickedChannel);
            }
        });
        recommendedView.setAdapter(recommendedListAdapter);

        dataLoadListener.completeEvent("recommended");
    }

    /**
     * Does nothing after detach. The Channel object itself is put in the intent under
     * ChannelsGateway.CHANNEL_OBJECT, so Channel must be Parcelable or Serializable for this
     * putExtra call to compile.
     */
    private void goToPlayChannel(Channel channel) {
        if (activity != null) {
            Intent intent = new Intent(activity, ChannelVideoPlayer.class);
            intent.putExtra(ChannelsGateway.CHANNEL_OBJECT, channel);
            startActivity(intent);
        }
    }

    /**
     * Callback to the host; onButtonPressed forwards a Uri through it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
