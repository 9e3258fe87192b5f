/*
 * Collects three questionnaire answers on one scrolling screen, two yes/no radio groups and a set
 * of learning topics from checkboxes, and sends them to the server. Each listener writes into the
 * answers map as soon as the user changes a control. Submit checks the required keys in a fixed
 * order and shows a snackbar for the first missing or empty answer. Otherwise it posts the map
 * under "additional_data" through UserGateway.addAdditionalData with the stored token. A
 * successful response, or a failure to build the JSON, opens MainActivity and closes this form.
 */
package com.tormetor.xedflixedu.com.tormetor.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormetor.xedflixedu.MainActivity;
import com.tormetor.xedflixedu.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionnaireFormActivity extends AppCompatActivity {
    private UserDataPreferences userDataPreferences;
    /**
     * Read from UserDataPreferences in onCreate. It is an empty string when no token was stored,
     * and it is sent with the update as is.
     */
    String token;
    private RadioGroup jobGroup;
    private RadioButton jobYes;
    private RadioButton jobNo;
    private RadioGroup assistanceGroup;
    private RadioButton assisYes;
    private RadioButton assisNo;
    private CheckBox fe;
    private CheckBox be;
    private CheckBox da;
    private CheckBox ai;
    private CheckBox sec;
    private CheckBox net;
    private CheckBox nd;
    private Button submit;
    /**
     * need_job and need_assistance map to the strings "yes" or "no", while want_to_learn maps to a
     * Set of topic labels. A key is absent until its control is first touched.
     */
    private HashMap<String, Object> answers;
    private static final String WANT_TO_LEARN = "want_to_learn";
    private static final String NEED_ASSISTANCE = "need_assistance";
    private static final String NEED_JOB = "need_job";

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * The order in which answers are checked, which decides which message the user sees first.
     */
    private List<String> items;
    private static final String TAG = QuestionnaireFormActivity.class.getSimpleName();
    private ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questiionnaire_form);

        items = new LinkedList<>(Arrays.asList(NEED_JOB, NEED_ASSISTANCE, WANT_TO_LEARN));
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        mFirebaseAnalytics.logEvent("visit_questionnaire_form", null);

        answers = new HashMap<>();
        userDataPreferences = new UserDataPreferences(getApplicationContext());
        // "" is the fallback when no login has stored a token.
        token = userDataPreferences.getString("token", "");

        scrollView = (ScrollView) findViewById(R.id.questionnaire_form);
        jobGroup = (RadioGroup) findViewById(R.id.job_group);
        // A key appears only after a button in the group is checked, so an untouched group stays
        // missing and fails validation. Any checked id other than job_yes is recorded as "no".
        jobGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.job_yes) {
                    answers.put(NEED_JOB, "yes");
                } else {
                    answers.put(NEED_JOB, "no");
                }
            }
        });

        assistanceGroup = (RadioGroup) findViewById(R.id.assistance_group);
        assistanceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Same rule as the job group: only assistance_yes counts as "yes".
                if (checkedId == R.id.assistance_yes) {
                    answers.put(NEED_ASSISTANCE, "yes");
                } else {
                    answers.put(NEED_ASSISTANCE, "no");
                }
            }
        });

        fe = (CheckBox) findViewById(R.id.fe_check);
        // Each checkbox adds or removes one label in the want_to_learn set, and the labels are
        // sent as written here.
        fe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    addTechToAnswer("Frontend");
                } else {
                    removeTechToAnswer("Frontend");
                }
            }
        });

        be = (CheckBox) findViewById(R.id.be_check);
        be.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    addTechToAnswer("Backend");
                } else {
                    removeTechToAnswer("Backend");
                }
            }
        });

        da = (CheckBox) findViewById(R.id.da_check);
        da.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    addTechToAnswer("Data analytics");
                } else {
                    removeTechToAnswer("Data analytics");
                }
            }
        });

        ai = (CheckBox) findViewById(R.id.ai_check);
        ai.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    addTechToAnswer("Artificial Intelligence");
                } else {
                    removeTechToAnswer("Artificial Intelligence");
                }
            }
        });

        sec = (CheckBox) findViewById(R.id.sec_check);
        sec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    addTechToAnswer("Security");
                } else {
                    removeTechToAnswer("Security");
                }
            }
        });

        net = (CheckBox) findViewById(R.id.net_check);
        net.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    addTechToAnswer("Networking");
                } else {
                    removeTechToAnswer("Networking");
                }
            }
        });

        nd = (CheckBox) findViewById(R.id.not_dec);
        nd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    addTechToAnswer("Not decided");
                } else {
                    removeTechToAnswer("Not decided");
                }
            }
        });

        submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitData();
            }
        });
    }

    /**
     * Returns at the first failing item, so at most one snackbar shows. For example, with the job
     * question answered and the assistance question untouched, only the assistance message appears
     * and the topics are not looked at.
     */
    private void submitData() {
        for (String item : items) {
            if (!answers.containsKey(item)) {
                switch (item) {
                    case NEED_JOB:
                        final Snackbar jsnackbar = Snackbar.make(scrollView, "Please answer the queston \"Are you looking for an IT job?\"", Snackbar.LENGTH_LONG);
                        jsnackbar.show();
                        break;
                    case NEED_ASSISTANCE:
                        final Snackbar snackbar = Snackbar.make(scrollView, "Please answer the queston \"Do you need assistance in finding a new IT job?\"", Snackbar.LENGTH_LONG);
                        snackbar.show();
                        break;
                    case WANT_TO_LEARN:
                        final Snackbar wsnackbar = Snackbar.make(scrollView, "Please select at an option for \"Choose what you would like to learn\"", Snackbar.LENGTH_LONG);
                        wsnackbar.show();
                        break;
                }
                return;
            }

            if (item.equals(WANT_TO_LEARN)) {
                // The key can exist with an empty set once every ticked box is unticked again, for
                // example ticking then unticking Frontend, so an empty set is rejected as well.
                Set<String> itemList = (Set) answers.get(WANT_TO_LEARN);
                if (itemList.size() == 0) {
                    final Snackbar wsnackbar = Snackbar.make(scrollView, "Please select at an option for \"Choose what you would like to learn\"", Snackbar.LENGTH_LONG);
                    wsnackbar.show();
                    return;
                }
            }
        }

        // The whole answers map is nested under "additional_data", e.g. need_job "yes",
        // need_assistance "no" and the chosen topics under want_to_learn.
        JSONObject additionalData = new JSONObject(answers);
        JSONObject payload = new JSONObject();
        try {
            payload.put("additional_data", additionalData);
            // The toast is shown before the request starts. The result arrives later through the
            // callback.
            Toast.makeText(getApplicationContext(), "Updating...", Toast.LENGTH_SHORT).show();
            UserGateway.addAdditionalData(token, payload, new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Log.d(TAG, e.getMessage());
                    // The failure toast is posted to the UI thread because the callback may run on
                    // another thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Could not update. Please try later.", Toast.LENGTH_SHORT).show();

                        }
                    });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // isSuccessful reads only the status code, so the body is not needed. Closing
                    // it first releases the response on every path.
                    response.close();
                    if (!response.isSuccessful()) {
                        // A non-2xx answer reuses the failure path. For example, a 401 becomes
                        // IOException("HTTP 401") and shows "Could not update. Please try later.".
                        onFailure(call, new IOException("HTTP " + response.code()));
                        return;
                    }
                    mFirebaseAnalytics.logEvent("success_questionnaire", null);
                    gotoHome();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "There was an error.", Toast.LENGTH_SHORT).show();
            gotoHome();
            Log.d(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Posts to the UI thread so it can be called from the network callback. finish() keeps Back
     * from returning to the form.
     */
    private void gotoHome() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent mainActivityIntent = new Intent(QuestionnaireFormActivity.this, MainActivity.class);
                startActivity(mainActivityIntent);
                finish();
            }
        });
    }

    /**
     * Does nothing when the set does not exist yet. Otherwise it removes the label from the same
     * set in place, which can leave an empty set that submitData rejects.
     */
    private void removeTechToAnswer(String tech) {
        if (answers.containsKey(WANT_TO_LEARN)) {
            Object userValue = answers.get(WANT_TO_LEARN);
            if (userValue instanceof Set) {
                Set<String> userList =  (Set) userValue;
                userList.remove(tech);
                answers.put(WANT_TO_LEARN, userList);
            }
        }
    }

    /**
     * The first tick creates the set. Later ticks add to it, and a label already present is
     * ignored because it is a Set.
     */
    private void addTechToAnswer(String tech) {
        if (answers.containsKey(WANT_TO_LEARN)) {
            Object userValue = answers.get(WANT_TO_LEARN);
            if (userValue instanceof Set) {
                Set<String> userList =  (Set) userValue;
                userList.add(tech);
                answers.put(WANT_TO_LEARN, userList);
            }
        } else {
            Set<String> userList = new HashSet<>(Collections.singletonList(tech));
            answers.put(WANT_TO_LEARN, userList);
        }
    }
}
