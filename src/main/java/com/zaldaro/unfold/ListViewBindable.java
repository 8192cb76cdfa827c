/*
 * A ListView that records whether its own onMeasure is running, so code binding rows can ask
 * isNotMeasuring and act differently during a measure pass.
 */
package com.zaldaro.unfold;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import unnamed.Bindable;

public class ListViewBindable extends ListView implements Bindable {

    private boolean measuring = false;

    public ListViewBindable(Context context) {
        super(context);
    }

    public ListViewBindable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewBindable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isNotMeasuring() {
        return !measuring;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The flag is set only for the span of super.onMeasure, so rows bound while the list
        // measures them see isNotMeasuring return false.
        measuring = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuring = false;
    }
}
