/*
 * Walks the user through a fixed sequence of question fragments, job, then assistance, then
 * technologies, using next and previous floating buttons. fragmentsStack records the steps shown
 * so far, and its size is used as the index into fragmentsList to pick the following step, so the
 * two must stay aligned by position. After each forward move the Next button is disabled until a
 * fragment calls onFragmentInteraction. Reaching the "done" entry only writes a log line.
 */
package com.tormetor.xedflixedu.com.tormetor.user;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.com.tormetor.user.questionnaire.AssistanceQuestionFragment;
import com.tormetor.xedflixedu.com.tormetor.user.questionnaire.JobQuestionFragment;
import com.tormetor.xedflixedu.com.tormetor.user.questionnaire.LearnFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QuestionnaireActivity extends AppCompatActivity implements
        AssistanceQuestionFragment.OnFragmentInteractionListener,
        JobQuestionFragment.OnFragmentInteractionListener,
        LearnFragment.OnFragmentInteractionListener {
    private static final String TAG = QuestionnaireActivity.class.getSimpleName();
    Fragment currentFragment = null;
    FragmentTransaction fragmentTransaction;
    /**
     * Holds the keys of the steps shown so far, in order. Its size, not its contents, drives both
     * navigation methods.
     */
    Stack<String> fragmentsStack;
    List<String> fragmentsList;
    FloatingActionButton nextButton;
    FloatingActionButton previousButton;
    Map<String, Object> answers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questionaire);

        nextButton = (FloatingActionButton) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNext();
            }
        });

        previousButton = (FloatingActionButton) findViewById(R.id.previous_button);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePrevious();
            }
        });

        fragmentsStack = new Stack<String>();
        // The order here defines the step order. "done" is an end marker with no fragment behind
        // it.
        fragmentsList = new LinkedList<String>(Arrays.asList("job","assistance", "technologies", "done"));
        answers = new HashMap<>();
        initializeQuestionnaire();
    }

    /**
     * Replaces whatever is in main_content with a new instance of the fragment for the key. A key
     * outside the three cases, such as "done", leaves currentFragment unchanged, and that same
     * fragment is replaced in again.
     */
    private void switchToFragment(String fragmentPushed) {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();

        switch (fragmentPushed) {
            case "job":
                currentFragment = JobQuestionFragment.newInstance();
                break;
            case "assistance":
                currentFragment = AssistanceQuestionFragment.newInstance();
                break;
            case "technologies":
                currentFragment = LearnFragment.newInstance();
                break;
        }

        fragmentTransaction.replace(R.id.main_content, currentFragment);
        fragmentTransaction.commit();
    }

    private void initializeQuestionnaire() {
        switchToFragment("job");
        fragmentsStack.push("job");
        // On the first step there is nothing to go back to. Visibility and alpha are both set
        // because handleNext later fades the button back in from alpha 0.
        previousButton.setVisibility(View.GONE);
        previousButton.animate().alpha(0F).setDuration(500);
    }

    /**
     * With stack ["job"] (size 1), index 1 gives "assistance", which is pushed and shown. With
     * size 3, index 3 is "done", so nothing is pushed and Next stays enabled.
     */
    private void handleNext() {
        if (previousButton.getVisibility() == View.GONE) {
            previousButton.setVisibility(View.VISIBLE);
            previousButton.animate().alpha(1F).setDuration(500);
        }
        int size = fragmentsStack.size();
        if (fragmentsList.get(size).equals("done")) {
            Log.d(TAG, "DONE");
        } else {
            fragmentsStack.push(fragmentsList.get(size));
            switchToFragment(fragmentsList.get(size));
            // Next stays disabled until the new fragment reports an interaction.
            nextButton.setEnabled(false);
        }
    }

    /**
     * Drops the current step, then shows the entry at the new top index. For example, [job,
     * assistance] becomes [job], index 0 shows "job", and Previous hides because fewer than two
     * steps remain.
     */
    private void handlePrevious() {
        fragmentsStack.pop();

        if (fragmentsStack.size() < 2) {
            previousButton.animate().alpha(0F).setDuration(500);
            previousButton.setVisibility(View.GONE);
        }

        int prevFragmentPos = fragmentsStack.size() - 1;
        switchToFragment(fragmentsList.get(prevFragmentPos));
    }

    /**
     * Any interaction from any of the three fragments enables Next again. The Uri is only logged.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
        Log.d(TAG, uri.toString());
        nextButton.setEnabled(true);
    }
}
