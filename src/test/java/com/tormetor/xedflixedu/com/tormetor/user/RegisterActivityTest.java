package com.tormetor.xedflixedu.com.tormetor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.hbb20.CountryCodePicker;
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private static final String TOKEN = TestSupport.token("Asha", "42");
    /**
     * The order here is the order the fields are filled and checked in, and every index used by
     * field(i) and fill refers to it.
     */
    private static final int[] FIELDS = {R.id.user_register_email, R.id.user_register_password,
            R.id.user_register_password_confirmation, R.id.user_register_name, R.id.user_register_phone};
    private MockWebServer server;
    private RegisterActivity register;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.backend(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The body is cloned so that it can be read again after takeRequest; any other
                // email gets a success token.
                if (request.getBody().clone().readUtf8().contains("taken@example.com")) {
                    return TestSupport.json("{\"status\":\"error\",\"message\":\"Email already registered\"}");
                }
                return TestSupport.json("{\"status\":\"success\",\"data\":\"" + TOKEN + "\"}");
            }
        });
        // As LoginActivity's link and the home feed's sign-up nudge start it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class);
        register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private EditText field(int i) {
        return (EditText) register.findViewById(FIELDS[i]);
    }

    /**
     * Sets only as many fields as values are given, from index 0, and leaves the rest as they are.
     */
    private void fill(String... values) {
        for (int i = 0; i < values.length; i++) field(i).setText(values[i]);
    }

    private void submit() {
        register.findViewById(R.id.user_register_button).performClick();
    }

    @Test
    public void signUpSendsThePickedDiallingCodeAndOpensTheQuestionnaireForm() throws Exception {
        fill("asha@example.com", "password1", "password1", "Asha", "7700900123");
        ((CountryCodePicker) register.findViewById(R.id.ccp)).setSelection(2);
        submit();
        // Success stores the user from the token, opens QuestionnaireFormActivity and finishes
        // this screen.
        Intent next = TestSupport.nextStartedActivity(register);
        assertEquals(QuestionnaireFormActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(register.isFinishing());
        TestSupport.assertLoggedIn(register, TOKEN, "Asha", "42");
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /tormetor/user/create HTTP/1.1", request.getRequestLine());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("+447700900123", body.getString("phone"));
        assertEquals("Asha", body.getString("name"));
        assertEquals("asha@example.com", body.getString("email"));
        assertEquals("password1", body.getString("password"));
    }

    @Test
    public void formRulesAndTakenEmail() throws Exception {
        String[] errors = {"Email cannot be blank", "Password cannot be blank",
                "Password confirmation cannot be blank", "Name cannot be blank", "Phone number cannot be blank"};
        String[] values = {"taken@example.com", "password1", "password2", "Asha", "7700900123"};
        // Each pass submits with field i still blank: the error lands on field i while field i+1
        // has none, so validation stops at the first blank field; field i is then filled so the
        // next pass reaches the next field.
        for (int i = 0; i < errors.length; i++) {
            submit();
            assertEquals(errors[i], field(i).getError().toString());
            if (i + 1 < errors.length) assertNull(field(i + 1).getError());
            field(i).setText(values[i]);
        }
        // With every field filled but the two passwords different, the mismatch rule now shows as
        // a snackbar.
        submit();
        assertEquals("Password and Password confirmation do not match", TestSupport.snackbarText(register));
        // "pass123" has seven characters, one short of the eight that the length rule asks for.
        fill("taken@example.com", "pass123", "pass123");
        submit();
        assertEquals("Password needs to be at least 8 characters long", TestSupport.snackbarText(register));

        fill("taken@example.com", "password1", "password1");
        submit();
        TestSupport.waitUntil(() -> "Email already registered".equals(TestSupport.snackbarText(register)));
        // Only the last submit reached the server; the rejection leaves no logged-in flag and
        // starts no activity.
        assertEquals(1, server.getRequestCount());
        assertTrue(server.takeRequest().getBody().readUtf8().contains("\"password\":\"password1\""));
        assertFalse(new UserDataPreferences(register).contains(UserDataPreferences.IS_USER_LOGGED_IN_KEY));
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void linkOpensLogin() {
        // The login link starts LoginActivity and finishes the sign-up screen.
        register.findViewById(R.id.login_text_button).performClick();
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(register.isFinishing());
    }
}
