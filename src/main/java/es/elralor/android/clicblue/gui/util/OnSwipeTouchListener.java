/*
 * Passes every touch to a GestureDetector and turns a fling into onSwipeRight or onSwipeLeft when
 * it is mostly horizontal, long enough and fast enough. Subclasses override the empty hooks, and
 * whatever the detector reports as handled is consumed.
 */
package es.elralor.android.clicblue.gui.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports horizontal flings as swipes to the left or right. Override the
 * swipe methods to act on them.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	/**
	 * Minimum horizontal travel in pixels, measured between the fling's down event and up event.
	 */
	private static final int SWIPE_DISTANCE_THRESHOLD = 100;
	/**
	 * Minimum horizontal speed, in the pixels per second that the detector reports.
	 */
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	private final GestureDetector mGestureDetector;

	public OnSwipeTouchListener(Context ctx) {
		mGestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// The gesture must be taken from its start to receive the fling
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				final float distanceX = e2.getX() - e1.getX();
				// Example: moving 150 px right and 40 px down at 300 px/s passes all three tests
				// and counts as a right swipe, while a move of only 80 px fails the distance test.
				final boolean isSwipe = Math.abs(distanceX) > Math.abs(e2.getY() - e1.getY())
						&& Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD;
				if (isSwipe) {
					if (distanceX > 0) {
						onSwipeRight();
					} else {
						onSwipeLeft();
					}
				}
				// Any other fling is reported as unhandled.
				return isSwipe;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector's answer decides whether the view treats the touch as consumed.
		return mGestureDetector.onTouchEvent(event);
	}

	public void onSwipeRight() {
	}

	public void onSwipeLeft() {
	}
}
