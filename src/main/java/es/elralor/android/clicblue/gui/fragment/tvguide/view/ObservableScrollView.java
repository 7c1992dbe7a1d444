/*
 * The vertical counterpart of ObservableHorizontalScrollView. It forwards every change in
 * ScrollView's scroll position to listeners kept in the order they were added. Nothing removes a
 * listener once it is added.
 */
package es.elralor.android.clicblue.gui.fragment.tvguide.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical scroll view that tells its listeners each time it scrolls.
 */
public class ObservableScrollView extends ScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged(int x, int y, int oldX, int oldY);
    }

    /**
     * Holds every listener added, including duplicates, each one notified once per entry.
     */
    private final List<OnScrollChangedListener> m_listeners = new ArrayList<>();

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnScrollChangedListener(OnScrollChangedListener listener) {
        m_listeners.add(listener);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // The listeners hear about the change only after ScrollView has handled it.
        super.onScrollChanged(x, y, oldX, oldY);
        for (OnScrollChangedListener listener : m_listeners) {
            listener.onScrollChanged(x, y, oldX, oldY);
        }
    }
}
