/*
 * A VideoView with only the attribute-set constructor, so it can be inflated from layouts; it adds
 * no behaviour of its own.
 */
package es.elralor.android.clicblue.gui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Video view declared in the player and TV guide layouts.
 */
public class CustomVideoView extends VideoView {

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
