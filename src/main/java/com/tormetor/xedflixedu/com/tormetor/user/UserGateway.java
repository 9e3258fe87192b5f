/*
 * Posts a JSON object to the additional-data endpoint with the given token as a Bearer
 * Authorization header. The call is enqueued on the shared client, so the caller's callback runs
 * on an OkHttp worker thread and must post any UI work to the main thread.
 */
package com.tormetor.xedflixedu.com.tormetor.user;

import com.tormetor.xedflixedu.com.tormetor.http.HttpClient;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class UserGateway {
  public static final MediaType JSON
    = MediaType.parse("application/json; charset=utf-8");
  public static final String ADD_ADDITIONAL_DATA_URI = "/tormetor/user/additional_data";

  public static void addAdditionalData(String token, JSONObject data, Callback callback) {
    RequestBody body = RequestBody.create(JSON, data.toString());
    Request request = new Request.Builder()
      .addHeader("Authorization", "Bearer " + token)
      .post(body)
      .url("https://backend.example" + ADD_ADDITIONAL_DATA_URI)
      .build();
    HttpClient.getClient().newCall(request).enqueue(callback);
  }
}
