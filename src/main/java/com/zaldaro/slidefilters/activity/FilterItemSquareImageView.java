/*
 * Measures as a normal ImageView, then sets both width and height to the measured height. It is
 * therefore drawn as a square sized by the height it gets, and the measured width is discarded.
 */
package com.zaldaro.slidefilters.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FilterItemSquareImageView extends ImageView {
    public FilterItemSquareImageView(Context context) {
        super(context);
    }

    public FilterItemSquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        int width = getMeasuredHeight();
        setMeasuredDimension(width, height);
    }
}
