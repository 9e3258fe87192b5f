/*
 * Checks the login screen against a MockWebServer that accepts only the password "right-password"
 * and answers with a token, otherwise with an error message. Each test fills both fields through
 * submit, then checks what reached the server, what was stored, which snackbar or toast showed,
 * and which activity started. The setUp server and activity are fresh for each test, and the
 * server is shut down after it.
 */
package com.tormetor.xedflixedu.com.tormetor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.tormetor.xedflixedu.MainActivity;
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
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * TOKEN carries the name "Asha" and the id "42"; the success reply holds only this token, so
     * the user data stored after login can only come from it.
     */
    private static final String TOKEN = TestSupport.token("Asha", "42");
    private MockWebServer server;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.backend(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The body is cloned before reading because reading a buffer consumes it, and the
                // tests read the recorded body again after takeRequest.
                if (request.getBody().clone().readUtf8().contains("\"password\":\"right-password\"")) {
                    return TestSupport.json("{\"status\":\"success\",\"data\":\"" + TOKEN + "\"}");
                }
                return TestSupport.json("{\"status\":\"error\",\"message\":\"Wrong email or password\"}");
            }
        });
        // As SplashActivity and UserFragment start it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private EditText field(int id) {
        return (EditText) login.findViewById(id);
    }

    private void submit(String email, String password) {
        field(R.id.user_login_email).setText(email);
        field(R.id.user_login_password).setText(password);
        login.findViewById(R.id.user_login_button).performClick();
    }

    @Test
    public void rightPasswordStoresTheUserAndOpensMain() throws Exception {
        submit("asha@example.com", "right-password");
        Intent next = TestSupport.nextStartedActivity(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("Welcome, Asha", ShadowToast.getTextOfLatestToast());
        TestSupport.assertLoggedIn(login, TOKEN, "Asha", "42");
        RecordedRequest request = server.takeRequest();
        // The login goes as a POST to /tormetor/user/login, with email and password as JSON fields
        // of the body.
        assertEquals("POST /tormetor/user/login HTTP/1.1", request.getRequestLine());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("asha@example.com", body.getString("email"));
        assertEquals("right-password", body.getString("password"));
    }

    @Test
    public void emptyFieldsAreMarkedAndWrongPasswordShowsTheServerMessage() throws Exception {
        // With both fields empty, only the email error is set, so validation stops at the first
        // empty field; the next submit then marks the password.
        submit("", "");
        assertEquals("Email cannot be empty.", field(R.id.user_login_email).getError().toString());
        assertNull(field(R.id.user_login_password).getError());
        submit("asha@example.com", "");
        assertEquals("Password cannot be empty", field(R.id.user_login_password).getError().toString());

        submit("asha@example.com", "wrong-password");
        TestSupport.waitUntil(() -> "Wrong email or password".equals(TestSupport.snackbarText(login)));
        // One request in all shows that the two submits with empty fields never reached the
        // server.
        assertEquals(1, server.getRequestCount());
        assertTrue(server.takeRequest().getBody().readUtf8().contains("wrong-password"));
        // A refused login leaves no logged-in flag in UserDataPreferences and starts no activity.
        assertFalse(new UserDataPreferences(login).contains(UserDataPreferences.IS_USER_LOGGED_IN_KEY));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void failedConnectionShowsTheSnackbarAndTheLinkOpensSignUp() throws Exception {
        // Shutting the server down first makes the request fail to connect, which shows a generic
        // snackbar instead of a server message.
        server.shutdown();
        submit("asha@example.com", "right-password");
        TestSupport.waitUntil(() -> "Error logging you in.".equals(TestSupport.snackbarText(login)));

        // The sign-up link starts RegisterActivity and finishes the login screen.
        login.findViewById(R.id.register_text_button).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}
