/*
 * Shows a login form, checks that both fields are non-empty, and posts the email and password as
 * JSON to the login endpoint without blocking the UI. On a "success" status, the returned JWT and
 * its name, user_id, role and email claims are stored in UserDataPreferences, the user id is set
 * in Amplitude and Firebase Analytics, and MainActivity opens. Network results arrive in OkHttp
 * callbacks, and every view change or navigation is posted back with runOnUiThread. The progress
 * bar and the disabled login button mark a request in flight until the success or error path
 * resets them. The register link opens RegisterActivity and closes this screen.
 */
package com.tormetor.xedflixedu.com.tormetor.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormetor.apm.Apm;
import com.tormetor.xedflixedu.MainActivity;
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.com.tormetor.http.HttpClient;
import com.tormetor.xedflixedu.com.tormetor.vendor.analytics.Analytics;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText email;
    EditText password;
    Button loginButton;
    UserDataPreferences userDataPreferences;
    LinearLayout loginActivityLayout;
    TextView registerTextView;
    ProgressBar loginProgressBar;
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Content type sent with the login request body.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    /**
     * Set in onCreate before any listener is attached; the click handler and processLogin log
     * through it, so it must not be used earlier.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Each screen visit is logged under the same event name to both the app's Analytics
        // wrapper and Firebase.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Analytics.logEvent("visit_login");
        mFirebaseAnalytics.logEvent("visit_login", null);


        // Built from the application context, so the stored session outlives this activity.
        userDataPreferences =  new UserDataPreferences(getApplicationContext());
        loginActivityLayout = (LinearLayout) findViewById(R.id.login_activity_layout);
        email = (EditText) findViewById(R.id.user_login_email);
        password = (EditText) findViewById(R.id.user_login_password);
        loginButton = (Button) findViewById(R.id.user_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("click_login");
                mFirebaseAnalytics.logEvent("click_login", null);
                login();
            }
        });
        registerTextView = (TextView) findViewById(R.id.register_text_button);
        registerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() takes the login screen off the back stack, so Back from registration
                // does not return here.
                Intent signUpIntent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(signUpIntent);
                finish();
            }
        });
        loginProgressBar = (ProgressBar) findViewById(R.id.login_progress);
    }

    /**
     * Stops at the first empty field, sets an error on that field only, and sends nothing. For
     * example, with both fields empty only the email shows an error, and the password is not
     * checked until the email has text.
     */
    private void login() {
        if (email.getText().length() == 0) {
            email.setError("Email cannot be empty.");
            return;
        }
        if (password.getText().length() == 0) {
            password.setError("Password cannot be empty");
            return;
        }

        // Shown before the request, with the button disabled. The success path and the error
        // paths hide it and enable the button again.
        loginProgressBar.setVisibility(View.VISIBLE);
        loginButton.setEnabled(false);

        try {
            JSONObject params = new JSONObject();
            // The Editable objects go into the JSONObject as they are; toString() writes them out
            // as their text.
            params.put("email", email.getText());
            params.put("password", password.getText());

            String requestJson = params.toString();
            OkHttpClient client = HttpClient.getClient();

            RequestBody body = RequestBody.create(JSON, requestJson);
            Request request = new Request.Builder()
                    .post(body)
                    .url("https://backend.example/tormetor/user/login")
                    .build();

            // enqueue returns at once, and the request runs on OkHttp's dispatcher. Neither
            // callback runs on the UI thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // Called for transport failures such as no connection or a timeout. The
                    // exception is reported before the UI is reset.
                    Apm.reportException(e);
                    onLoginError(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Every HTTP response, whatever its status code, is handed over here. The
                    // outcome is decided only by the "status" field in the body.
                    processLogin(response);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // Reached only if building the JSON fails. The request is never enqueued in this case.
            Apm.reportException(e);
            Log.d(TAG, "Json Error: " + e.getMessage());
            final Snackbar mSnackbar = Snackbar.make(loginActivityLayout, "Error logging you in.", Snackbar.LENGTH_LONG);
            mSnackbar.show();
        }
    }

    /**
     * Runs on the OkHttp callback thread. It expects a JSON body with "status". On "success",
     * "data" holds the JWT string; otherwise the "message", or a generic one, is shown. A null body
     * does nothing.
     */
    private void processLogin(Response response) {
        ResponseBody responseBody;
        try {
            responseBody = response.body();
            if (responseBody != null) {
                // string() reads the whole body once; the body cannot be read a second time.
                JSONObject jsonData = new JSONObject(responseBody.string());
                // A body without "status", or one that is not JSON, throws JSONException; it is
                // reported and the generic message shown.
                if (jsonData.get("status").equals("success")) {
                    Analytics.logEvent("success_login");
                    mFirebaseAnalytics.logEvent("success_login", null);
                    // getString throws if "data" is absent, which sends a success response without
                    // a token to the catch below.
                    final String token = jsonData.getString("data");
                    // The token is decoded and the screen changed on the UI thread, because views,
                    // Toast and startActivity must be used there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final JWT jt = new JWT(token);
                            Claim nameClaim = jt.getClaim("name");
                            Claim userId = jt.getClaim("user_id");
                            Claim role = jt.getClaim("role");
                            Claim emailClaim = jt.getClaim("email");

                            // These keys hold the session for other screens;
                            // "is_user_logged_in_key" set to true marks the user as signed in.
                            userDataPreferences.put("token", token);
                            userDataPreferences.put("user_name_key", nameClaim.asString());
                            userDataPreferences.put("is_user_logged_in_key", true);
                            userDataPreferences.put("user_role_key", role.asString());
                            userDataPreferences.put("user_id_key", userId.asString());
                            userDataPreferences.put("user_email_key", emailClaim.asString());

                            // The same user_id claim goes to both analytics services, so their
                            // later events are tied to one user.
                            Amplitude.getInstance().setUserId(userId.asString());

                            mFirebaseAnalytics.setUserId(userId.asString());

                            // INVISIBLE is enough here because the activity finishes right after.
                            loginProgressBar.setVisibility(View.INVISIBLE);
                            loginButton.setEnabled(true);
                            Toast.makeText(getApplicationContext(), "Welcome, " + nameClaim.asString(), Toast.LENGTH_LONG).show();

                            Intent mainScreenIntent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(mainScreenIntent);
                            // Closing the login screen keeps Back in MainActivity from returning
                            // to it.
                            finish();
                        }
                    });
                } else {
                    // The server's "message" is shown when present. For example,
                    // {"status":"error","message":"Wrong password"} shows "Wrong password", and
                    // {"status":"error"} shows "Error logging you in.".
                    loginAuthenticationError(jsonData.optString("message", "Error logging you in."));
                }
            }

        } catch (JSONException | IOException e) {
            e.printStackTrace();
            Apm.reportException(e);
            loginAuthenticationError("Error logging you in.");
        }
    }

    /**
     * Called from the OkHttp thread, so the UI reset and the snackbar are posted to the UI thread.
     * GONE frees the bar's layout space and the button accepts another attempt.
     */
    private void loginAuthenticationError(final String errorString) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginProgressBar.setVisibility(View.GONE);
                loginButton.setEnabled(true);
                final Snackbar mSnackbar = Snackbar.make(loginActivityLayout, errorString, Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        });
    }


    /**
     * Used for transport failures only. The message is always the generic one, whatever the
     * exception says.
     */
    private void onLoginError(final IOException e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, e.getLocalizedMessage());
                loginProgressBar.setVisibility(View.GONE);
                loginButton.setEnabled(true);
                final Snackbar mSnackbar = Snackbar.make(loginActivityLayout, "Error logging you in.", Snackbar.LENGTH_LONG);
                mSnackbar.show();
            }
        });
    }
}
