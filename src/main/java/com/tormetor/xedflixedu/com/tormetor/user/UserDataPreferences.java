/*
 * Tray preferences module named "user_preferences", version 1, holding the signed-in user's token
 * and profile fields. The constants are the keys that RegisterActivity writes and UserFragment
 * reads.
 */
package com.tormetor.xedflixedu.com.tormetor.user;

import android.content.Context;
import android.support.annotation.NonNull;

import net.grandcentrix.tray.TrayPreferences;

public class UserDataPreferences extends TrayPreferences {
  public static final String IS_USER_LOGGED_IN_KEY = "is_user_logged_in_key";
  public static final String USER_NAME_KEY = "user_name_key";
  public static final String USER_ROLE_KEY = "user_role_key";
  public static final String USER_ID_KEY = "user_id_key";
  public static final String USER_EMAIL_KEY = "user_email_key";
  public static final String TOKEN = "token";
    public UserDataPreferences(@NonNull Context context) {
      super(context, "user_preferences", 1);
    }
}
