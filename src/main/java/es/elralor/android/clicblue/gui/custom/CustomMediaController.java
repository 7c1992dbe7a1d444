/*
 * Lets a MediaController declared in a layout work in place. Visibility stands for showing, a
 * single hide runnable carries the timeout, and isShowing reads back that visibility.
 */
package es.elralor.android.clicblue.gui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;

/**
 * Media controller declared in a layout. The framework one shows itself in a window of its own,
 * which it only has when built in code, so this one is shown and hidden in place instead.
 */
public class CustomMediaController extends MediaController {

	private final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	public CustomMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		// It starts hidden, so it is only seen after a call to show.
		setVisibility(GONE);
	}

	/**
	 * @param timeout Time in ms until it hides again; 0 keeps it shown.
	 */
	@Override
	public void show(int timeout) {
		setVisibility(VISIBLE);
		// Any earlier timeout is cancelled first, so a new show with a longer timeout is not cut
		// short by the old one.
		removeCallbacks(mHideRunnable);
		if (timeout > 0) {
			postDelayed(mHideRunnable, timeout);
		}
	}

	@Override
	public void hide() {
		removeCallbacks(mHideRunnable);
		setVisibility(GONE);
	}

	@Override
	public boolean isShowing() {
		return getVisibility() == VISIBLE;
	}
}
