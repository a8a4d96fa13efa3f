/*
 * Tests TextBitmap's glyph rendering. getCharPixels returns the width and height in its first two
 * ints, then ARGB pixels: white strokes on opaque black.
 */
package com.tordetix.mango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordetix.mango.ndk.AppTest;

import org.junit.Test;

public class GlyphTest extends AppTest {

	@Test
	public void glyphsAreWhiteOnBlackAtTheChosenHeight() {
		TextBitmap.createTextBitmap(null, 20);
		int height = TextBitmap.getFontHeight();
		// The measured font height exceeds the requested 20.
		assertTrue(height > 20);

		int[] glyph = TextBitmap.getCharPixels("A");
		assertEquals(TextBitmap.getTextWidth("A"), glyph[0]);
		// The glyph is two rows taller than the font height.
		assertEquals(height + 2, glyph[1]);
		assertEquals(glyph[0] * glyph[1] + 2, glyph.length);
		boolean white = false;
		for (int i = 2; i < glyph.length; i++) {
			white |= glyph[i] == 0xFFFFFFFF;
		}
		assertTrue(white);
		assertEquals(0xFF000000, glyph[2]);

		TextBitmap.setFontHeight(40);
		assertTrue(TextBitmap.getFontHeight() > 40);
		assertTrue(TextBitmap.getTextWidth("AAAA") > TextBitmap.getTextWidth("A"));
	}

	@Test
	public void spaceIsHalfAFullWidthGlyphAndBlank() {
		TextBitmap.createTextBitmap(null, 20);
		int[] space = TextBitmap.getCharPixels(" ");
		// A space is half as wide as this full-width ideograph, and every pixel is black.
		assertEquals(TextBitmap.getTextWidth("国") / 2, space[0]);
		for (int i = 2; i < space.length; i++) {
			assertEquals(0xFF000000, space[i]);
		}
	}
}
