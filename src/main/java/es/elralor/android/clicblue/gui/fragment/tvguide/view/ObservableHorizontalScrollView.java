/*
 * Extends HorizontalScrollView with a list of listeners that hear every change in scroll position,
 * whether it comes from touch or from code. This lets another view follow the scroll. Listeners
 * can be added but never removed, and they are called in the order they were added.
 */
package es.elralor.android.clicblue.gui.fragment.tvguide.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal scroll view that tells its listeners each time it scrolls.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged(int x, int y, int oldX, int oldY);
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice for each change.
     */
    private final List<OnScrollChangedListener> m_listeners = new ArrayList<>();

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnScrollChangedListener(OnScrollChangedListener listener) {
        m_listeners.add(listener);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // The base handling runs first; only then are the listeners told, with the same four
        // values.
        super.onScrollChanged(x, y, oldX, oldY);
        for (OnScrollChangedListener listener : m_listeners) {
            listener.onScrollChanged(x, y, oldX, oldY);
        }
    }
}
