/*
 * Makes the view ignore touches aimed at it while still letting it scroll. Scrolling then happens
 * only from code or from events fed through fireOnTouchEvent. Because it extends
 * ObservableHorizontalScrollView, every such scroll still reaches the scroll listeners.
 */
package es.elralor.android.clicblue.gui.fragment.tvguide.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Horizontal scroll view that ignores its own touches. It scrolls only by code, or with the
 * touches another view hands it through {@link #fireOnTouchEvent(MotionEvent)}.
 */
public class DisabledHorizontalScrollView extends ObservableHorizontalScrollView {

    public DisabledHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false means the view never takes over a gesture from its children for a drag.
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Not consuming the event leaves it unhandled, so it passes back up to the parent.
        return false;
    }

    public void fireOnTouchEvent(MotionEvent ev) {
        // ObservableHorizontalScrollView doesn't override onTouchEvent, so this reaches
        // HorizontalScrollView's handler and skips the override above.
        super.onTouchEvent(ev);
    }
}
