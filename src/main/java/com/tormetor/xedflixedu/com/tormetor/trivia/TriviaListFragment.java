/*
 * Fragment that shows the trivia list only after checking a stored login flag. Logged-in users get
 * a fetch, parse and display flow, while others see a prompt whose button opens LoginActivity.
 * onAttach must run before onCreateView, since it stores the host Activity and builds the
 * UserDataPreferences read there. View updates from the network callback go through that
 * Activity's runOnUiThread. Tapping a live trivia opens TriviaActivity with the Trivia as an
 * extra, and taps on other rows do nothing.
 */
package com.tormetor.xedflixedu.com.tormetor.trivia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.com.tormetor.user.LoginActivity;
import com.tormetor.xedflixedu.com.tormetor.user.UserDataPreferences;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the list of trivia for a logged-in user, or a login prompt otherwise.
 * Use the {@link TriviaListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TriviaListFragment extends Fragment {
    private TextView error, unavailability;
    private LinearLayoutManager listLayoutManager;
    /**
     * Host set in onAttach. It is used for runOnUiThread, for the application context and for
     * starting activities.
     */
    private Activity activity;
    private ProgressBar progressBar;
    private RecyclerView triviaListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TriviaList triviaList;
    private TriviaListAdapter triviaListAdapter;
    /**
     * Built in onAttach from the application context. onCreateView reads the login flag through
     * it.
     */
    UserDataPreferences userDataPreferences;

    /**
     * Set only when the host context is not an Activity but implements
     * OnFragmentInteractionListener. It is cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public TriviaListFragment() {
        // Required empty public constructor
    }

    private static final String TAG = "TriviaListFragment";

    public static TriviaListFragment newInstance() {
        return new TriviaListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_trivia_list, container, false);
        progressBar = view.findViewById(R.id.progress_bar);
        error = view.findViewById(R.id.error_view);

        // Checked once per view creation, so a later login takes effect only when the view is
        // created again.
        if (userDataPreferences.getBoolean("is_user_logged_in_key", false)) {
            swipeRefreshLayout = view.findViewById(R.id.trivia_list_wrapper);
            swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            loadData();
                        }
                    }
            );

            // These views and the swipe layout are set only on the logged-in path, which is also
            // the only path that calls loadData.
            triviaListView = view.findViewById(R.id.trivia_list);
            unavailability = view.findViewById(R.id.list_unavailability);

            // The list wrapper and the not-logged-in layout are each made visible only on their
            // own branch.
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            loadData();
        } else {
            LinearLayout notLoggedInLayout = view.findViewById(R.id.user_not_logged_in_view);
            Button gotoLoginButton = view.findViewById(R.id.user_goto_login_button);
            gotoLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                }
            });

            notLoggedInLayout.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Forwards a Uri to the host listener and does nothing when none is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The branches are exclusive. An Activity host sets activity and userDataPreferences but
        // not mListener. A non-Activity context sets only mListener, and any other context throws
        // RuntimeException.
        if (context instanceof Activity) {
            activity = (Activity) context;
            userDataPreferences = new UserDataPreferences(activity.getApplicationContext());
        } else if (context instanceof OnFragmentInteractionListener){
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener reference so the fragment stops calling a detached host. activity is
        // left set.
        mListener = null;
    }

    /**
     * Only shows the progress bar. Earlier messages stay visible until the next result.
     */
    private void showProgress() {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides both spinners. swipeRefreshLayout is set only on the logged-in path, which is the only
     * path that loads.
     */
    private void hideProgress() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the error view, hides the empty-list message and clears both spinners.
     */
    private void onLoadError() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                unavailability.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Used when a successful response holds an empty trivia_list.
     */
    private void listNotAvailable() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                error.setVisibility(View.GONE);
                unavailability.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Each call starts a fresh request and none is cancelled. With overlapping refreshes, the
     * callback that posts its UI work last decides what is shown.
     */
    private void loadData() {
        showProgress();

        TriviaGateway.getTriviaList(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onLoadError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-null body is read once into a string, which also consumes it.
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String responseBodyContent = responseBody.string();
                    try {
                        // Expected shape: {"status":"success","data":{"trivia_list":[...]}}.
                        // Missing keys throw JSONException.
                        JSONObject responseJson = new JSONObject(responseBodyContent);
                        // A status other than "success" shows the error view.
                        if (responseJson.getString("status").equals("success")) {
                            JSONArray triviaJsonArray = responseJson
                                    .getJSONObject("data")
                                    .getJSONArray("trivia_list");

                            // triviaList is replaced on the callback thread. It is read later by
                            // onAfterTriviaLoad, which keeps it for the list and its clicks.
                            triviaList = TriviaList.createFromJsonArray(triviaJsonArray);
                            Log.d(TAG, responseBodyContent);
                            onAfterTriviaLoad();
                        } else {
                            onLoadError();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // An unparsable body shows the error view too; that also hides the
                        // progress views.
                        onLoadError();
                    }
                } else {
                    onLoadError();
                    hideProgress();
                }
            }
        });
    }

    /**
     * Called on the OkHttp callback thread. A non-empty list is bound on the UI thread, and an
     * empty one shows the unavailability message.
     */
    private void onAfterTriviaLoad() {
        // Kept for the adapter and its clicks, so a later load replacing triviaList can't shift them.
        final TriviaList loaded = triviaList;
        if (loaded.size() > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The layout manager and adapter are rebuilt on every successful load,
                    // including each refresh, which also hides an earlier message.
                    error.setVisibility(View.GONE);
                    unavailability.setVisibility(View.GONE);
                    // triviaListView was found once in onCreateView, so only the layout manager
                    // and adapter are replaced here.
                    listLayoutManager = new LinearLayoutManager(activity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
                    triviaListView.setLayoutManager(listLayoutManager);
                    triviaListAdapter = new TriviaListAdapter(loaded, activity.getApplicationContext());

                    triviaListAdapter.setOnItemClickListener(new TriviaListAdapter.ItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // position indexes loaded, the list the adapter shows, so it picks out
                            // the tapped row's trivia.
                            Trivia trivia = loaded.get(position);
                            if (trivia.isLive()) {
                                Intent intent = new Intent(activity, TriviaActivity.class);
                                // TriviaGateway.TRIVIA_OBJECT is the key TriviaActivity must use
                                // to read the trivia back.
                                intent.putExtra(TriviaGateway.TRIVIA_OBJECT, trivia);
                                activity.startActivity(intent);
                            }
                        }
                    });
                    triviaListView.setAdapter(triviaListAdapter);
                    // Posted as a further runnable, so the spinners clear after the adapter is
                    // set.
                    hideProgress();
                }
            });
        } else {
            listNotAvailable();
        }
    }

    /**
     * Lets a non-activity host receive interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the Uri passed to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}
