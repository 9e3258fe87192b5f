package com.tormetor.xedflixedu.com.tormetor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.com.tormetor.user.questionnaire.AssistanceQuestionFragment;
import com.tormetor.xedflixedu.com.tormetor.user.questionnaire.JobQuestionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireActivityTest {
    private QuestionnaireActivity steps;

    private Object shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return steps.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    @Test
    public void nextAndPreviousMoveBetweenTheJobAndAssistanceQuestions() {
        steps = Robolectric.buildActivity(QuestionnaireActivity.class).setup().get();
        View previous = steps.findViewById(R.id.previous_button);
        assertTrue(shown() instanceof JobQuestionFragment);
        assertEquals(View.GONE, previous.getVisibility());

        steps.findViewById(R.id.next_button).performClick();
        assertTrue(shown() instanceof AssistanceQuestionFragment);
        assertEquals(View.VISIBLE, previous.getVisibility());

        previous.performClick();
        assertTrue(shown() instanceof JobQuestionFragment);
        assertEquals(View.GONE, previous.getVisibility());
    }
}
