/*
 * Shows one line of text at the largest whole pixel size, from 6 to 499 px, that fits the view's
 * padded area. Changes to text, size or layout post updateText to the handler, so it runs after
 * measuring. updateText binary-searches a size with the SizeChecker, which measures the text with
 * a shared TextPaint, and then replaces the child TextView. Found sizes are cached by text length.
 * Vertical gravity is always centred, whatever the attributes say.
 */
package org.obdarix.util.gui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zaldaro.R;

public class FontFitTextView extends FrameLayout {
	private final boolean disabled = false;
    private SizeChecker sizer = null;
    private float minTextSize = 6;
	private CharSequence text = "";
	private int gravity;
	private ColorStateList textColor = null;
	private TextView textView = null;
	/**
	 * fontMetrics, textBounds and textPaint are scratch state reused by every sizer call.
	 */
	protected final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
	private RectF textBounds;
	private TextPaint textPaint;
	private float maxTextSize;
	private RectF availableBounds;
	private boolean cacheEnabled;
	private SparseIntArray sizeCache;
	private int availWidth;
	private int textStyle = 0;
	Handler handler = new Handler();

	public FontFitTextView(Context context) {
		this(context, null);
	}

	public FontFitTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
    }

    public FontFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
				R.styleable.FontFitTextView,
				defStyle, 0);
		
		this.text = "";
		this.gravity = Gravity.LEFT | Gravity.BOTTOM;
		this.textColor = ColorStateList.valueOf(0xFF000000);
		if (a != null){
            int n = a.getIndexCount();
            for (int i = 0; i < n; i++) {
                int attr = a.getIndex(i);

                if (attr == R.styleable.FontFitTextView_android_text) {
                	this.text = a.getText(attr);
                }else if (attr == R.styleable.FontFitTextView_android_textColor) {
                	this.textColor = a.getColorStateList(attr);
                }else if (attr == R.styleable.FontFitTextView_android_gravity) {
                	this.gravity = a.getInt(attr, Gravity.LEFT | Gravity.CENTER_VERTICAL); // left + vcenter
                }else if (attr == R.styleable.FontFitTextView_android_textStyle) {
                	this.textStyle = a.getInt(attr, 0);
                }
            }
		}
		// Whatever vertical gravity came from attributes or defaults is replaced by
		// CENTER_VERTICAL, while the horizontal bits are kept.
		this.gravity &= ~Gravity.VERTICAL_GRAVITY_MASK;
		this.gravity |= Gravity.CENTER_VERTICAL;
		this.textBounds = new RectF();
        this.sizer = createSizer();
        this.cacheEnabled = true;
    	textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    	textPaint.setTypeface(createTypeface());
    	this.maxTextSize = 500;
    	this.availableBounds = new RectF();
    	this.sizeCache = new SparseIntArray();
    }

    private SizeChecker createSizer() {
	    return new SizeChecker() {
	        @Override
	        public int compare(int size, RectF availableSpace) {
	        	textPaint.setTextSize(size);
	        	textPaint.getFontMetrics(fontMetrics);
	            // The height runs from the ascent, which is negative and above the baseline, down
	            // to the descent, so the box covers the full line without font padding.
	            textBounds.bottom = -fontMetrics.ascent + fontMetrics.descent;
	            textBounds.right = textPaint.measureText(text.toString());
	            textBounds.offsetTo(0, 0);
	            // Returns -1 or 1, never 0, so binarySearchSize never takes its exact-match
	            // branch.
	            return availableSpace.contains(textBounds) ? -1 : 1;
	        }
	    };
	}

	private void updateText() {
		final int minTextSize = (int) this.minTextSize;
		final int widgetHeight = getMeasuredHeight();
		final int widgetWidth = getMeasuredWidth();
		// The available box excludes padding, while the new TextView later gets the full widget
		// size and gravity places the text inside it.
		final int availHeight = widgetHeight - getPaddingBottom() - getPaddingTop();
		availWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		availableBounds.right = availWidth;
		availableBounds.bottom = availHeight;
		final int fitSize = findFittingSize(minTextSize, (int) maxTextSize, sizer, availableBounds);
        if (textView != null) {
            // Adding a view triggers layout and therefore another scheduled update; this early
            // return, taken when size and text are unchanged, ends that cycle.
            if (fitSize == textView.getTextSize() && TextUtils.equals(text, textView.getText())) {
                return;
            }
        	removeView(textView);
        }
        // Create new TextView to reinit text layout
        textView = new TextView(getContext());
		try {
			Typeface tf = createTypeface();
			textView.setTypeface(tf);
			textView.setSingleLine();
			textView.setGravity(gravity);
			textView.setIncludeFontPadding(false);
			textView.setText(text);
			// The size is applied in raw pixels, matching the pixels the sizer measured with.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitSize);
			textView.setTextColor(textColor != null ? textColor : ColorStateList.valueOf(Color.BLACK));
			addView(textView, new LayoutParams(widgetWidth, widgetHeight, gravity));
		}catch(Exception e){
		}
	}

	private Typeface createTypeface() {
		return RobotoFont.getTypeface(getContext(), textStyle);
	}
	    
    public void setCacheEnabled(boolean enabled) {
    	cacheEnabled = enabled;
    	// Cached sizes are dropped on every call, so re-enabling the cache starts it empty.
    	sizeCache.clear();
        scheduleUpdate();
    }

    private int findFittingSize(int minSize, int maxSize, SizeChecker sizer, RectF availableSpace) {
    	if (!cacheEnabled) {
            return binarySearchSize(minSize, maxSize, sizer, availableSpace);
    	}
    	String text2 = text.toString();
    	int length = text2 == null ? 0 : text2.length();
    	// SparseIntArray returns 0 for a missing key, so 0 marks an uncached length; texts of
    	// equal length share one size until the cache is cleared.
    	int size = sizeCache.get(length);
        if (size == 0) {
        	size = binarySearchSize(minSize, maxSize, sizer, availableSpace);
        	sizeCache.put(length, size);
        }
        return size;
    }
    private static int binarySearchSize(int start, int end, SizeChecker sizer, RectF availableSpace) {
        // The upper bound is exclusive: with 6 and 500 the candidates are 6 to 499.
        end--;
        int lastBest = start;
        while (start <= end) {
            int mid = (start + end) >>> 1;
            final int midValCmp = sizer.compare(mid, availableSpace);
            // Trace with sizes 6 to 9 where sizes up to 7 fit: mid 7 fits, so start becomes 8; mid
            // 8 fails, so end and lastBest become 7; the loop stops and 7 is returned.
            if (midValCmp < 0) {
                lastBest = start;
                start = mid + 1;
            } else if (midValCmp > 0) {
                end = mid - 1;
                lastBest = end;
            } else {
                return mid;
            }
        }
        return lastBest;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cached sizes depend on the available bounds, so any size change invalidates them.
        sizeCache.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
        	scheduleUpdate();
        }
    };
	
	public void setTextColor(int color) {
		this.textColor = ColorStateList.valueOf(color);
		if (this.textView != null) {
			this.textView.setTextColor(this.textColor);
		}
	}
	
	public void setText(int id) {
		setText(getResources().getString(id));
	}
	
	public void setText(String s) {
		this.text  = s;
		scheduleUpdate();
	}
	
	private void scheduleUpdate() {
		// Posting defers updateText until the current layout pass ends and measured sizes are set;
		// several posts in a row each run updateText, and its early return absorbs the repeats.
		handler.post(new Runnable() {
			@Override
			public void run() {
				updateText();
			}
		});
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs after every layout, so changes to the measured size always reach updateText.
		scheduleUpdate();
	}

    interface SizeChecker {

        /**
         * @return -1 if text of this size fits into availableSpace, a positive value otherwise
         */
        int compare(int size, RectF availableSpace);
    }
}
