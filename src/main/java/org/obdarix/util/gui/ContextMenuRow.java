/*
 * Floating context-menu strip shown in its own window above or below an anchor rectangle. The
 * constructor builds a themed Window with this object as its callback and inflates the rail
 * layout. show fills the rail with one CheckableTextView per menu item, measures the rail,
 * positions it and adds the decor view to the WindowManager. Key, touch and layout events then
 * arrive through the callback interfaces. A touch outside, the back key or an item click calls
 * dismiss, which removes the window and notifies the OnRailItemClickListener.
 */
package org.obdarix.util.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.zaldaro.R;

import java.lang.reflect.Method;

import unnamed.KeyDispatchers;
import unnamed.KeyGuards;

public class ContextMenuRow implements KeyEvent.Callback,
		View.OnClickListener, Window.Callback,
		ViewTreeObserver.OnGlobalLayoutListener, AdapterView.OnItemClickListener {
	/**
	 * NORMAL_STYLE selects the small item layout and any other value selects the large one;
	 * LARGE_STYLE also strips padding and grips in show.
	 */
	private static final int NORMAL_STYLE = 1;

	private static final int LARGE_STYLE = 2;

	/**
	 * Only ACTION_DOWN is checked. The hit rectangle is shrunk by shadowTouch at top and bottom so
	 * that taps on the shadow count as outside, and such events are rewritten to ACTION_OUTSIDE
	 * for dispatchTouchEvent to act on.
	 */
	protected void checkTouchOutside(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (rootView == null)
				return;
			rootView.getHitRect(hitRect);

			hitRect.top += shadowTouch;
			hitRect.bottom -= shadowTouch;

			if (!hitRect.contains((int) event.getX(), (int) event.getY())) {
				event.setAction(MotionEvent.ACTION_OUTSIDE);
			}

		}
	}

	public void dismiss() {
		// When rootView is already null this does nothing, so repeated calls are harmless.
		// Clearing shown stops onGlobalLayout from adjusting the position.
		if (rootView != null) {
			windowManager.removeView(rootView);
			ViewTreeObserver vto = rootView.getViewTreeObserver();
			vto.removeGlobalOnLayoutListener(this);
			rootView = null;
			window.closeAllPanels();
			if (listener != null)
				listener.onRailDismissed(this, menuInfo);
			shown = false;
		}
	}

	public boolean dispatchKeyEvent(KeyEvent event) {

		// The window's own dispatch runs first. Only if it does not consume the event, and a root
		// view exists and KeyGuards.isGuarded is false, is the event passed to
		// KeyDispatchers.dispatchToView.
		return window.superDispatchKeyEvent(event) ? true
				: (rootView != null && !KeyGuards.isGuarded()) ? KeyDispatchers.dispatchToView(
						this, rootView, this, event) : false;

	}

	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return false;
	}

	public boolean dispatchTouchEvent(MotionEvent event) {
		checkTouchOutside(event);
		// checkTouchOutside sets this action, so a press outside the rail dismisses it and is
		// consumed.
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			dismiss();
			return true;
		}
		return this.window.superDispatchTouchEvent(event);
	}

	public boolean dispatchTrackballEvent(MotionEvent event) {
		return this.window.superDispatchTrackballEvent(event);
	}

	private View createItemView(final MenuItem item) {
		final CheckableTextView result;
		if (style == NORMAL_STYLE) {
			result = (CheckableTextView) inflater.inflate(
					R.layout.context_rail_item, railContainer, false);
		} else {
			result = (CheckableTextView) inflater.inflate(
					R.layout.context_rail_item_large, railContainer, false);
		}

		// The tag carries the MenuItem back to onClick.
		result.setTag(item);
		// Non-checkable items are always shown unchecked; checkable ones mirror the item's state.
		if (!item.isCheckable())
			result.setChecked(false);
		else
			result.setChecked(item.isChecked());
		result.setContentDescription(item.getTitle());

		result.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(),
				null, null);
		result.setText(item.getTitle());
		result.setOnClickListener(this);
		return result;

	}

	private void dismissRail() {
		dismiss();
	}

	private void positionArrow(int anchorType, int left) {
		ImageView toShow, toHide;
		if (anchorType == R.id.arrow_up) {
			toShow = arrowUp;
			toHide = arrowDown;
		} else {
			toShow = arrowDown;
			toHide = arrowUp;
		}

		toShow.setVisibility(View.VISIBLE);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toShow
				.getLayoutParams();
		// Centers the arrow on left, using the width of arrowUp for either arrow: left 300 and an
		// arrow 40 wide give a margin of 280.
		params.leftMargin = left - arrowUp.getMeasuredWidth() / 2;
		toHide.setVisibility(View.INVISIBLE);
	}

	// Callback Methods

	public void onAttachedToWindow() {

	}

	public void onClick(View itemView) {
		final MenuItem item = (MenuItem) itemView.getTag();
		// The rail is dismissed before the listener runs; the listener receives the menuInfo saved
		// by show.
		dismiss();
		listener.onRailItemClick(this,menuInfo, item);
	}

	public void onContentChanged() {

	}

	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return false;
	}

	public View onCreatePanelView(int featureId) {
		return null;
	}

	public void onDetachedFromWindow() {

	}

	// OnGlobalLayoutListener

	public void onGlobalLayout() {
		// Keeps the window's bottom on screen: with screenHeight 1920, anchorY 1800 and height
		// 200, p.y becomes 1720. Attributes are set only when y changed, and setting them reaches
		// onWindowAttributesChanged, which updates the view layout.
		if (shown) {
			WindowManager.LayoutParams p = window.getAttributes();

			int currentHeight = rootView.getHeight();
			// Each pass starts from the y computed in show, not from a previously clamped value.
			int newY = anchorY;
			p.y = newY;
			if (newY + currentHeight > screenHeight) {
				p.y = screenHeight - currentHeight;
			}

			if (p.y != newY)
				window.setAttributes(p);

		}
	}

	/**
	 * List clicks reuse onClick, so the clicked view must carry a MenuItem tag.
	 */
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		onClick(view);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// When not guarded, the press is only tracked here and onKeyUp dismisses the rail.
			// When guarded, the rail is dismissed on key down. In both cases Back is consumed.
			if (!KeyGuards.isGuarded()) {
				KeyDispatchers.startTracking(event);
			} else {
				dismissRail();
			}
			return true;
		}
		return false;
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Dismisses only on the release of a tracked, uncanceled Back press, matching the
			// tracking started in onKeyDown.
			if (!KeyGuards.isGuarded() && KeyDispatchers.isTracking(event)
					&& !KeyDispatchers.isCanceled(event)) {
				dismissRail();
				return true;
			}
		}
		return false;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return false;
	}

	public boolean onMenuOpened(int featureId, Menu menu) {

		return false;
	}

	public void onPanelClosed(int featureId, Menu menu) {

	}

	public boolean onPreparePanel(int featureId, View v, Menu menu) {

		return false;
	}

	public boolean onSearchRequested() {

		return false;
	}

	public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
		if (rootView != null)
			windowManager.updateViewLayout(rootView, attrs);
	}

	public void onWindowFocusChanged(boolean hasFocus) {

	}

	public synchronized void show(Menu menu,
			ContextMenu.ContextMenuInfo menuInfo, Rect anchorRect) {

		this.menuInfo = menuInfo;
		if (style == LARGE_STYLE) {
			railContainer.findViewById(R.id.context_rail)
					.setPadding(0, 0, 0, 0);
			scrollView.setFillViewport(true);

			railContainer.findViewById(R.id.grip_left)
					.setVisibility(View.GONE);
			railContainer.findViewById(R.id.grip_right)
					.setVisibility(View.GONE);
		}
		railContainer.findViewById(R.id.context_rail).setPadding(0, 0, 0, 0);
		scrollView.fullScroll(View.FOCUS_RIGHT);

		int numItems = menu.size();

		for (int i = 0; i < numItems; i++) {
			// Each item goes before the current last child, so that child stays last and the items
			// keep menu order: with one child, item 0 goes to index 0 and item 1 to index 1.
			int last = railContainer.getChildCount() - 1;

			View itemLayout = createItemView(menu.getItem(i));
			railContainer.addView(itemLayout, last);

		}

		ViewTreeObserver vto = rootView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(this);

		WindowManager.LayoutParams p = window.getAttributes();

		// The rail takes the anchor's width. Measuring with that exact width and an unspecified
		// height gives the height used for placement below.
		p.width = anchorRect.width();
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;

		rootView.measure(View.MeasureSpec.makeMeasureSpec(p.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		p.gravity = Gravity.TOP | Gravity.RIGHT;
		p.x = 0;

		int rootViewHeight = rootView.getMeasuredHeight();

		// If the space above the anchor is no more than the rail's height, the rail goes below the
		// anchor with the up arrow; otherwise it goes above with the down arrow. For example,
		// anchor top 100 and rail height 300 put it below, at anchorRect.bottom - shadowVert. In
		// both cases shadowVert moves the window toward the anchor by the shadow size.
		if (anchorRect.top <= rootViewHeight) {
			positionArrow(R.id.arrow_up, anchorRect.width() / 2);
			p.y = anchorRect.bottom - shadowVert;
			p.windowAnimations = R.style.ContextRailAboveAnimation;
		} else {
			positionArrow(R.id.arrow_down, anchorRect.width() / 2);
			p.y = anchorRect.top - rootView.getMeasuredHeight() + shadowVert;
			p.windowAnimations = R.style.ContextRailBelowAnimation;
		}

		p.flags = 0x100;

		this.anchorY = p.y;

		windowManager.addView(rootView, p);
		// shown is set only after addView, so layout callbacks that come before the window is
		// added are ignored.
		shown = true;

		railContainer.startAnimation(animation);

	}

	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		return null;
	}

	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
		return null;
	}

	public boolean onSearchRequested(SearchEvent searchEvent) {
		return false;
	}

	/**
	 * The y from the last show, used by onGlobalLayout as its unclamped starting point.
	 */
	private int anchorY;
	final private Animation animation;

	private final Context context;
	/**
	 * The window's decor view. It is non-null from construction until dismiss and serves as the
	 * sign that the rail can be dismissed.
	 */
	private View rootView;
	final private HorizontalScrollView scrollView;
	final private ViewGroup railContainer;
	final private int screenWidth, screenHeight;
	final private int shadowVert, shadowTouch;
	final private int style;
	final private ImageView arrowUp, arrowDown;
	final private Window window;
	final private WindowManager windowManager;

	final private LayoutInflater inflater;

	final private OnRailItemClickListener listener;

	private ContextMenu.ContextMenuInfo menuInfo;

	private boolean shown = false;

	private final Rect hitRect = new Rect();

	/* constructor */
	public ContextMenuRow(Context context, int style,
			OnRailItemClickListener listener) {
		this.context = new ContextThemeWrapper(context,
				R.style.ContextRail);
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		windowManager = (WindowManager) this.context
				.getSystemService(Context.WINDOW_SERVICE);

		// The window is obtained by reflection through PolicyManager.makeNewWindow. Any failure,
		// including a missing class, is rethrown as an IllegalStateException that carries only the
		// message.
		try {
			// hack
			@SuppressWarnings("rawtypes")
			Class policyManager = Class
					.forName("com.android.internal.policy.PolicyManager");
			@SuppressWarnings("rawtypes")
			Class params[] = new Class[1];
			params[0] = Context.class;
			Method makeNewWindow = policyManager.getDeclaredMethod(
					"makeNewWindow", params);
			Object[] args = new Object[1];
			args[0] = this.context;
			window = (Window) makeNewWindow.invoke(null, args);

			window.requestFeature(Window.FEATURE_NO_TITLE);
			// Routing callbacks to this object is what lets the dispatch, key and touch methods in
			// this class receive the window's events.
			window.setCallback(this);
			window.setWindowManager(windowManager, null, null);

			window.setContentView(R.layout.context_rail);

			arrowUp = (ImageView) window.findViewById(R.id.arrow_up);
			arrowDown = (ImageView) window
					.findViewById(R.id.arrow_down);
			this.style = style;
			Resources resources = this.context.getResources();

			shadowVert = resources
					.getDimensionPixelSize(R.dimen.context_rail_shadow_vert);
			shadowTouch = resources
					.getDimensionPixelSize(R.dimen.context_rail_shadow_touch);
			screenWidth = windowManager.getDefaultDisplay().getWidth();
			screenHeight = windowManager.getDefaultDisplay().getHeight();

			rootView = window.getDecorView();

			rootView.getHeight();
			railContainer = (ViewGroup) window
					.findViewById(R.id.context_rail);
			scrollView = (HorizontalScrollView) window
					.findViewById(R.id.scroll);
			animation = AnimationUtils.loadAnimation(this.context,
					R.anim.context_rail);
			animation.setInterpolator(new AccelerateInterpolator());
			this.listener = listener;
		} catch (Exception ex) {
			throw new IllegalStateException(ex.getMessage());
		}
	}

	// public interface
	public ContextMenuRow(Context context, OnRailItemClickListener listener) {
		this(context, NORMAL_STYLE, listener);

	}

	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return false;
	}

	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		return false;
	}

	public void onActionModeStarted(ActionMode mode) {
	}

	public void onActionModeFinished(ActionMode mode) {
	}

	/**
	 * Receives item clicks and dismissals, each together with the menuInfo passed to show.
	 */
	public interface OnRailItemClickListener {
		void onRailItemClick(ContextMenuRow menuRow,
				ContextMenu.ContextMenuInfo menuInfo, MenuItem item);
		void onRailDismissed(ContextMenuRow menuRow,
				ContextMenu.ContextMenuInfo menuInfo);
	}
	public interface OnArrowClickListener {
		void onArrowClick(View arrow, int direction);
	}

}
