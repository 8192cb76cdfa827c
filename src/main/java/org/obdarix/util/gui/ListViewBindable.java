/*
 * ListView that tracks whether its own measure pass is running, sends the Back key to an optional
 * listener and can attach an overscroll listener.
 */
package org.obdarix.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ListView;

import unnamed.Bindable;

/**
 * ListView that reports whether a measure pass is in progress.
 */
public class ListViewBindable extends ListView implements Bindable {
	private boolean measuring = false;
	
	public interface BackListener {
		void onBack();
	}
	BackListener backListener;
	Overscroller overscroller;
	
	public void setBackListener(BackListener backListener) {
		this.backListener = backListener;
	}
	public ListViewBindable(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // With a listener set, Back goes only to it and the key counts as handled; without
                // one, the list's default key handling decides.
                if (backListener != null){
                	backListener.onBack();
                	break;
                } else {
                	res = super.onKeyDown(keyCode, event);
                }
                break;
            default:
                res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The flag brackets the superclass pass, so isNotMeasuring is false only during it.
		measuring = true;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuring = false;
	}

	@Override
	public boolean isNotMeasuring() {
		return !measuring;
	}
	
	public void setOnOverscrollListener(Overscroller.OverscrollListener listener){
		// One Overscroller is made lazily and attached again on each call.
		if (overscroller == null)
			overscroller = new Overscroller();
		overscroller.attach(getContext(), this, listener);
	}
}
