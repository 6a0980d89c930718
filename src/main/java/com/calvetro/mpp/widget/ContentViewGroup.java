/*
 * Shows full-width screens side by side and moves between them by drag, fling, focus keys or
 * calls, animating each move with a Scroller. onInterceptTouchEvent takes over a touch only after
 * a mostly horizontal move beyond the touch slop; onTouchEvent then drags the content and, on
 * release, picks a target for scrollToScreen. computeScroll runs the animation and, when it stops,
 * commits the target through setCurrentScreenInternal and notifies the ViewChangeListener. With an
 * Adapter, only the current screen and its neighbours are children, and mBaseScreen maps child
 * indexes to adapter positions; from API level 8 a two-finger detector reports pinch and swipe
 * gestures.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ui.MultitouchGestureDetector;

import java.util.ArrayList;

public class ContentViewGroup extends ViewGroup {
    /**
     * Fling speed in pixels per second (the tracker is read with a 1000 ms unit) above which a
     * release moves one screen whatever the scroll position.
     */
    private final static int SNAP_VELOCITY               = 500;
    /**
     * Marks that no scroll target is pending in mNextScreen.
     */
    private final static int INVALID_SCREEN               = -1;
	private final static int TOUCH_STATE_REST             = 0;
	private final static int TOUCH_STATE_SCROLLING        = 1;
	/**
	 * Set by a mostly vertical move; unlike TOUCH_STATE_SCROLLING it neither makes this group
	 * intercept nor drags the content.
	 */
	private final static int TOUCH_STATE_SCROLLING_DEFERRED = 2;

	private static final String TAG = "ContentViewGroup";

	private boolean mFirstLayout = true;
	/**
	 * Index of the shown screen: an adapter position when an Adapter is set, otherwise a child
	 * index.
	 */
	private int mCurrentScreen;
	/**
	 * Target of the running scroll animation, committed by computeScroll when the Scroller
	 * finishes; INVALID_SCREEN when none is pending.
	 */
	private int mNextScreen = INVALID_SCREEN;
	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;

	private int mTouchState = TOUCH_STATE_REST;
	private float mLastMotionX;
	private float mLastMotionY;
	/**
	 * Reset on each down and cleared once a touch moves beyond the slop; read through
	 * allowLongPress().
	 */
	private boolean mAllowLongPress;

	/**
	 * Adapter position of child 0, so child i shows screen mBaseScreen + i; it is 0 whenever no
	 * Adapter is set.
	 */
	private int mBaseScreen;

	private ViewChangeListener mListener = null;
	private OnGestureListener mGestureListener = null;
	private OnLongClickListener mLongClickListener;
	private OnClickListener mClickListener;
	private Adapter mAdapter = null;

	private MultitouchGestureDetector mGestureDetector = null;

	public interface ViewChangeListener {
		public void onFinishedScroll(View newView);
		public void onLayoutClicked();
	}

	public void setViewChangeListener(ViewChangeListener l) {
		mListener = l;
	}

	public interface OnGestureListener {
		public void onSwipeLeft();
		public void onSwipeRight();
		public void onSwipeUp();
		public void onSwipeDown();
		public void onScale(float scale);
		public void onEndScale();
	}

	public void setOnGestureListener(OnGestureListener l) {
		mGestureListener = l;
	}

	public void setOnLongClickListener(OnLongClickListener l) {
		mLongClickListener = l;
		updateOnLongClickListener();
	}

	/**
	 * Applies the stored listener to every current child; setCurrentScreenInternal calls this
	 * again so views it adds from the adapter get it too.
	 */
	private void updateOnLongClickListener() {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).setOnLongClickListener(mLongClickListener);
		}
	}

	public void setOnClickListener(OnClickListener l) {
		mClickListener = l;
		updateOnClickListener();
	}

	private void updateOnClickListener() {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).setOnClickListener(mClickListener);
		}
	}

	public ContentViewGroup(Context context) {
		this(context, null);
	}

	public ContentViewGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ContentViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(getContext());

		// The two-finger detector is built only from API level 8; below that mGestureDetector
		// stays null and every use checks for it.
		if (Integer.parseInt(Build.VERSION.SDK)>=8) {
			mGestureDetector = new MultitouchGestureDetector(context, new SimpleScaleListener());
		}
	}

	/**
	 * Turns two-finger gestures into OnGestureListener calls: scale changes pass through as they
	 * happen, and at the end a small overall scale change is read as a two-finger swipe.
	 */
	class SimpleScaleListener extends MultitouchGestureDetector.SimpleOnScaleGestureListener {
		private float mStartX = 0;
		private float mStartY = 0;
		private float mStartF = 0;

		@Override
		public boolean onScale(MultitouchGestureDetector detector) {
			// Forwards the detector's current factor; returns false in every case.
			if (mGestureListener != null) {
				ContentViewGroup.this.mGestureListener.onScale(detector.getScaleFactor());
			}
			return false;
		}

		@Override
		public boolean onScaleBegin(MultitouchGestureDetector detector) {
			// Records focus point and factor at the start so onScaleEnd can measure the whole
			// gesture.
			mStartX = detector.getFocusX();
			mStartY = detector.getFocusY();
			mStartF = detector.getScaleFactor();
			return true;
		}

		@Override
		public void onScaleEnd(MultitouchGestureDetector detector) {
			if (mGestureListener != null) {
				float endX = detector.getFocusX();
				float endY = detector.getFocusY();
				float endF = detector.getScaleFactor();
				float xdiff = mStartX - endX;
				float ydiff = mStartY - endY;
				float fdiff = mStartF - endF;
				// A factor change under 0.40 counts as a swipe along the axis the focus moved
				// most; e.g. focus moving from (100,200) to (300,210) gives xdiff -200 and ydiff
				// -10, so onSwipeRight. A larger change ends a pinch through onEndScale.
				if (Math.abs(fdiff) < .40f) {
					if (Math.abs(xdiff) > Math.abs(ydiff)) {
						if (xdiff < 0) {
							ContentViewGroup.this.mGestureListener.onSwipeRight();
						} else {
							ContentViewGroup.this.mGestureListener.onSwipeLeft();
						}
					} else {
						if (ydiff < 0) {
							ContentViewGroup.this.mGestureListener.onSwipeDown();
						} else {
							ContentViewGroup.this.mGestureListener.onSwipeUp();
						}
					}
				} else {
					ContentViewGroup.this.mGestureListener.onEndScale();
				}
			}
		}
	}

	@Override
	public void computeScroll() {
		// While the animation runs, each frame moves to the Scroller's position and posts another
		// redraw so this method runs again.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != INVALID_SCREEN && mNextScreen != mCurrentScreen) {
			final int oldNextScreen = mNextScreen;
			mNextScreen = INVALID_SCREEN;
			// Clamped again because the screen count may have changed during the animation; with
			// an Adapter this call can replace children.
			setCurrentScreenInternal(Math.max(0, Math.min(oldNextScreen, getScreenCount() - 1)));
			if (mListener != null) {
				mListener.onFinishedScroll(getCurrentScreenView());
			}
		} else if (mNextScreen != INVALID_SCREEN) {
			mNextScreen = INVALID_SCREEN;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child != null) {
				LayoutParams lp = child.getLayoutParams();
				// Children without layout params get fill-parent ones, so the height spec below
				// has a value to use.
				if (lp == null) {
					lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					child.setLayoutParams(lp);
				}
				final int childHeightSpec = getChildMeasureSpec(heightMeasureSpec,
						getPaddingTop() + getPaddingBottom(), lp.height);
				// Each child is measured with the group's own width spec, making it one screen
				// wide.
				child.measure(widthMeasureSpec, childHeightSpec);
			}
		}

		// On the first measure, jump to the current screen so that a setCurrentScreen made before
		// the view had a width still shows the right screen.
		if (mFirstLayout) {
			scrollTo(mCurrentScreen * MeasureSpec.getSize(widthMeasureSpec), 0);
			mFirstLayout = false;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Errors during layout are logged and ignored.
		try {
		    // Children start mBaseScreen screens from the left, so each sits at the x that
		    // scrollToScreen computes for its adapter position (position times width); gone
		    // children take no space.
		    int childLeft = mBaseScreen * getWidth();
	
		    final int childCount = getChildCount();
		    for (int i = 0; i < childCount; i++) {
			    final View child = getChildAt(i);
			    if (child != null && child.getVisibility() != View.GONE) {
				    final int childWidth = child.getMeasuredWidth();
				    child.layout(childLeft, getPaddingTop(),
						    childLeft + childWidth, getPaddingTop()+child.getMeasuredHeight());
				    childLeft += childWidth;
			    }
		    }
		}catch(ClassCastException e) {
			Diagnostics.e(TAG, e);
		}
		catch(Exception e) {
			Diagnostics.e(TAG, e);
		}
	}

	@Override
	public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
		final int screen = indexOfChild(child);
		// Does no scrolling itself: returns true when the child is not the current screen's child
		// or an animation is running, false otherwise.
		if (screen != mCurrentScreen - mBaseScreen || !mScroller.isFinished()) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
		if (getChildCount()>0) {
			int focusableScreen;
			// While a scroll is pending, focus goes to the target screen rather than the one being
			// left.
			if (mNextScreen != INVALID_SCREEN) {
				focusableScreen = mNextScreen;
			} else {
				focusableScreen = mCurrentScreen;
			}
			// getChildAt gives null for an index out of range, which the check below skips.
			View child = getChildAt(focusableScreen-mBaseScreen);
			if (child != null) {
				child.requestFocus(direction, previouslyFocusedRect);
			}
		}
		return false;
	}

	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		// When focus cannot move further inside the current screen, a left or right key moves to
		// the neighbouring screen if one exists; otherwise the default handling runs.
		if (direction == View.FOCUS_LEFT) {
			if (getCurrentScreen() > 0) {
				scrollToScreen(getCurrentScreen() - 1);
				return true;
			}
		} else if (direction == View.FOCUS_RIGHT) {
			if (getCurrentScreen() < getScreenCount() - 1) {
				scrollToScreen(getCurrentScreen() + 1);
				return true;
			}
		}
		return super.dispatchUnhandledMove(focused, direction);
	}

	@Override
	public void addFocusables(ArrayList<View> views, int direction) {
		// Offers the current screen's focusables and, for a left or right search, those of the
		// neighbour on that side.
		View currentView = getChildAt(mCurrentScreen-mBaseScreen);
		if (currentView != null) {
			getChildAt(mCurrentScreen-mBaseScreen).addFocusables(views, direction);
			if (direction == View.FOCUS_LEFT) {
				if (mCurrentScreen-mBaseScreen > 0) {
					getChildAt(mCurrentScreen-mBaseScreen - 1).addFocusables(views, direction);
				}
			} else if (direction == View.FOCUS_RIGHT) {
				if (mCurrentScreen-mBaseScreen < getChildCount() - 1) {
					getChildAt(mCurrentScreen-mBaseScreen + 1).addFocusables(views, direction);
				}
			}
		}
		else
		{
			Diagnostics.e(TAG, "addFocusables - view is null");
		}
	}

	/** Intercepts touch events once a horizontal scroll has started. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		// Once dragging, later moves go straight to onTouchEvent without re-running the checks
		// below.
		if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE &&
				mTouchState == TOUCH_STATE_SCROLLING) {
			return true;
		}

		// A running two-finger gesture claims the whole touch stream.
		if (mGestureDetector != null) {
			mGestureDetector.onTouchEvent(ev);
			if (mGestureDetector.isInProgress()) {
				return true;
			}
		}

		final float x = ev.getX();
		final float y = ev.getY();

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			mAllowLongPress = true;

			// A down during an animation keeps the scrolling state, so the touch takes over the
			// moving content at once.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;

		case MotionEvent.ACTION_MOVE:
			final int xDiff = (int) Math.abs(x - mLastMotionX);
			final int yDiff = (int) Math.abs(y - mLastMotionY);
			final int touchSlop = ViewConfiguration.getTouchSlop();
			// Only movement past the slop changes state: horizontal alone starts a drag, vertical
			// alone defers to children, and a diagonal move leaves the state as it was; each of
			// them cancels the pending long press on the current screen.
			boolean xMoved = xDiff > touchSlop;
			boolean yMoved = yDiff > touchSlop;
			if (xMoved || yMoved) {
				if (xMoved && !yMoved){
					mTouchState = TOUCH_STATE_SCROLLING;
				}
				if (!xMoved && yMoved){
					mTouchState = TOUCH_STATE_SCROLLING_DEFERRED;
				}
				if (mAllowLongPress) {
					mAllowLongPress = false;
					final View currentScreen = getChildAt(mCurrentScreen-mBaseScreen);
					if (currentScreen != null) {
						currentScreen.cancelLongPress();
					}
				}
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;

		case MotionEvent.ACTION_UP:
			// A touch released without a drag or a vertical deferral counts as a tap on the
			// layout.
			if (mListener != null && mTouchState == TOUCH_STATE_REST) {
				mListener.onLayoutClicked();
			}
			// Release the drag.
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		
		// Only the horizontal drag state intercepts; the deferred state leaves events with the
		// children.
		return mTouchState == TOUCH_STATE_SCROLLING;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mGestureDetector != null) {
			mGestureDetector.onTouchEvent(ev);
		}
		
		// The tracker is obtained on first use and recycled only after a release that ended a
		// drag.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		final int action = ev.getAction();
		final float x = ev.getX();

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				// deltaX is positive when the finger moves left, which scrolls content toward
				// later screens.
				final int deltaX = (int) (mLastMotionX - x);
				mLastMotionX = x;

				final int mScrollX = getScrollX();
				if (deltaX < 0) {
					if (mScrollX > 0) {
						// Clamped so scrollX never goes below 0: at scrollX 100, a deltaX of -150
						// scrolls by -100.
						scrollBy(Math.max(-mScrollX, deltaX), 0);
					}
					break;
				} else if (deltaX > 0) {
					// Space left before the last child's right edge reaches the view's right edge;
					// dragging stops there.
					final int availableToScroll = getChildAt(getChildCount() - 1).getRight() -
							mScrollX - getWidth();
					if (availableToScroll > 0) {
						scrollBy(Math.min(availableToScroll, deltaX), 0);
					}
					break;
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_UP:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				final VelocityTracker velocityTracker = mVelocityTracker;
				// Velocity in pixels per second; a positive value means the finger moved right.
				velocityTracker.computeCurrentVelocity(1000);
				int velocityX = (int) velocityTracker.getXVelocity();

				if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
					// fling left
					scrollToScreen(mCurrentScreen - 1);
				} else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getScreenCount() - 1) {
					// fling right
					scrollToScreen(mCurrentScreen + 1);
				} else {
					final int screenWidth = getWidth();
					// Without a fling, snap to the screen holding the view's centre: width 480 and
					// scrollX 700 give (700+240)/480 = 1, while scrollX 730 gives 2.
					final int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;

					scrollToScreen(whichScreen);
				}

				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
			}
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return true;
	}

	public void scrollLeft() {
		// Ignored while a scroll is pending or animating, so repeated calls do not stack moves.
		if (mNextScreen == INVALID_SCREEN && mCurrentScreen > 0 && mScroller.isFinished()) {
			scrollToScreen(mCurrentScreen-1);
		}
	}

	public void scrollRight() {
		if (mNextScreen == INVALID_SCREEN && mCurrentScreen < getScreenCount()-1 && mScroller.isFinished()) {
			scrollToScreen(mCurrentScreen+1);
		}
	}

	public void scrollToScreen(int whichScreen) {
		// Out-of-range targets are clamped, e.g. -1 becomes 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getScreenCount() - 1));
		boolean changingScreens = whichScreen != mCurrentScreen;

		// computeScroll commits this target once the animation ends.
		mNextScreen = whichScreen;

		View focusedChild = getFocusedChild();
		// Focus is dropped from the screen being left so it does not stay on an offscreen child.
		if (focusedChild != null && changingScreens && focusedChild == getChildAt(mCurrentScreen-mBaseScreen)) {
			focusedChild.clearFocus();
		}

		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		// The animation takes 2 ms per pixel, e.g. 960 ms for a full 480-pixel screen, and 0 ms
		// when already in place.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
	}

	public boolean allowLongPress() {
		return mAllowLongPress;
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	public View getCurrentScreenView() {
		return getChildAt(mCurrentScreen-mBaseScreen);
	}

	public View getNextScreenView() {
		// Returns null when no later child exists, for example at the last screen.
		return getChildAt(mCurrentScreen-mBaseScreen+1);
	}

	public View getPrevScreenView() {
		return getChildAt(mCurrentScreen-mBaseScreen-1);
	}

	public void setCurrentScreen(int currentScreen) {
		// Jumps without animation: the clamped index is committed first, then the scroll position
		// moves straight to it.
		setCurrentScreenInternal(Math.max(0, Math.min(currentScreen, getScreenCount() - 1)));

		scrollTo(mCurrentScreen * getWidth(), 0);
		invalidate();
	}

	/**
	 * Commits the current screen and, with an Adapter, keeps the previous, current and next
	 * screens as children in screen order.
	 */
	private void setCurrentScreenInternal(int currentScreen) {
		int oldCurrentScreen = mCurrentScreen;
		mCurrentScreen = currentScreen;

		if (mAdapter != null) {
			// mBaseScreen becomes the previous screen's position, or 0 at the first screen,
			// matching the child order built below.
			if (mCurrentScreen == 0)
				mBaseScreen = 0;
			else
				mBaseScreen = mCurrentScreen - 1;

			// Rebuild all visible views on a jump; when moving by one screen,
			// recycle only the view that went out of range.
			if (getChildCount() == 0 || Math.abs(mCurrentScreen - oldCurrentScreen) > 1) {
				// Old children are handed to the adapter for reuse: old child 1 for the new
				// current screen, child 2 for the next and child 0 for the previous.
				View prevView = getChildCount() > 0 ? getChildAt(0) : null;
				View currView = getChildCount() > 1 ? getChildAt(1) : null;
				View nextView = getChildCount() > 2 ? getChildAt(2) : null;

				removeAllViews();

				currView = mAdapter.getView(mCurrentScreen, currView, this);
				nextView = mCurrentScreen < getScreenCount()-1
				         ? mAdapter.getView(mCurrentScreen+1, nextView, this) : null;
				prevView = mCurrentScreen > 0
				         ? mAdapter.getView(mCurrentScreen-1, prevView, this) : null;

				// add views in the right order
				if (prevView != null) addView(prevView);
				if (currView != null) addView(currView);
				if (nextView != null) addView(nextView);
			} else if (Math.abs(mCurrentScreen - oldCurrentScreen) == 1) {
				if (mCurrentScreen - oldCurrentScreen == 1) {
					// Moved one screen to the right
					// Re-use one view to display the right side
					View toRecycle = null;
					// Only with three children is there a left view to drop; e.g. children for
					// screens 1, 2, 3 and a move from 2 to 3 become 2, 3, 4 with mBaseScreen 2.
					// From screen 0 both children stay and only the new right one is added.
					if (getChildCount() > 2) {
						// Save the old left's view, which the new right needs to be displayed
						toRecycle = getChildAt(0);
						removeViewAt(0);
					}
					if (mCurrentScreen < getScreenCount()-1)
						addView(mAdapter.getView(mCurrentScreen+1, toRecycle, this));
				} else {
					// Moved one screen to the left
					View toRecycle = null;
					if (getChildCount() > 2) {
						// Save the old right's view, which the new left needs to be displayed
						toRecycle = getChildAt(2);
						removeViewAt(2);
					}
					// The new left view goes in at index 0 so child order still follows screen
					// order.
					if (mCurrentScreen > 0)
						addView(mAdapter.getView(mCurrentScreen-1, toRecycle, this), 0);
				}
			}
			// Listeners are reapplied to every child so views just taken from the adapter get them
			// as well.
			if (mClickListener != null) updateOnClickListener();
			if (mLongClickListener != null) updateOnLongClickListener();
		} else {
			mBaseScreen = 0;
		}
	}

	public int getScreenCount() {
		// With an Adapter the count is the adapter's, which can exceed the number of children.
		return mAdapter != null ? mAdapter.getCount() : getChildCount();
	}

	public Adapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		// Old children are dropped; since the child count is then zero, the next setCurrentScreen
		// rebuilds all views from the adapter.
		removeAllViews();
	}

}
