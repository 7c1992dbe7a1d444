/*
 * Keeps a fixed group of buttons with one shown as selected, through setSelected, so each button's
 * state drawables show which one is active.
 */
package es.elralor.android.clicblue.gui.util;

import android.widget.Button;

/**
 * Middle bar of toggle buttons (e.g. TV / Premium) where exactly one shows as selected.
 */
public class MidBarHelper {

	private final Button[] mButtons;

	public MidBarHelper(Button... buttons) {
		mButtons = buttons;
	}

	/** Shows the given button selected and the others not. */
	public void setPressed(Button pressedButton) {
		for (Button btn : mButtons) {
			// Passing a button that isn't in the group, or null, leaves every button unselected.
			btn.setSelected(btn == pressedButton);
		}
	}
}
