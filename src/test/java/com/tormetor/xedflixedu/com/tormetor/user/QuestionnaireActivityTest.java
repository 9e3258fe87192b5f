/*
 * Walks QuestionnaireActivity through its three fragment steps, job, assistance and learn, with
 * the Next and Previous buttons. It checks when Previous is hidden and when Next is disabled until
 * an answer is given, what happens on Next at the last step, and that Previous goes back step by
 * step.
 */
package com.tormetor.xedflixedu.com.tormetor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.com.tormetor.user.questionnaire.AssistanceQuestionFragment;
import com.tormetor.xedflixedu.com.tormetor.user.questionnaire.JobQuestionFragment;
import com.tormetor.xedflixedu.com.tormetor.user.questionnaire.LearnFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireActivityTest {
    private QuestionnaireActivity steps;

    /**
     * Button clicks commit fragment changes through the main looper, so it is idled before reading
     * which fragment sits in main_content.
     */
    private Object shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return steps.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    @Test
    public void nextWaitsForAnAnswerAndPreviousGoesBack() {
        steps = Robolectric.buildActivity(QuestionnaireActivity.class).setup().get();
        View next = steps.findViewById(R.id.next_button);
        View previous = steps.findViewById(R.id.previous_button);
        assertTrue(shown() instanceof JobQuestionFragment);
        assertEquals(View.GONE, previous.getVisibility());

        // The first step is left with no answer and Next still works; the later steps disable Next
        // until an answer is given.
        next.performClick();
        Fragment assistance = (Fragment) shown();
        assertTrue(assistance instanceof AssistanceQuestionFragment);
        assertEquals(View.VISIBLE, previous.getVisibility());
        assertFalse(next.isEnabled());

        assistance.getView().findViewById(R.id.negative_button).performClick();
        assertTrue(next.isEnabled());
        next.performClick();
        Fragment learn = (Fragment) shown();
        assertTrue(learn instanceof LearnFragment);
        assertFalse(next.isEnabled());

        ((ViewGroup) learn.getView()).getChildAt(2).performClick();
        assertTrue(next.isEnabled());
        // Next on the last step logs "DONE" under the activity's tag and stays on LearnFragment.
        next.performClick();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("QuestionnaireActivity");
        assertEquals("DONE", logs.get(logs.size() - 1).msg);
        assertTrue(shown() instanceof LearnFragment);

        // Previous goes back one step at a time and is hidden again on the first step.
        previous.performClick();
        assertTrue(shown() instanceof AssistanceQuestionFragment);
        previous.performClick();
        assertTrue(shown() instanceof JobQuestionFragment);
        assertEquals(View.GONE, previous.getVisibility());
    }
}
