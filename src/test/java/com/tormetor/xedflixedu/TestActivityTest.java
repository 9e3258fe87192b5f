/*
 * Checks under Robolectric that TestActivity's content root holds exactly one child, and that the
 * child is a plain FrameLayout.
 */
package com.tormetor.xedflixedu;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    @Test
    public void opensWithItsLayout() {
        // setup() takes the activity through create, start and resume, so its layout is inflated
        // before the checks run.
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertEquals(FrameLayout.class, content.getChildAt(0).getClass());
    }
}
