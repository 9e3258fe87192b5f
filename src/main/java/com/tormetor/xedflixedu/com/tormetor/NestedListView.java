package com.tormetor.xedflixedu.com.tormetor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list for use inside a scroll view: it is as tall as all its rows, so the scroll view around it
 * scrolls them.
 */
public class NestedListView extends ListView {

    public NestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
