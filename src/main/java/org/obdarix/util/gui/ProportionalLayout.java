/*
 * Lays out children at positions given in a fixed design coordinate space, 480 by 640 by default,
 * scaled evenly and centred in the padded view. Each child's layout_x, layout_y, layout_w and
 * layout_h are read from XML into LayoutParams. onMeasure and onLayout each build a matrix that
 * maps the design rectangle onto the space they have, then map every child's rectangle through it.
 * A child whose x and w are both -1 keeps its scaled vertical span but takes the whole view width.
 */
package org.obdarix.util.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.zaldaro.R;

import unnamed.DisplayHelper;

@RemoteViews.RemoteView
public class ProportionalLayout extends ViewGroup {

	/**
	 * Holds a child's rectangle in design units; any attribute left out defaults to 0.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public int layoutX;
		public int layoutY;
		public int layoutW;
		public int layoutH;
		
		public LayoutParams(int width, int height, int layoutX, int layoutY, int layoutW, int layoutH) {
			super(width, height);
			this.layoutX = layoutX;
			this.layoutY = layoutY;
			this.layoutW = layoutW;
			this.layoutH = layoutH;
 		}
		
		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray values = context.obtainStyledAttributes(attrs, 
					R.styleable.ProportionalLayout_Layout);
			layoutX = values.getInt(R.styleable.ProportionalLayout_Layout_layout_x, 0);
			layoutY = values.getInt(R.styleable.ProportionalLayout_Layout_layout_y, 0);
			layoutW = values.getInt(R.styleable.ProportionalLayout_Layout_layout_w, 0);
			layoutH = values.getInt(R.styleable.ProportionalLayout_Layout_layout_h, 0);
			values.recycle();
		}
		
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

	}
	
	private Matrix matrix = new Matrix();
	private RectF designRect = new RectF();
	private RectF viewRect = new RectF();
	
	private int aspectWidth = 480;
	private int aspectHeight = 640;
	
	public ProportionalLayout(Context context) {
		super(context);
	}

	public ProportionalLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}
	
	public ProportionalLayout(Context context, AttributeSet attrs, int defSyle) {
		super(context, attrs, defSyle);
		readAttributes(context, attrs);
	}
	
	private void readAttributes(Context context, AttributeSet attrs) {
		// Read aspect ratio
		TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.ProportionalLayout_Aspect);
		aspectWidth = values.getInt(R.styleable.ProportionalLayout_Aspect_aspect_w, 480);
		aspectHeight = values.getInt(R.styleable.ProportionalLayout_Aspect_aspect_h, 640);
		values.recycle();
	}
	
	/**
	 * Scratch buffer, reused for each child, that holds the left, top, right and bottom of one
	 * child and is mapped in place by the matrix.
	 */
	float[] points = new float[] { 0, 0, 0, 0 };
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int designWidth = aspectWidth;
		int designHeight = aspectHeight;
		designRect.set(0, 0, designWidth, designHeight);
		
		// The scale comes from the incoming measure specs, not from the current size
		// (getWidth/getHeight).
		int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		// The area starts at 0 here because measuring needs only its size; onLayout offsets it by
		// the padding.
		viewRect.set(0, 0, viewWidth - getPaddingLeft() - getPaddingRight(), 
				viewHeight - getPaddingTop() - getPaddingBottom());
		
		// CENTER takes the smaller of the two scale factors and centres the result: for example,
		// 480x640 placed into 960x640 scales by 1 and shifts x by 240, so a child at x=0 with
		// w=480 lands at 240 to 720.
		matrix.setRectToRect(designRect, viewRect, Matrix.ScaleToFit.CENTER);
		
		int maxWidth = 0;
		int maxHeight = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// Each child must carry this class's LayoutParams; checkLayoutParams and the generate
			// methods make the framework convert any other kind.
			ProportionalLayout.LayoutParams params = (ProportionalLayout.LayoutParams) child.getLayoutParams();
			
			if ((-1 == params.layoutX) && (-1 == params.layoutW)){
				DisplayHelper.init(getContext());
				points[0] = 0;
				points[1] = params.layoutY;
				points[2] = 0;
				points[3] = params.layoutY + params.layoutH;		
				matrix.mapPoints(points);
				// After mapping, only the vertical values are kept; the horizontal ones are
				// replaced by 0 and the full measured width, without padding.
				points[0] = 0;
				points[2] = viewWidth;
			} else {
				points[0] = params.layoutX;
				points[1] = params.layoutY;
				points[2] = params.layoutX + params.layoutW;
				points[3] = params.layoutY + params.layoutH;		
				matrix.mapPoints(points);
			}
			// Sizes are the extents of the mapped rectangle, rounded and imposed on the child
			// exactly.
			int childWidthSpec = MeasureSpec.makeMeasureSpec(
					Math.round(points[2] - points[0]), MeasureSpec.EXACTLY);
			int childHeightSpec = MeasureSpec.makeMeasureSpec(
					Math.round(points[3] - points[1]), MeasureSpec.EXACTLY);
			child.measure(childWidthSpec, childHeightSpec);
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			maxWidth = Math.max(maxWidth, childWidth);
			maxHeight = Math.max(maxHeight, childHeight);
		}
		// The layout reports its largest child plus padding, raised to the suggested minimum and
		// then fitted to the parent's specs by resolveSize.
		int viewSizeWidth = (maxWidth + getPaddingLeft() + getPaddingRight());
		int viewSizeHeight = (maxHeight + getPaddingTop() + getPaddingBottom());		
		viewSizeWidth = Math.max(viewSizeWidth, getSuggestedMinimumWidth());
		viewSizeHeight = Math.max(viewSizeHeight, getSuggestedMinimumHeight());
		setMeasuredDimension(resolveSize(viewSizeWidth, widthMeasureSpec), 
				resolveSize(viewSizeHeight, heightMeasureSpec));
	}
	

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

			int designWidth = aspectWidth;
			int designHeight = aspectHeight;
			designRect.set(0, 0, designWidth, designHeight);

			int viewWidth = getWidth();
			int viewHeight = getHeight();
			// Unlike in onMeasure, this area is offset by the padding, so mapped points are
			// already positions inside the view.
			viewRect.set(getPaddingLeft(), getPaddingTop(), viewWidth - getPaddingRight(), 
					viewHeight - getPaddingBottom());

			matrix.setRectToRect(designRect, viewRect, Matrix.ScaleToFit.CENTER);
			
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);
				if (child.getVisibility() == GONE) {
					continue;
				}
				ProportionalLayout.LayoutParams params = (ProportionalLayout.LayoutParams) child.getLayoutParams();
				
				if ((-1 == params.layoutX) && (-1 == params.layoutW)){
					DisplayHelper.init(getContext());
					points[0] = 0;
					points[1] = params.layoutY;
					points[2] = 0;
					points[3] = params.layoutY + params.layoutH;					
					matrix.mapPoints(points);
					points[0] = 0;
					points[2] = viewWidth;
				} else {
					points[0] = params.layoutX;
					points[1] = params.layoutY;
					points[2] = params.layoutX + params.layoutW;
					points[3] = params.layoutY + params.layoutH;				
					matrix.mapPoints(points);				
				}

				// Children are measured again against the final size, which can differ from the
				// measure specs; here the sizes are truncated, while the edges below are rounded.
				int childWidthSpec = MeasureSpec.makeMeasureSpec(
						(int) (points[2] - points[0]), MeasureSpec.EXACTLY);
				int childHeightSpec = MeasureSpec.makeMeasureSpec(
						(int) (points[3] - points[1]), MeasureSpec.EXACTLY);
				child.measure(childWidthSpec, childHeightSpec);

				child.layout(Math.round(points[0]), Math.round(points[1]), 
						Math.round(points[2]), Math.round(points[3]));
			}
	}
	
	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new ProportionalLayout.LayoutParams(getContext(), attrs);
	}
	
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof ProportionalLayout.LayoutParams;
	}
	
	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}
}
