/*
 * Startup screen that logs launch events, then asks an update endpoint whether a newer build
 * exists and routes the user from the answer. The request completes on an OkHttp background
 * thread, so showSnackbar and showForceUpdate post their UI work with runOnUiThread. A success
 * reply with a higher version_code and force_update of 1 shows a non-cancelable update dialog, and
 * any other success goes to goToMainActivity. That method opens MainActivity or LoginActivity from
 * the saved login flag and finishes the splash. Failures report to Apm and show an indefinite
 * snackbar, leaving the user on this screen.
 */
package com.tormetor.xedflixedu;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormetor.apm.Apm;
import com.tormetor.xedflixedu.com.tormetor.http.HttpClient;
import com.tormetor.xedflixedu.com.tormetor.user.LoginActivity;
import com.tormetor.xedflixedu.com.tormetor.user.UserDataPreferences;
import com.tormetor.xedflixedu.com.tormetor.vendor.analytics.Analytics;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";

    private static final int SPLASH_TIMEOUT = 3000;

    /**
     * Created in onCreate before the request is enqueued, so goToMainActivity, which runs from the
     * callback, finds it set.
     */
    private UserDataPreferences userDataPreferences;
    AppEventsLogger appEventsLogger;
    /**
     * Assigned first thing in onCreate; goToMainActivity sets the user id on it only for a
     * logged-in user.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize firebase logging
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getApplicationContext());

        // Initialize FB logging
        AppEventsLogger.activateApp(this.getApplication());
        appEventsLogger = AppEventsLogger.newLogger(SplashActivity.this);
        appEventsLogger.logEvent("fb_mobile_activate_app");

        // Analytics logging
        Analytics.initialize(this, this.getApplication());
        Analytics.logEvent("opened_app");

        // Initialize user preferences
        userDataPreferences = new UserDataPreferences(getApplicationContext());

        // Hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Hide action bar
        if (getActionBar() != null) {
            getActionBar().hide();
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The window feature request above must come before this call, because Android throws when
        // a feature is requested after content is set.
        setContentView(R.layout.activity_splash);

        try {
            // Reads the running app's own package info to get the installed versionCode for the
            // comparison in the callback.
            PackageInfo pInfo = this.getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            final String appVersionName = pInfo.versionName;
            // Declared final so the anonymous Callback below can capture them.
            final int appVersionCode = pInfo.versionCode;

            OkHttpClient client = HttpClient.getClient();

            String url = "https://updates.example/tormetor/android/update_checker";
            Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .build();

            Log.d(TAG, url);

            // enqueue returns at once, so onCreate finishes and the splash layout shows while the
            // check runs; the callbacks arrive on a worker thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // Network errors such as no connectivity or timeouts land here; nothing
                    // retries, so the indefinite snackbar stays on the splash screen.
                    e.printStackTrace();
                    Apm.reportException(e);
                    showSnackbar("There was an error. Please try again later. Make sure you are connected to Internet.");
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    ResponseBody responseBody = response.body();

                    // A null body is skipped with no navigation and no message.
                    if (responseBody != null) {
                        try {
                            // string() reads the whole body; getString, getJSONObject and getInt
                            // throw JSONException on a missing or mistyped key, so a malformed
                            // payload ends in the catch below instead of navigating.
                            JSONObject res = new JSONObject(responseBody.string());

                            Log.d(TAG, res.toString());

                            // Any status other than "success" shows the generic error and does not
                            // navigate.
                            if (res.getString("status").equals("success")) {
                                Log.d(TAG, "Status success");
                                JSONObject data = res.getJSONObject("data");
                                Log.d(TAG, "Data: " + data.toString());

                                // Version codes
                                int newVersionCode = data.getInt("version_code");

                                // A newer version is available
                                if (appVersionCode < newVersionCode) {
                                    // Example: installed code 12 and server code 14 reach here,
                                    // and then force_update 1 blocks with the dialog while 0
                                    // continues. Installed 14 and server 14 take the else branch;
                                    // force_update is read only when the server code is higher.
                                    Log.d(TAG, "Lower version app");
                                    // Show force update
                                    if (data.getInt("force_update") == 1) {
                                        Log.d(TAG, "Need to update");
                                        showForceUpdate();
                                    } else {
                                        goToMainActivity();
                                    }
                                } else {
                                    goToMainActivity();
                                }
                            } else {
                                showSnackbar("There was an error. Please try again later.");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Apm.reportException(e);
                            showSnackbar("There was an error. Please try again later.");
                        }

                    }
                }
            });

        } catch (PackageManager.NameNotFoundException e) {
            // This catch covers only the package lookup, since errors inside the callback happen
            // later on another thread and are handled there.
            e.printStackTrace();
            Apm.reportException(e);
            showSnackbar("There was an error. Please try again later.");
        }


    }

    /**
     * Posted to the UI thread because the OkHttp callbacks call it. LENGTH_INDEFINITE keeps the
     * message up until it is dismissed, and splash_activity_view in the splash layout is its
     * anchor.
     */
    private void showSnackbar(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View parentLayout = findViewById(R.id.splash_activity_view);
                Snackbar.make(parentLayout, message, Snackbar.LENGTH_INDEFINITE).show();
            }
        });
    }

    /**
     * A missing login flag defaults to false and leads to LoginActivity; finish() after
     * startActivity drops the splash from the back stack, so Back does not return to it.
     */
    private void goToMainActivity() {
        // Check login state of user
        if (userDataPreferences.getBoolean("is_user_logged_in_key", false)) {
            String userId = userDataPreferences.getString("user_id_key", "");

            // Firebase log
            mFirebaseAnalytics.setUserId(userId);

            // goto main activity
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        } else {
            // goto login activity
            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            finish();
        }
    }

    /**
     * setCancelable(false) stops Back and outside taps from closing the dialog; the only button
     * opens the store listing for this package.
     */
    private void showForceUpdate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(SplashActivity.this, R.style.UpdateAlertDialog)
                        .setMessage("A new update needs to be downloaded.")
                        .setCancelable(false)
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                final String appPackageName = SplashActivity.this.getPackageName();
                                try {
                                    // Tries the market: scheme first; if no app handles it,
                                    // ActivityNotFoundException falls back to the web listing for
                                    // the same package id.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        })
                        .show();
            }
        });
    }
}
