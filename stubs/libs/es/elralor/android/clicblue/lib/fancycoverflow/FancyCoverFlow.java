// Stand-in for the cover flow library kept under lib.fancycoverflow, not served here.
package es.elralor.android.clicblue.lib.fancycoverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/** A Gallery of FancyCoverFlowAdapter items that shrinks and fades each item by its distance from the centre. */
public class FancyCoverFlow extends Gallery {

	// Constants -----------------------------------------------------------------------------------------------------

	private static final float MIN_SCALE = 0.7f;					// Scale of an item half the width away from the centre, or further
	private static final float MIN_ALPHA = 0.5f;					// Alpha of an item half the width away from the centre, or further

	// Constructor ---------------------------------------------------------------------------------------------------

	public FancyCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Overrides -----------------------------------------------------------------------------------------------------

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		// The public FancyCoverFlow library can also rotate items and read its limits from XML
		// attributes; this stub only scales and fades, with fixed limits.
		int centre = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
		float distance = Math.min(1f, Math.abs(child.getLeft() + child.getWidth() / 2 - centre) / Math.max(1f, getWidth() / 2f));
		float scale = 1f - (1f - MIN_SCALE) * distance;
		t.clear();
		t.setTransformationType(Transformation.TYPE_BOTH);
		t.setAlpha(1f - (1f - MIN_ALPHA) * distance);
		t.getMatrix().setScale(scale, scale, child.getWidth() / 2f, child.getHeight() / 2f);
		return true;
	}
}
