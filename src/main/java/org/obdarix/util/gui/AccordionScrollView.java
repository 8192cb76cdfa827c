/*
 * A ScrollView that works as an accordion: it gathers the ExpandableView children of its
 * expandable_body container, and when receive is given one of them it resets the others and
 * expands that one. A Checkable2 lock can turn off touch interception.
 */
package org.obdarix.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.zaldaro.R;

import java.util.ArrayList;

import unnamed.Checkable2;
import unnamed.ValueReceiver;

public class AccordionScrollView extends ScrollView implements
		ValueReceiver{
	
	private final ArrayList<ExpandableView> expandables = new ArrayList<ExpandableView>();
	Checkable2 scrollLock;

	public AccordionScrollView(Context context) {
		this(context, null);

	}

	public AccordionScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AccordionScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	public void setScroll_lock(Checkable2 scroll_lock) {
		this.scrollLock = scroll_lock;
	}
	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While the lock reports checked this returns false, so touches reach the children instead
		// of scrolling the view. A null lock keeps normal scrolling.
		return (scrollLock==null || !scrollLock.isChecked()) && super.onInterceptTouchEvent(ev);
	}
	
	/** collect the expandable views inside expandable_body */
	public void collectExpandables() {
		// The list is cleared first, so calling this again after the layout changes leaves no
		// duplicates. Only direct children are collected, and receive finds nothing to reset until
		// this has run.
		expandables.clear();
		ViewGroup holder= (ViewGroup) this.findViewById(R.id.expandable_body);
		if(holder==null)
			Log.e("Accordion", "expandable_body not found");
		else{
			for(int i=0,ce=holder.getChildCount();i<ce;i++){
				View v=holder.getChildAt(i);
				if(v instanceof ExpandableView){
					expandables.add((ExpandableView) v);
				}
			}
		}
	}

	@Override
	public void receive(Object value) {
		// reset every other expandable, then expand the given one
		if(value instanceof ExpandableView){
			for(ExpandableView target:expandables){
				// Views are compared by identity. A value that is not in the list is still
				// expanded after every listed view is reset.
				if(value!=target){
					target.reset();
				}
			}
			((ExpandableView) value).expand();
		}
		
	}
}
