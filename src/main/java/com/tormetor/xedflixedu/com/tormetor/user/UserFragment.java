/*
 * Profile tab that chooses between a logged-in and a logged-out layout from the shared user
 * preferences store. onAttach must run first: it sets the host activity and the analytics instance
 * that onCreateView and every click handler use. The logged-in layout shows the stored name. Its
 * logout button clears the analytics user ids, wipes the store, opens LoginActivity and, one
 * second later, swaps to the logged-out layout. The logged-out layout opens the login or
 * registration screen.
 */
package com.tormetor.xedflixedu.com.tormetor.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.com.tormetor.vendor.analytics.Analytics;

import net.grandcentrix.tray.core.ItemNotFoundException;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link UserFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link UserFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UserFragment extends Fragment {

  private static final String TAG = "UserFragment";

  private OnFragmentInteractionListener mListener;
  Activity activity;
  View userFragmentView;
  boolean isUserLoggedIn = false;
  String userName;
  Button loginButton;
  Button logoutButton;
  Button registerButton;
  ProgressBar progressBar;
  TextView userNameTextView;
  UserDataPreferences userDataPreferences;
  FirebaseAnalytics mFirebaseAnalytics;

  public UserFragment() {
    // Required empty public constructor
  }

  public static UserFragment newInstance() {
    UserFragment fragment = new UserFragment();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    userFragmentView = inflater.inflate(R.layout.fragment_user, container, false);
    progressBar = userFragmentView.findViewById(R.id.user_fragment_loading);
    progressBar.setVisibility(View.VISIBLE);
    // activity is set in onAttach, which the fragment lifecycle runs before onCreateView.
    userDataPreferences = new UserDataPreferences(activity.getApplicationContext());
    // The logged-in view needs the login flag, name and email all present. If any getString misses
    // its key it throws ItemNotFoundException and the catch falls back to the logged-out view.
    if (userDataPreferences.contains(UserDataPreferences.IS_USER_LOGGED_IN_KEY)) {
      try {
        isUserLoggedIn = userDataPreferences.getBoolean(UserDataPreferences.IS_USER_LOGGED_IN_KEY);
        userName = userDataPreferences.getString(UserDataPreferences.USER_NAME_KEY);
        Log.d(TAG, userDataPreferences.getString(UserDataPreferences.USER_EMAIL_KEY));
        Log.d(TAG, userDataPreferences.getString(UserDataPreferences.USER_NAME_KEY));
        createLoggedInView(userFragmentView, userName);
      } catch (ItemNotFoundException e) {
        e.printStackTrace();
        createUserNotLoggedInView(userFragmentView);
      }
    } else {
      createUserNotLoggedInView(userFragmentView);
    }
    // The spinner is shown and hidden within this synchronous call, as the preferences are read
    // inline.
    progressBar.setVisibility(View.GONE);
    return userFragmentView;
  }

  /**
   * The local layout reference is captured by the delayed logout runnable, which hides it later.
   */
  private void createLoggedInView(View v, String userName) {
    LinearLayout userLoggedInLayout = v.findViewById(R.id.user_logged_in_view);
    userNameTextView = userLoggedInLayout.findViewById(R.id.user_full_name);
    userNameTextView.setText(userName);
    logoutButton = v.findViewById(R.id.user_goto_logout_button);
    logoutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Analytics.logEvent("click_logout");
        mFirebaseAnalytics.logEvent("click_logout", null);
        // User ids are cleared before the wipe, so analytics events after logout are not tied to
        // the old account.
        Amplitude.getInstance().setUserId(null);
        mFirebaseAnalytics.setUserId(null);
        // Wiping removes every key, including the token and the login flag, so the next
        // onCreateView takes the logged-out branch.
        userDataPreferences.wipe();
        Intent loginActivity = new Intent(activity, LoginActivity.class);
        // LoginActivity opens at once; the Handler, created on the click's main thread, swaps this
        // fragment's layout after 1000 ms.
        activity.startActivity(loginActivity);
        (new Handler()).postDelayed(new Runnable() {
          public void run() {
            userLoggedInLayout.setVisibility(View.GONE);
            // Reusing the logged-out builder rebinds the login and register buttons and makes that
            // layout visible.
            createUserNotLoggedInView(userFragmentView);
          }
        }, 1000);
      }
    });
    userLoggedInLayout.setVisibility(View.VISIBLE);
  }

  private void createUserNotLoggedInView(View v) {
    LinearLayout userNotLoggedInLayout = v.findViewById(R.id.user_not_logged_in_view);
    loginButton = v.findViewById(R.id.user_goto_login_button);
    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.d(TAG, "Login button click");
        Intent loginActivity = new Intent(activity, LoginActivity.class);
        activity.startActivity(loginActivity);
      }
    });
    registerButton = v.findViewById(R.id.user_goto_register_button);
    registerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.d(TAG, "Register button click");
        Intent registerActivity = new Intent(activity, RegisterActivity.class);
        activity.startActivity(registerActivity);
      }
    });
    userNotLoggedInLayout.setVisibility(View.VISIBLE);
  }

  /**
   * Forwards the uri to the host while attached. After onDetach mListener is null, so calls are
   * dropped.
   */
  public void onButtonPressed(Uri uri) {
    if (mListener != null) {
      mListener.onFragmentInteraction(uri);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Only an Activity context sets activity and analytics, and visit_profile is logged on each
    // attach.
    if (context instanceof Activity){
      this.activity = (Activity) context;
      this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
      mFirebaseAnalytics.logEvent("visit_profile", null);
      Analytics.logEvent("visit_profile");
    }
    if (context instanceof OnFragmentInteractionListener) {
      mListener = (OnFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString()
        + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Both host references are cleared so the fragment keeps no link to a detached activity.
    activity = null;
    mListener = null;
  }

  /**
   * This interface must be implemented by activities that contain this
   * fragment to allow an interaction in this fragment to be communicated
   * to the activity.
   */
  public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
  }
}
