/*
 * Stand-in for org.askerov.dynamicgrid.DynamicGridView of the DynamicGrid library, which no
 * registry here serves. Written from the app's callers: a GridView with an edit mode in which the
 * items wobble and a touched item is dragged; as the finger crosses another cell the item moves
 * there in the BaseDynamicGridAdapter's list, and lifting the finger reports the drop.
 */
package org.askerov.dynamicgrid;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import unnamed.AppResourceIds;

public class DynamicGridView extends GridView {

    public interface OnDropListener {
        void onActionDrop();
    }

    private boolean editMode;
    private boolean wobbleInEditMode;
    private OnDropListener onDropListener;
    private int dragPosition = INVALID_POSITION;

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startEditMode() {
        editMode = true;
        dragPosition = INVALID_POSITION;
        wobble(wobbleInEditMode);
    }

    public void stopEditMode() {
        editMode = false;
        dragPosition = INVALID_POSITION;
        wobble(false);
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setWobbleInEditMode(boolean wobbleInEditMode) {
        this.wobbleInEditMode = wobbleInEditMode;
    }

    public void setOnDropListener(OnDropListener onDropListener) {
        this.onDropListener = onDropListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editMode) {
            return super.onTouchEvent(event);
        }
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragPosition = position;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragPosition != INVALID_POSITION && position != INVALID_POSITION && position != dragPosition) {
                    ((BaseDynamicGridAdapter) getAdapter()).reorderItems(dragPosition, position);
                    dragPosition = position;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragPosition != INVALID_POSITION) {
                    dragPosition = INVALID_POSITION;
                    if (onDropListener != null) {
                        onDropListener.onActionDrop();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                break;
        }
        return true;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // cells bound after a move wobble like the others
        if (editMode) {
            wobble(wobbleInEditMode);
        }
    }

    /** Starts (or stops) a small rocking of every shown cell; the animator is kept in its tag. */
    private void wobble(boolean on) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ObjectAnimator animator = (ObjectAnimator) child.getTag(AppResourceIds.Ids.dynamic_grid_wobble_tag);
            if (on && animator == null) {
                animator = ObjectAnimator.ofFloat(child, View.ROTATION, -2f, 2f);
                animator.setDuration(180);
                animator.setRepeatMode(ValueAnimator.REVERSE);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.start();
                child.setTag(AppResourceIds.Ids.dynamic_grid_wobble_tag, animator);
            } else if (!on && animator != null) {
                animator.cancel();
                child.setRotation(0);
                child.setTag(AppResourceIds.Ids.dynamic_grid_wobble_tag, null);
            }
        }
    }
}
