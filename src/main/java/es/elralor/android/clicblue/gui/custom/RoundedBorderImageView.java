/*
 * Draws an ImageView's content clipped to a rounded rectangle and then strokes the same rectangle
 * as a border, sizing both from dp constants. The border is on by default, and addBorder and
 * removeBorder switch it and redraw.
 */
package es.elralor.android.clicblue.gui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import es.elralor.android.cleartv.R;

/**
 * Image view that, while its border is on, draws the image with rounded corners inside a stroke.
 */
public class RoundedBorderImageView extends ImageView {

	private static final float CORNER_RADIUS_DP = 6;
	private static final float BORDER_WIDTH_DP = 2;

	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The path and rectangle are allocated once and reset in every draw, so onDraw creates no
	 * objects.
	 */
	private final Path mClipPath = new Path();
	private final RectF mRect = new RectF();
	private final float mCornerRadius;
	private boolean mHasBorder = true;

	public RoundedBorderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final float density = getResources().getDisplayMetrics().density;
		// The dp values are turned into pixels once. For example, at density 2 the radius is 12 px
		// and the stroke 4 px, which gives an inset of 2 px.
		mCornerRadius = CORNER_RADIUS_DP * density;
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(BORDER_WIDTH_DP * density);
		mBorderPaint.setColor(getResources().getColor(R.color.clicblue_blue));
	}

	public void addBorder() {
		mHasBorder = true;
		invalidate();
	}

	public void removeBorder() {
		mHasBorder = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mHasBorder) {
			// The stroke is centred on the rectangle, so it is inset by half its width to show whole
			final float inset = mBorderPaint.getStrokeWidth() / 2;
			mRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
			mClipPath.reset();
			mClipPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
			// Saving and restoring the canvas limits the clip to the image, so the border stroke
			// after it is not clipped away.
			canvas.save();
			canvas.clipPath(mClipPath);
			super.onDraw(canvas);
			canvas.restore();
			canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mBorderPaint);
		} else {
			super.onDraw(canvas);
		}
	}
}
