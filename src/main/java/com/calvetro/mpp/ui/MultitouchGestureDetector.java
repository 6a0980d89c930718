/*
 * Adapts Android's ScaleGestureDetector so pinch gestures reach an OnScaleGestureListener that
 * receives this wrapper instead of the platform detector. Touch events enter through onTouchEvent,
 * and the inner detector calls the anonymous bridge. The bridge forwards each callback and its
 * return value to the listener, and the getters read the inner detector's current gesture state.
 */
package com.calvetro.mpp.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Two-finger scale detector with the android.view.ScaleGestureDetector contract, reporting to
 * listeners typed to this class. It wraps a ScaleGestureDetector: while onScale returns false the
 * scale factor keeps growing from the gesture start.
 */
public class MultitouchGestureDetector
{
	public interface OnScaleGestureListener
	{
		public boolean onScale(MultitouchGestureDetector detector);

		public boolean onScaleBegin(MultitouchGestureDetector detector);

		public void onScaleEnd(MultitouchGestureDetector detector);
	}

	/**
	 * The default listener accepts every gesture start and ignores scale steps, so subclasses
	 * override only the callbacks they need.
	 */
	public static class SimpleOnScaleGestureListener implements OnScaleGestureListener
	{
		public SimpleOnScaleGestureListener()
		{
		}

		public boolean onScale(MultitouchGestureDetector detector)
		{
			return false;
		}

		public boolean onScaleBegin(MultitouchGestureDetector detector)
		{
			return true;
		}

		public void onScaleEnd(MultitouchGestureDetector detector)
		{
		}
	}

	private final ScaleGestureDetector mDetector;

	public MultitouchGestureDetector(Context context, final OnScaleGestureListener listener)
	{
		// The bridge hands listeners this wrapper, so they read focus and scale through its
		// getters; the listener's return values go back to the platform detector unchanged.
		mDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				return listener.onScale(MultitouchGestureDetector.this);
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector)
			{
				// Returning false here makes the platform detector ignore the rest of this
				// gesture.
				return listener.onScaleBegin(MultitouchGestureDetector.this);
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector)
			{
				listener.onScaleEnd(MultitouchGestureDetector.this);
			}
		});
	}

	/**
	 * The view must pass every one of its touch events here, or gestures are not recognised.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		return mDetector.onTouchEvent(event);
	}

	public boolean isInProgress()
	{
		return mDetector.isInProgress();
	}

	public float getFocusX()
	{
		return mDetector.getFocusX();
	}

	public float getFocusY()
	{
		return mDetector.getFocusY();
	}

	public float getScaleFactor()
	{
		return mDetector.getScaleFactor();
	}
}
