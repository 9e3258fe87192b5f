/*
 * Tests the questionnaire form that a new user submits, against a MockWebServer that gives every
 * request the current reply field. setUp stores a logged-in user so that a token exists, then
 * builds the form. The tests answer the two radio groups and the learn checkboxes, then check the
 * sent JSON and the move to MainActivity, a refused submission that stays on the form, and the
 * order of the validation snackbars when questions are left unanswered.
 */
package com.tormetor.xedflixedu.com.tormetor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tormetor.xedflixedu.MainActivity;
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireFormActivityTest {
    private static final String TOKEN = TestSupport.token("Asha", "42");
    private MockWebServer server;
    private QuestionnaireFormActivity form;
    /**
     * Every request gets this response; a test replaces it before submitting to change the
     * outcome.
     */
    private MockResponse reply = TestSupport.json("{\"status\":\"success\",\"data\":null}");

    @Before
    public void setUp() throws Exception {
        server = TestSupport.backend(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return reply;
            }
        });
        // As RegisterActivity starts it, once the new user is stored.
        Context context = RuntimeEnvironment.getApplication();
        // Stores a logged-in user, whose token is expected as the Bearer value of the request.
        TestSupport.logIn(context, "Asha", TOKEN);
        form = Robolectric.buildActivity(QuestionnaireFormActivity.class,
                new Intent(context, QuestionnaireFormActivity.class)).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Checks the radio button at index child of the group; the first test shows index 0 sent as
     * "yes" and index 1 as "no".
     */
    private void answer(int groupId, int child) {
        ((RadioButton) ((RadioGroup) form.findViewById(groupId)).getChildAt(child)).setChecked(true);
    }

    /**
     * Returns the snackbar text read right after the click, since validation shows it at once
     * without a request.
     */
    private String submit() {
        form.findViewById(R.id.submit).performClick();
        return TestSupport.snackbarText(form);
    }

    @Test
    public void answersReachTheBackendWithTheTokenThenMain() throws Exception {
        answer(R.id.job_group, 0);
        answer(R.id.assistance_group, 1);
        ((CheckBox) form.findViewById(R.id.fe_check)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.net_check)).setChecked(true);
        form.findViewById(R.id.submit).performClick();
        Intent next = TestSupport.nextStartedActivity(form);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        RecordedRequest request = server.takeRequest();
        assertEquals("POST /tormetor/user/additional_data HTTP/1.1", request.getRequestLine());
        assertEquals("Bearer " + TOKEN, request.getHeader("Authorization"));
        // The answers sit under additional_data: job index 0 gives "yes", assistance index 1 gives
        // "no", and the fe and net boxes give "Frontend" and "Networking".
        JSONObject answers = new JSONObject(request.getBody().readUtf8()).getJSONObject("additional_data");
        assertEquals("yes", answers.getString("need_job"));
        assertEquals("no", answers.getString("need_assistance"));
        // Compared as sets because the order of want_to_learn is not fixed; the length check rules
        // out extra or repeated entries.
        JSONArray learn = answers.getJSONArray("want_to_learn");
        assertEquals(new HashSet<>(Arrays.asList("Frontend", "Networking")),
                new HashSet<>(Arrays.asList(learn.getString(0), learn.getString(1))));
        assertEquals(2, learn.length());
    }

    @Test
    public void aRefusedSubmissionStaysOnTheFormWithItsMessage() throws Exception {
        // A 401 with an error body must keep the user on the form with a generic toast, not the
        // server's message, and start nothing.
        reply = TestSupport.json("{\"status\":\"error\",\"message\":\"Missing or invalid token.\"}")
                .setResponseCode(401);
        answer(R.id.job_group, 1);
        answer(R.id.assistance_group, 1);
        ((CheckBox) form.findViewById(R.id.sec_check)).setChecked(true);
        form.findViewById(R.id.submit).performClick();
        TestSupport.waitUntil(() -> "Could not update. Please try later.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(form).getNextStartedActivity());
        assertFalse(form.isFinishing());
    }

    @Test
    public void eachUnansweredQuestionShowsItsSnackbarInOrder() {
        String learn = "Please select at an option for \"Choose what you would like to learn\"";
        // Validation runs in question order and reports only the first unanswered question, so
        // each answer moves the snackbar to the next one.
        assertEquals("Please answer the queston \"Are you looking for an IT job?\"", submit());
        answer(R.id.job_group, 1);
        assertEquals("Please answer the queston \"Do you need assistance in finding a new IT job?\"", submit());
        answer(R.id.assistance_group, 0);
        assertEquals(learn, submit());

        // Let that snackbar go, then an emptied choice must bring it back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(TestSupport.snackbarText(form));
        CheckBox security = (CheckBox) form.findViewById(R.id.sec_check);
        // A box that is checked and then unchecked must still count as no choice.
        security.setChecked(true);
        security.setChecked(false);
        assertEquals(learn, submit());
        // No toast and no request show that every submit here stopped at validation.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
    }
}
