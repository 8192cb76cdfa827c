/*
 * Reports when the user drags a list past its first or last row by more than a fixed distance.
 * attach installs a touch listener that, on each event, tests whether the list rests at its top or
 * bottom edge, and only then tracks the finger and moves between the None, Top and Bottom states.
 * The listener hears onOverscrolled once as a drag enters Top or Bottom, and onOverscrollReleased
 * on lift if that state still holds.
 */
package org.obdarix.util.gui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

public class Overscroller {

	public interface OverscrollListener {
		void onOverscrolled(OverscrollType type);
		void onOverscrollReleased(OverscrollType type);
	}

	public enum OverscrollType {
		None,
		Top,
		Bottom
	}
	
	private OverscrollListener listener;
	
	protected boolean dragging = false;
	
	public Overscroller() {
		
	}
	
	public void attach(final Context context, final AbsListView view, OverscrollListener listener) {
		this.listener = listener;
		view.setOnTouchListener(new View.OnTouchListener() {
			
			OverscrollType overscrollType = OverscrollType.None;			
			private float touchStartY;
			
			// Distance in the event's pixel units: for example, a touch down at y=200 with the
			// list at its top, then a move to y=280, gives a delta of 80, which is past 70, so Top
			// fires.
			private static final float SCROLL_THRESHOLD = 70f;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean nomore = false;
				int scrollY = view.getFirstVisiblePosition();
				
				int lastItemIndex = view.getCount();
				int childCount = view.getChildCount();
				View topChild = view.getChildAt(0);
			
				// The list counts as at its top only when the first adapter row is visible and its
				// child starts exactly at the list's top; an empty list has no child here.
				boolean top = ((scrollY == 0) && (topChild != null) && (topChild.getTop() == 0));
				boolean bottom = false;
				
				View lastChild = view.getChildAt(childCount - 1);
				if (lastChild != null) {
					int lastItemBottom = lastChild.getBottom();
					int height = view.getHeight();
				
					// Both edges can hold at once when every row fits; then a downward drag gives
					// Top and an upward one gives Bottom, because Top is tested first.
					bottom = (scrollY + childCount == lastItemIndex) && (lastItemBottom <= height);
					
					nomore = top || bottom;
				}
				
				if (nomore) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						touchStartY = event.getY();
						dragging = true;
						break;
					case MotionEvent.ACTION_MOVE:
						// Sets the start point when the edge is reached partway through a gesture,
						// so the distance counts from there rather than from the first touch.
						if (!dragging){
							touchStartY = event.getY();
							dragging = true;
						} else {
							final float delta = event.getY() - touchStartY; 
							if (top && (delta > SCROLL_THRESHOLD)){
								if (overscrollType != OverscrollType.Top){
									if (Overscroller.this.listener != null){
										Overscroller.this.listener.onOverscrolled(OverscrollType.Top);
									}
								}
								overscrollType = OverscrollType.Top;
							} else if (bottom && (-delta > SCROLL_THRESHOLD)){
								if (overscrollType != OverscrollType.Bottom){
									if (Overscroller.this.listener != null){
										Overscroller.this.listener.onOverscrolled(OverscrollType.Bottom);
									}
								}
								overscrollType = OverscrollType.Bottom;
							} else {
								// Dropping back under the threshold resets the state, so lifting
								// then reports nothing, and crossing again fires onOverscrolled
								// anew.
								overscrollType = OverscrollType.None;
							}
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						dragging = false;
						overscrollType = OverscrollType.None;
						break;
					case MotionEvent.ACTION_UP:
						dragging = false;
						if (Overscroller.this.listener != null){
							switch (overscrollType){
							case Top:
							case Bottom:
								Overscroller.this.listener.onOverscrollReleased(overscrollType);
								break;
							default:
								break;
							}
						}
						overscrollType = OverscrollType.None;
						break;
					}
					// Returning false lets the list go on scrolling and handling the touch as
					// usual.
					return false;
				} else {
					int action = event.getAction();
					if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
						dragging = false;
						overscrollType = OverscrollType.None;
					}
					return false;
				}
				
			}
		});
	}
	


}
