/*
 * Draws one string at a time into a shared 128x128 ARGB bitmap and returns its pixels.
 * createTextBitmap must run first; it picks the font paint through setFontHeight and makes the
 * canvas. getCharPixels then clears the bitmap, draws white text on black and copies it out. All
 * state is static and shared, so each call overwrites the previous string's pixels.
 */
package com.tordetix.mango;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

public class TextBitmap {
	private static int s_curFontHeight;
	private static Canvas canvas;
	private static String s_fontname;
	private static Bitmap bitmap;
	private static Paint paint;

	private static int charMargin;

	/**
	 * Tries text sizes 5 to 99 and returns the first whose top-to-bottom height exceeds
	 * requiredHeight, or null if none does.
	 */
	protected static Paint chooseBestPaintFor(String typeface, float requiredHeight) {
		for (int i = 5; i < 100; i++) {
			Paint p = newPaint(typeface, i);
			Paint.FontMetricsInt metrics = p.getFontMetricsInt();
			if (metrics.bottom - metrics.top > requiredHeight)
				return p;
		}
		return null;
	}

	public static void createTextBitmap(String fontname, float height) {
		TextBitmap.s_fontname = fontname;
		setFontHeight(height);

		bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF000000);

		canvas = new Canvas(bitmap);
	}

	public static int[] getCharPixels(String s) {
		// 添加背景像素
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();

		bitmap.eraseColor(0xFF000000);

		int stringWidth = 0;
		if (!" ".equals(s)) {
			paint.setColor(Color.WHITE);
			// Drawing at minus metrics.top puts the baseline low enough that the ascent fits
			// inside the bitmap.
			canvas.drawText(s, charMargin, -metrics.top + charMargin, paint);
			stringWidth = getTextWidth(s);
		} else {
			// A space draws nothing and takes half the width of a reference glyph.
			stringWidth = getTextWidth("国") / 2;
		}
		int stringHeight = s_curFontHeight + 2;
		if (stringWidth <= 0 || stringHeight <= 0) {
			return getCharPixels(" ");
		}
		
		// first two entries hold width and height, pixels follow
		int[] res = new int[stringWidth * stringHeight+2];
		res[0] = stringWidth;
		res[1] = stringHeight;
		bitmap.getPixels(res, 2, stringWidth, 0, 0, stringWidth, stringHeight);
		return res;
	}

	public static int getFontHeight() {
		return s_curFontHeight + charMargin*2;
	}

	public static int getTextWidth(String s) {
		Rect bounds = new Rect();
		paint.getTextBounds(s, 0, s.length(), bounds);
		// bounds.right plus 2 plus a margin on both sides.
		return bounds.right + 2 + charMargin * 2;
	}

	private static Paint newPaint(String typeface, int size) {
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize(size);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.LEFT);

		Typeface face = null;
		if (typeface != null) {
			// Names ending in .ttf load from assets and fall back to the default face on failure;
			// other names are treated as family names.
			if (typeface.endsWith(".ttf"))
				try {
					face = Typeface.createFromAsset(Platform.mainActivity.getAssets(), typeface);
					paint.setTypeface(face);
					return paint;
				} catch (Exception e) {
					Log.e("Mango", "error to create ttf type face: " + typeface);
					face = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
					paint.setTypeface(face);
					return paint;
				}

			face = Typeface.create(typeface, Typeface.NORMAL);
		} else {
			face = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		}
		paint.setTypeface(face);
		return paint;
	}

	public static void setFontHeight(float height) {
		paint = chooseBestPaintFor(s_fontname, height);
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		s_curFontHeight = -metrics.top + metrics.bottom;
	}

}
