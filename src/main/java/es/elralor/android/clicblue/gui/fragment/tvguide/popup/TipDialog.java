/*
 * Wraps a PopupWindow that sizes itself to its content and anchors below a given view.
 */
package es.elralor.android.clicblue.gui.fragment.tvguide.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup with the details of a programme, shown below the tapped programme (or above it when there
 * is no room). A tap outside it closes it.
 */
public class TipDialog extends PopupWindow {

    public TipDialog(Context context) {
        super(context);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup takes input focus, which also lets the back key close it.
        setFocusable(true);
    }

    public void setContent(View content) {
        setContentView(content);
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
