/*
 * Runs a three-state screen: a spinner while loading, then either a message or a list.
 * onCreateView finds the three views and starts loadSchedules. The network callback reduces every
 * outcome to a LiveStreamSchedules or null and hands it to showSchedules. showSchedules uses the
 * activity field, set in onAttach and cleared in onDetach, both to reach the UI thread and to tell
 * whether the fragment is still attached.
 */
package com.tormetor.xedflixedu.com.tormetor.schedules;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tormetor.apm.Apm;
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.com.tormetor.live_stream.LiveStreamGateway;
import com.tormetor.xedflixedu.com.tormetor.live_stream.LiveStreamSchedules;
import com.tormetor.xedflixedu.com.tormetor.player.previous_live_streams.LiveStreamSchedulesListAdapter;
import com.tormetor.xedflixedu.com.tormetor.utils.TimeUtils;
import com.tormetor.xedflixedu.com.tormetor.vendor.analytics.Analytics;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the upcoming live streams of all channels. The host activity must implement
 * OnFragmentInteractionListener.
 */
public class ScheduleFragment extends Fragment {
    private static final String TAG = "ScheduleFragment";

    /**
     * Non-null only between onAttach and onDetach. A reply that arrives outside that window is
     * dropped by showSchedules.
     */
    private Activity activity;
    private ProgressBar progressBar;
    private TextView message;
    private ListView scheduleListView;

    private OnFragmentInteractionListener mListener;

    public static ScheduleFragment newInstance() {
        return new ScheduleFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);
        progressBar = view.findViewById(R.id.schedules_loading);
        message = view.findViewById(R.id.schedules_message);
        scheduleListView = view.findViewById(R.id.schedules_list_view);
        // Runs on every view creation, so each new view sends a fresh request rather than reusing
        // an earlier result.
        loadSchedules();
        return view;
    }

    /**
     * Asks for the schedules of every channel that start after now. The callback runs on an OkHttp
     * thread, so the views are changed on the UI thread, and not at all after onDetach.
     */
    private void loadSchedules() {
        progressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        // The current time from TimeUtils is sent as a decimal string and serves as the lower
        // bound of the query.
        params.put("scheduled_after", String.valueOf(TimeUtils.getCurrentUnixTimeUTC()));
        LiveStreamGateway.loadSchedules(params, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A connection failure is reported and then shown the same way as a bad reply, by
                // passing null.
                Apm.reportException(e);
                showSchedules(null);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Stays null unless the body exists, parses as JSON and has status "success". A
                // missing body, any other status, or a missing "status" or "data" key therefore
                // all end in the error text.
                LiveStreamSchedules schedules = null;
                try {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        JSONObject responseJson = new JSONObject(responseBody.string());
                        if (responseJson.getString("status").equals("success")) {
                            schedules = LiveStreamSchedules.createFromJsonArray(responseJson.getJSONArray("data"));
                        }
                    }
                } catch (JSONException e) {
                    Apm.reportException(e);
                }
                // Reached after a parsed reply and after a caught JSONException alike, so in both
                // cases the spinner is hidden.
                showSchedules(schedules);
            }
        });
    }

    /**
     * Null stands for a failed load and shows the error text; an empty list shows the "none" text.
     */
    private void showSchedules(final LiveStreamSchedules schedules) {
        // Once onDetach has cleared activity, the late reply changes no views.
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                if (schedules == null) {
                    message.setText(R.string.error_loading_schedules);
                    message.setVisibility(View.VISIBLE);
                } else if (schedules.size() == 0) {
                    message.setText(R.string.schedules_not_available);
                    message.setVisibility(View.VISIBLE);
                } else {
                    message.setVisibility(View.GONE);
                    // A new adapter is built for each load instead of updating an earlier one.
                    scheduleListView.setAdapter(new LiveStreamSchedulesListAdapter(activity, schedules));
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
            // Logged on each attach to an Activity, so a fragment attached again logs another
            // visit.
            Analytics.logEvent(Analytics.EVENT_VISIT_SCHEDULE);
        }
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Fails at attach time when the host lacks the listener, rather than later.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
