/*
 * Crops the drawn picture to a centred circle. The ImageView draws into an offscreen layer, a path
 * covering everything outside the circle is painted with an erasing mode, and the layer is then
 * composited back, leaving the corners transparent.
 */
package com.hp.android.tanggang.uiwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像: an ImageView whose picture is cut to the largest circle that fits the view.
 */
public class HeadImage extends ImageView {

	private Paint maskPaint;
	private Path maskPath = new Path();

	public HeadImage(Context context) {
		super(context);
		init();
	}

	public HeadImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_OUT removes the already drawn pixels wherever this paint draws, and the inverse fill
		// makes the path cover the area outside the circle.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		maskPath.setFillType(Path.FillType.INVERSE_WINDING);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		// The offscreen layer limits the erase to the image itself; drawn straight on the canvas,
		// it would also clear whatever lies beneath the view.
		int layer = canvas.saveLayer(0, 0, width, height, null);
		super.onDraw(canvas);
		// 清除圆外部分
		maskPath.reset();
		// The radius is half the shorter side, so a 200 x 120 view gets a circle of radius 60
		// centred at (100, 60).
		maskPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
		canvas.drawPath(maskPath, maskPaint);
		canvas.restoreToCount(layer);
	}
}
