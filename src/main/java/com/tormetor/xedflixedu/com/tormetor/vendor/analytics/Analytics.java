/*
 * Reports app usage events to Amplitude and attaches the stored user id to both Amplitude and
 * Firebase Analytics. Callers run initialize at startup to configure the shared Amplitude
 * instance, then call either logEvent overload, passing one of the event name constants and
 * optionally a Bundle keyed by Param names. Both logEvent overloads go through
 * Amplitude.getInstance(), so events are sent through the instance that initialize configured.
 */
package com.tormetor.xedflixedu.com.tormetor.vendor.analytics;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.amplitude.api.Amplitude;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormetor.apm.Apm;
import com.tormetor.xedflixedu.com.tormetor.user.UserDataPreferences;

import net.grandcentrix.tray.core.ItemNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {

    /**
     * Each constant's value is the event name as it appears in Amplitude, so changing a value
     * splits that event's history under two names.
     */
    public static final String EVENT_VISIT_HOME = "visit_home";

    public static final String EVENT_VISIT_LOGIN = "visit_login";
    public static final String EVENT_VISIT_LIVE_PLAYER = "visit_live_player";
    public static final String EVENT_VISIT_RECORDED_VIDEO_PLAYER = "visit_rec_player";
    public static final String EVENT_VISIT_SCHEDULE = "visit_schedule";
    public static final String EVENT_VISIT_REGISTER = "visit_register";

    public static final String EVENT_CLICK_LIVE_STREAM_HOME = "click_live_stream_home";
    public static final String EVENT_CLICK_RECORDED_STREAM_HOME = "click_rec_stream_home";
    public static final String EVENT_CLICK_SCHEDULE_HOME = "click_schedule_home";

    public static final String EVENT_CLICK_RECORDED_STREAM_LIVE_PLAYER = "click_rec_stream_live_player";
    public static final String EVENT_CLICK_SCHEDULE_LIVE_PLAYER = "click_schedule_live_player";

    public static final String EVENT_CLICK_SCHEDULE_RECORDED_PLAYER = "click_schedule_rec_player";

    public static final String EVENT_CLICK_LOGIN = "click_login";
    public static final String EVENT_CLICK_REGISTER = "click_register";
    public static final String EVENT_SUCCESS_LOGIN = "success_login";
    public static final String EVENT_SUCCESS_REGISTER = "success_register";

    public static final String EVENT_OPENED_APP = "opened_app";
    public static final String EVENT_VIEW_SCHEDULE = "view_schedule";

    public static final String EVENT_CLICK_CHANNEL = "click_channel";
    public static final String EVENT_VISIT_CHANNELS = "visit_channels";
    public static final String EVENT_VISIT_CHANNEL_VIDEO_PLAYER = "visit_channel_video_player";
    public static final String EVENT_CLICK_NUDGE_WHATSAPP = "click_nudge_whatsapp";
    public static final String EVENT_CLICK_NUDGE_FACEBOOK = "click_nudge_facebook";
    public static final String EVENT_CLICK_NUDGE_REGISTER = "click_nudge_register";

    public static final String EVENT_SUCCESS_QUESTIONNAIRE = "success_questionnaire";

    public static final String EVENT_VISIT_PROFILE = "visit_profile";
    public static final String EVENT_VISIT_QUESTIONNAIRE_FORM = "visit_questionnaire_form";
    public static final String EVENT_CLICK_LOGOUT = "click_logout";

    /**
     * Bundle keys for logEvent with extras; each becomes a property name on the Amplitude event.
     */
    public static class Param {
        public static final String RECORDED_STREAM_ID = "rec_stream_id";
        public static final String LIVE_STREAM_ID = "live_stream_id";
    }

    /**
     * Only when the preferences hold the logged-in key does this copy the stored user id into
     * Amplitude and Firebase. A missing id entry is caught and reported to Apm, so startup
     * continues without a user id.
     */
    public static void initialize(Context ctx, Application application) {
        Amplitude.getInstance().initialize(ctx, "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(application);
        UserDataPreferences userDataPreferences = new UserDataPreferences(ctx);
        // Checks only that the key is present, not its stored value.
        if (userDataPreferences.contains("is_user_logged_in_key")) {
            try {
                Amplitude.getInstance().setUserId(userDataPreferences.getString("user_id_key"));
                FirebaseAnalytics.getInstance(ctx).setUserId(userDataPreferences.getString("user_id_key"));
            } catch (ItemNotFoundException e) {
                e.printStackTrace();
                Apm.reportException(e);
            }
        }
    }

    /**
     * Sends the event with no properties.
     */
    public static void logEvent(String event) {
        Amplitude.getInstance().logEvent(event);
    }

    /**
     * Builds a JSON property object from every Bundle key. For example, rec_stream_id mapped to 42
     * becomes {"rec_stream_id":42}. JSONObject.wrap converts arrays, collections and maps into
     * JSON types. A key whose put fails is reported and skipped, and the remaining keys are still
     * sent.
     */
    public static void logEvent(String event, Bundle extras) {
        JSONObject values = new JSONObject();
        for (String key : extras.keySet()) {
            try {
                values.put(key, JSONObject.wrap(extras.get(key)));
            } catch (JSONException e) {
                Apm.reportException(e);
            }
        }
        Amplitude.getInstance().logEvent(event, values);
    }
}
