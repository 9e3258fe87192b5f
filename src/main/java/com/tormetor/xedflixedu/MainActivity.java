/*
 * Hosts the tabbed home screen. The bottom bar's listener maps each menu id to a switch method,
 * and each switch method puts a new fragment into main_content and sets the action bar title.
 * onCreate assigns actionBar before the first switch, since setActionBarTitle reads it. A fresh
 * start shows the home tab directly, and on recreation onRestoreInstanceState reselects the
 * restored item so its switch method runs. The activity is also the interaction listener for all
 * five fragment types, and it only logs what they send.
 */
package com.tormetor.xedflixedu;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.tormetor.xedflixedu.com.tormetor.BottomNavigationViewHelper;
import com.tormetor.xedflixedu.com.tormetor.channels.ChannelsHomeFragment;
import com.tormetor.xedflixedu.com.tormetor.home.HomeFragment;
import com.tormetor.xedflixedu.com.tormetor.schedules.ScheduleFragment;
import com.tormetor.xedflixedu.com.tormetor.trivia.TriviaListFragment;
import com.tormetor.xedflixedu.com.tormetor.user.UserFragment;

public class MainActivity extends AppCompatActivity implements HomeFragment.OnFragmentInteractionListener,
        UserFragment.OnFragmentInteractionListener,
        ScheduleFragment.OnFragmentInteractionListener,
        ChannelsHomeFragment.OnFragmentInteractionListener,
        TriviaListFragment.OnFragmentInteractionListener {

    public static final String TAG = "Main Activity";
    ActionBar actionBar;
    /**
     * Every switch method overwrites this with a new transaction before using it, so no
     * transaction is reused after commit.
     */
    FragmentTransaction fragmentTransaction;
    /**
     * Null until the first switch call, then the fragment most recently placed in main_content.
     */
    Fragment currentFragment = null;
    BottomNavigationView bottomNavigationView;


    /**
     * Returning true tells the bar to mark the tapped item as selected; an id outside the five
     * cases returns false and leaves the selection unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    switchToHomeFragment();
                    return true;
                case R.id.navigation_channel:
                    switchToChannelsFragment();
                    return true;
                case R.id.navigation_schedules:
                    switchToSchedulesFragment();
                    return true;
                case R.id.navigation_user:
                    switchToUserFragment();
                    return true;
                case R.id.navigation_quiz:
                    switchToTriviaFragment();
                    return true;
            }
            return false;
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the lookups and the home switch below, which need main_content and the
        // navigation view from this layout.
        setContentView(R.layout.activity_main);

        // Top bar
        actionBar = getSupportActionBar();

        // init home fragment; a recreated activity gets its restored tab in onRestoreInstanceState
        if (savedInstanceState == null) switchToHomeFragment();



        // Init bottom navigation bar
        bottomNavigationView = findViewById(R.id.navigation);

        // Attached after the initial home switch, so that first switch does not pass through the
        // listener; later taps and the restore-time reselect do.
        bottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // Hide trivia menu item
        View menuView = bottomNavigationView.findViewById(R.id.navigation_quiz);
        // The quiz entry keeps its case in the listener, but its view is GONE, so it cannot be
        // tapped.
        menuView.setVisibility(View.GONE);

        // Disable shift mode
        BottomNavigationViewHelper.removeShiftMode(bottomNavigationView);
    }

    /**
     * The bar has its restored tab back by now; selecting it again gives that tab its title.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Handing the bar's own restored id back to setSelectedItemId makes the listener treat it
        // as a tap, which runs that tab's switch method.
        bottomNavigationView.setSelectedItemId(bottomNavigationView.getSelectedItemId());
    }

    /**
     * Every switch method takes these steps: begin a transaction, build a new fragment, replace
     * whatever is in main_content, commit, then set the title. The commit is applied
     * asynchronously, while the title changes at once.
     */
    private void switchToHomeFragment() {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();

        currentFragment = HomeFragment.newInstance();

        fragmentTransaction.replace(R.id.main_content, currentFragment);
        fragmentTransaction.commit();
        setActionBarTitle(R.string.app_name);
    }

    private void switchToUserFragment() {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();

        currentFragment = UserFragment.newInstance();

        fragmentTransaction.replace(R.id.main_content, currentFragment);
        fragmentTransaction.commit();
        setActionBarTitle(R.string.title_user);
    }

    private void switchToSchedulesFragment() {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();

        currentFragment = ScheduleFragment.newInstance();

        fragmentTransaction.replace(R.id.main_content, currentFragment);
        fragmentTransaction.commit();
        setActionBarTitle(R.string.title_schedules);
    }

    private void switchToChannelsFragment() {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();

        currentFragment = ChannelsHomeFragment.newInstance();

        fragmentTransaction.replace(R.id.main_content, currentFragment);
        fragmentTransaction.commit();
        setActionBarTitle(R.string.title_channels);

    }

    private void switchToTriviaFragment() {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();

        currentFragment = TriviaListFragment.newInstance();

        fragmentTransaction.replace(R.id.main_content, currentFragment);
        fragmentTransaction.commit();
        setActionBarTitle(R.string.trivia);
    }

    /**
     * Takes a string resource id and relies on actionBar being assigned in onCreate before the
     * first switch.
     */
    private void setActionBarTitle(int resourceId) {
        actionBar.setTitle(resourceId);
    }


    @Override
    public void onFragmentInteraction(Uri uri) {
        // One handler serves all five listener interfaces; it logs the URI's fragment part and
        // does nothing else.
        Log.d(TAG, uri.getFragment());
    }
}
