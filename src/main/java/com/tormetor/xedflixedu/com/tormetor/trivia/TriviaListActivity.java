/*
 * Full-screen screen that fetches the public trivia list and shows it in a RecyclerView, with a
 * progress bar, an error view and an empty-list message as alternatives. onCreate wires
 * pull-to-refresh to loadData and calls it once. loadData asks TriviaGateway for the list, and its
 * callback, running on OkHttp's thread, parses the body. A success status leads to
 * onAfterTriviaLoad, and other outcomes lead to onLoadError. Because of that thread, view changes
 * are posted through runOnUiThread. Clicking a row only logs the trivia name.
 */
package com.tormetor.xedflixedu.com.tormetor.trivia;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tormetor.xedflixedu.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TriviaListActivity extends AppCompatActivity {
    private TextView error, unavailability;
    private LinearLayoutManager listLayoutManager;
    private ProgressBar progressBar;
    private RecyclerView triviaListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TriviaList triviaList;
    private TriviaListAdapter triviaListAdapter;

    private static final String TAG = "TriviaListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trivia_list);

        swipeRefreshLayout = findViewById(R.id.trivia_list_wrapper);
        // Each pull calls loadData again. The refresh spinner is cleared later by hideProgress,
        // onLoadError or listNotAvailable.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadData();
                    }
                }
        );

        progressBar = findViewById(R.id.progress_bar);
        error = findViewById(R.id.error_view);
        unavailability = findViewById(R.id.list_unavailability);

        loadData();
    }

    /**
     * Only shows the progress bar. An earlier error or empty-list message stays visible until the
     * next result replaces it.
     */
    private void showProgress() {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Clears both the pull-to-refresh spinner and the progress bar. It is called once the adapter
     * has been set.
     */
    private void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Switches to the error view and hides the empty-list message, so only one message shows.
     */
    private void onLoadError() {
        runOnUiThread(new Runnable() {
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
     * Counterpart of onLoadError, used when a successful response holds zero trivia.
     */
    private void listNotAvailable() {
        runOnUiThread(new Runnable() {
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
     * Each call starts a new request without cancelling earlier ones. When two overlap, whichever
     * callback posts its UI work last decides what is shown.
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
                // response.body() may be null. A non-null body is read fully into a string, which
                // consumes it, so it can be read only once.
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String responseBodyContent = responseBody.string();
                    try {
                        // Expected shape: {"status":"success","data":{"trivia_list":[...]}}. Any
                        // missing key throws JSONException.
                        JSONObject responseJson = new JSONObject(responseBodyContent);
                        // A status other than "success" shows the error view.
                        if (responseJson.getString("status").equals("success")) {
                            JSONArray triviaJsonArray = responseJson
                                    .getJSONObject("data")
                                    .getJSONArray("trivia_list");

                            // triviaList is assigned on the callback thread and then read by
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
     * Runs on the callback thread. An empty list goes to listNotAvailable, and otherwise the view
     * work is posted to the UI thread.
     */
    private void onAfterTriviaLoad() {
        // Kept for the adapter and its clicks, so a later load replacing triviaList can't shift them.
        final TriviaList loaded = triviaList;
        if (loaded.size() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The layout manager and adapter are rebuilt on every successful load,
                    // including each refresh, which also hides an earlier message.
                    error.setVisibility(View.GONE);
                    unavailability.setVisibility(View.GONE);
                    // The RecyclerView is looked up here rather than in onCreate, so it is fetched
                    // again on every successful load.
                    triviaListView = findViewById(R.id.trivia_list);
                    listLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);

                    triviaListView.setLayoutManager(listLayoutManager);
                    triviaListAdapter = new TriviaListAdapter(loaded, getApplicationContext());

                    triviaListAdapter.setOnItemClickListener(new TriviaListAdapter.ItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // position comes from the adapter built over the same loaded list, so
                            // it indexes the trivia that row shows.
                            Trivia trivia = loaded.get(position);
                            Log.d(TAG, "Clicked: " + trivia.getName());
                        }
                    });
                    triviaListView.setAdapter(triviaListAdapter);
                    // This posts another runnable, so the spinners clear just after the adapter is
                    // set.
                    hideProgress();
                }
            });
        } else {
            listNotAvailable();
        }
    }
}
