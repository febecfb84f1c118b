/*
 * Draws a two-colour progress bar that repaints itself whenever its level, alpha or colour filter
 * changes. The dark track always covers the whole bounds, and the fill is painted over it from the
 * left edge.
 */
package com.pelnelin.chmshelf.customview;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A horizontal bar. The filled part is bounds width × level / 10000, drawn over a darker track.
 * ProgressBar sets the level.
 */
public class MyProgressDrawable extends Drawable {
	private final Paint mTrack = new Paint();
	private final Paint mFill = new Paint();

	public MyProgressDrawable() {
		mTrack.setColor(0xFF303030);
		mFill.setColor(0xFF33B5E5);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		canvas.drawRect(b, mTrack);
		// The width is widened to long before multiplying, so the product cannot overflow int. For
		// example, width 400 at level 2500 gives a fill of 100 pixels.
		int w = (int) ((long) b.width() * getLevel() / 10000);
		canvas.drawRect(b.left, b.top, b.left + w, b.bottom, mFill);
	}

	@Override
	protected boolean onLevelChange(int level) {
		// Returning true tells Drawable.setLevel that the look changed.
		invalidateSelf();
		return true;
	}

	@Override
	public void setAlpha(int alpha) {
		mTrack.setAlpha(alpha);
		mFill.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mTrack.setColorFilter(cf);
		mFill.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
