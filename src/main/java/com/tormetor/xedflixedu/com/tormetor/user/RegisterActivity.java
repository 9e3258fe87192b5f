/*
 * Registers a new account. The form is checked on the UI thread, then a JSON body is posted
 * asynchronously. On success the returned JWT's claims are stored in the shared preferences store
 * and the questionnaire form opens. OkHttp callbacks run on a background thread, so every view
 * change is sent back through runOnUiThread. The progress bar is shown before the request and
 * hidden by the failure and error handlers. The login link swaps to LoginActivity and finishes
 * this screen.
 */
package com.tormetor.xedflixedu.com.tormetor.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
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
import com.hbb20.CountryCodePicker;
import com.tormetor.apm.Apm;
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.com.tormetor.http.HttpClient;
import com.tormetor.xedflixedu.com.tormetor.vendor.analytics.Analytics;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

  private static final String TAG = "RegisterActivity";
  /**
   * Content type of the registration body; the charset tells the server how the JSON text is
   * encoded.
   */
  public static final MediaType JSON
    = MediaType.parse("application/json; charset=utf-8");

  EditText email;
  EditText password;
  EditText passwordConfirmation;
  EditText name;
  AppCompatEditText phone;
  CountryCodePicker countryCodePicker;
  Button registerButton;
  TextView loginTextView;
  LinearLayout registerActivityLayout;
  ProgressBar registerProgressBar;
  /**
   * Same named store that UserFragment reads. The login keys written after a successful
   * registration are what make the profile tab show the logged-in view.
   */
  UserDataPreferences userDataPreferences;
  private FirebaseAnalytics mFirebaseAnalytics;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_register);
    this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    mFirebaseAnalytics.logEvent("visit_register", null);
    Analytics.logEvent("visit_register");
    // Built from the application context rather than from this activity.
    userDataPreferences = new UserDataPreferences(this.getApplicationContext());
    registerActivityLayout = findViewById(R.id.register_activity_layout);
    email = findViewById(R.id.user_register_email);
    password = findViewById(R.id.user_register_password);
    passwordConfirmation = findViewById(R.id.user_register_password_confirmation);
    name = findViewById(R.id.user_register_name);
    phone = findViewById(R.id.user_register_phone);
    countryCodePicker = findViewById(R.id.ccp);
    registerButton = findViewById(R.id.user_register_button);
    // The analytics events fire after doRegister returns. doRegister only validates and enqueues,
    // so click_register is logged even when validation stops the request.
    registerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        doRegister();
        Analytics.logEvent("click_register");
        mFirebaseAnalytics.logEvent("click_register", null);
      }
    });
    loginTextView = findViewById(R.id.login_text_button);
    loginTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent loginActivityIntent = new Intent(RegisterActivity.this, LoginActivity.class);
        RegisterActivity.this.startActivity(loginActivityIntent);
        // Finishing removes the registration screen from the back stack, so Back from login does
        // not return here.
        RegisterActivity.this.finish();
      }
    });
    registerProgressBar = findViewById(R.id.register_progress);
  }

  /**
   * Returns true, after setting the field's error, when the field is empty; callers stop on true.
   * Only length is checked, so two spaces (length 2) count as filled.
   */
  private boolean showInputError(EditText inputField, String errorMessage) {
    if (inputField.getText().length() == 0) {
      inputField.setError(errorMessage);
      return true;
    }
    return false;
  }

  /**
   * Checks run in a fixed order and the first failure returns, so at most one error is shown per
   * click. For example, password and confirmation both "abc" pass the match check and then fail
   * the length check, since 3 < 8.
   */
  private void doRegister() {
    if (showInputError(email, "Email cannot be blank")) return;
    if (showInputError(password, "Password cannot be blank")) return;
    if (showInputError(passwordConfirmation, "Password confirmation cannot be blank")) return;
    if (showInputError(name, "Name cannot be blank")) return;
    if (showInputError(phone, "Phone number cannot be blank")) return;
    if (!password.getText().toString().equals(passwordConfirmation.getText().toString())) {
      Snackbar.make(registerActivityLayout, "Password and Password confirmation do not match", Snackbar.LENGTH_LONG).show();
      return;
    }
    if (password.getText().length() < 8) {
      Snackbar.make(registerActivityLayout, "Password needs to be at least 8 characters long", Snackbar.LENGTH_LONG).show();
      return;
    }

    registerProgressBar.setVisibility(View.VISIBLE);
    // The dial code is prefixed to the text exactly as typed. For example, "+91" plus "9876543210"
    // gives "+919876543210"; spaces or a leading zero stay in.
    String phone_number = countryCodePicker.getSelectedCountryCodeWithPlus() + phone.getText();
    try {
      JSONObject jsonBody = new JSONObject();
      jsonBody.put("name", name.getText());
      jsonBody.put("email", email.getText());
      jsonBody.put("password", password.getText());
      jsonBody.put("phone", phone_number);
      String json = jsonBody.toString();
      RequestBody body = RequestBody.create(JSON, json);
      Request request = new Request.Builder()
        .url("https://backend.example/tormetor/user/create")
        .post(body)
        .build();
      // enqueue returns at once and delivers the callback on an OkHttp worker thread. That is why
      // onFailure hides the spinner through runOnUiThread.
      HttpClient.getClient().newCall(request).enqueue(new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          Apm.reportException(e);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              registerProgressBar.setVisibility(View.GONE);
            }
          });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          // Every HTTP status reaches processRegister; only the body's "status" field decides
          // success.
          RegisterActivity.this.processRegister(response);
        }
      });
    } catch (JSONException e) {
      // Only building the body can throw here. Hiding the spinner lets the user edit the form and
      // retry.
      e.printStackTrace();
      Apm.reportException(e);
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          registerProgressBar.setVisibility(View.GONE);
        }
      };
      runOnUiThread(runnable);
    }
  }

  /**
   * Runs on the network thread. A null body ends with nothing shown to the user; unparsable JSON or
   * a missing "status" key shows "Could not register.".
   */
  private void processRegister(Response response) {
    try {
      ResponseBody body = response.body();
      if (body != null) {
        JSONObject responseJson = new JSONObject(body.string());
        // Only the exact string "success" counts as success; any other value takes the failure
        // branch.
        boolean isRegistrationSuccessful = responseJson.get("status").equals("success");
        if (isRegistrationSuccessful) {
          // The token is the string under "data". If it is absent, getString throws and the catch
          // shows "Could not register.".
          final String token = responseJson.getString("data");
          Analytics.logEvent("success_register");
          mFirebaseAnalytics.logEvent("success_register", null);
          Runnable runnable = new Runnable() {
            @Override
            public void run() {
              JWT jwt = new JWT(token);
              Claim name = jwt.getClaim("name");
              Claim userId = jwt.getClaim("user_id");
              Claim role = jwt.getClaim("role");
              Claim email = jwt.getClaim("email");
              // These literal keys match the UserDataPreferences constants that UserFragment
              // reads. If either side is renamed, a new user is no longer seen as logged in.
              userDataPreferences.put("token", token);
              userDataPreferences.put("user_name_key", name.asString());
              userDataPreferences.put("is_user_logged_in_key", true);
              userDataPreferences.put("user_role_key", role.asString());
              userDataPreferences.put("user_id_key", userId.asString());
              userDataPreferences.put("user_email_key", email.asString());
              // Both analytics services are tagged with the token's user_id, so later events are
              // attributed to this account.
              Amplitude.getInstance().setUserId(userId.asString());
              mFirebaseAnalytics.setUserId(userId.asString());
              registerProgressBar.setVisibility(View.INVISIBLE);
              registerButton.setEnabled(true);
              Toast.makeText(getApplicationContext(), "Welcome, " + name.asString(), Toast.LENGTH_LONG).show();
              Intent extraDataFormIntent = new Intent(RegisterActivity.this, QuestionnaireFormActivity.class);
              RegisterActivity.this.startActivity(extraDataFormIntent);
              // Finishing after starting the questionnaire keeps Back from reopening the
              // registration form.
              RegisterActivity.this.finish();
            }
          };
          runOnUiThread(runnable);
        } else {
          // Handle failed registrations
          if (responseJson.has("message")) {
            // A server-supplied message is shown to the user verbatim.
            showSnackBar(responseJson.getString("message"));
          } else {
            showSnackBar("Could not register.");
          }
        }
      }
    } catch (JSONException | IOException e) {
      e.printStackTrace();
      Apm.reportException(e);
      showSnackBar("Could not register.");
    }
  }

  /**
   * Callable from the network thread; the spinner is hidden and the snackbar shown on the UI thread.
   */
  private void showSnackBar(String message) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        registerProgressBar.setVisibility(View.GONE);
        Snackbar.make(registerActivityLayout, message, Snackbar.LENGTH_LONG).show();
      }
    });
  }
}
