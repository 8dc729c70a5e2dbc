package com.obravia.android.core.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class BitmapUtil {

	/**
	 * Scales the source so it covers newWidth x newHeight, centres it and crops what sticks out.
	 * Always returns a new bitmap, so the caller may recycle the source.
	 */
	public static Bitmap scaleCenterCrop(Bitmap source, int newWidth, int newHeight) {
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();

		float scale = Math.max((float) newWidth / sourceWidth, (float) newHeight / sourceHeight);
		float scaledWidth = scale * sourceWidth;
		float scaledHeight = scale * sourceHeight;

		float left = (newWidth - scaledWidth) / 2;
		float top = (newHeight - scaledHeight) / 2;
		RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

		Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
		Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, config);
		Canvas canvas = new Canvas(dest);
		canvas.drawBitmap(source, null, targetRect, new Paint(Paint.FILTER_BITMAP_FLAG));

		return dest;
	}
}
