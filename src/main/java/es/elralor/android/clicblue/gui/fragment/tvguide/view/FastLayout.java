/*
 * Adds nothing to AbsoluteLayout except its two constructors, so it can be built in code or
 * inflated from XML. Each child's position comes only from its absolute layout params.
 */
package es.elralor.android.clicblue.gui.fragment.tvguide.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

/**
 * Layout of the TV guide where each child is placed at the x/y of its
 * {@link AbsoluteLayout.LayoutParams}, as the guide computes them from times and channel rows.
 * It is at least as big as its minimum width and height.
 */
public class FastLayout extends AbsoluteLayout {

    public FastLayout(Context context) {
        super(context);
    }

    public FastLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
