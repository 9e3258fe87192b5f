/*
 * Builds OkHttp requests for the trivia API and runs them asynchronously. Each response or failure
 * goes to the caller's Callback on OkHttp's background thread. getTriviaList sends an
 * unauthenticated GET, and submitAnswer posts a JSON answer with a bearer token. Both methods take
 * their client from HttpClient.getClient.
 */
package com.tormetor.xedflixedu.com.tormetor.trivia;

import com.tormetor.xedflixedu.com.tormetor.http.HttpClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class TriviaGateway {
    /**
     * Content type for submitAnswer's body. RequestBody.create uses its utf-8 charset to encode
     * the JSON text.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final String SUBMIT_ANSWER = "/tormetor/trivia/submit_answer";
    public static final String GET_TRIVIA_LIST = "/tormetor/trivia/public/list/end_users";

    /**
     * Intent extra key under which the list fragment passes a clicked Trivia to TriviaActivity.
     */
    public static final String TRIVIA_OBJECT = "trivia_obj";
    public static final String TRIVIA_SUBSCRIBE_URL = "wss://push.service.example/trivia/sub";

    public static void getTriviaList(Callback callback) {
        String url = "https://api.service.example" + GET_TRIVIA_LIST;
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        OkHttpClient httpClient = HttpClient.getClient();
        Call call = httpClient.newCall(request);
        // enqueue returns at once and the callback runs later off the main thread, so callers must
        // post UI work themselves.
        call.enqueue(callback);
    }

    public static void submitAnswer(JSONObject answer, String token, Callback callback) {
        String url = "https://api.service.example" + SUBMIT_ANSWER;
        RequestBody requestBody = RequestBody.create(JSON, answer.toString());
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + token)
                .post(requestBody)
                .build();

        OkHttpClient httpClient = HttpClient.getClient();
        Call call = httpClient.newCall(request);
        call.enqueue(callback);
    }
}
