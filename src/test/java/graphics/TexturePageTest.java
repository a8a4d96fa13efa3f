/*
 * Robolectric tests of texture pages and the cache that hands them out. place() puts a whole set
 * of images into free room on a page, writing {x, y, width, height} into each slot, or places none
 * of them. unplace() and detach() free that room again. TextureCache gives images on a full page a
 * new texture and takes an emptied page again. A page uploads its pixels when it is bound, and
 * after reload() does so again only for a new GL context.
 */
package graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import gl.RecordingGL;

import java.nio.IntBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TexturePageTest {

	private static TextureImage image(int w, int h) {
		// A blank image, with w × h pixels all 0.
		return new TextureImage(new int[w * h], w, h);
	}

	@Test
	public void pagePlacesImagesWhereFreeOrNotAtAll() {
		TexturePage page = new TexturePage(64, 64);
		int[][] two = new int[2][4];
		assertTrue(page.place(new TextureImage[] { image(32, 32), image(32, 32) }, two));
		// Two 32×32 images fill the top row from left to right, each slot holding {x, y, w, h}.
		assertArrayEquals(new int[] { 0, 0, 32, 32 }, two[0]);
		assertArrayEquals(new int[] { 32, 0, 32, 32 }, two[1]);

		int[][] tooBig = { { 7, 7, 0, 0 } };
		// A 64×40 image cannot fit in the 32 rows that are left.
		assertFalse(page.place(new TextureImage[] { image(64, 40) }, tooBig));
		// After a failed place, the slot keeps its old values.
		assertArrayEquals(new int[] { 7, 7, 0, 0 }, tooBig[0]);

		int[][] below = new int[1][4];
		assertTrue(page.place(new TextureImage[] { image(64, 32) }, below));
		// A 64×32 image fits in the free lower half, at y 32.
		assertArrayEquals(new int[] { 0, 32, 64, 32 }, below[0]);

		page.unplace(two);
		// The 64×32 image below still holds the page, so it is not empty.
		assertFalse(page.isEmpty());
		int[][] again = new int[1][4];
		assertTrue(page.place(new TextureImage[] { image(64, 32) }, again));
		// The top row freed by unplace takes the next 64×32 image at y 0.
		assertArrayEquals(new int[] { 0, 0, 64, 32 }, again[0]);
		page.detach();
		// detach frees every placement at once.
		assertTrue(page.isEmpty());
	}

	@Test
	public void fullPageGetsANewOneAndAnEmptiedPageIsReused() {
		TextureCache.init(RuntimeEnvironment.getApplication());
		Texture a = TextureCache.getTexture("g", "a", new TextureImage[] { image(1024, 600) }, new int[1][4]);
		Texture b = TextureCache.getTexture("g", "b", new TextureImage[] { image(1024, 600) }, new int[1][4]);
		// Each 1024×600 image gets its own texture, because "b" does not fit on the page that
		// holds "a".
		assertNotSame(a, b);
		// Placing "a" again frees its old place; its page, now empty, is pooled and taken again.
		assertSame(a, TextureCache.getTexture("g", "a", new TextureImage[] { image(1024, 600) }, new int[1][4]));
		// The 1024×400 image "c" fits in the room left on a's page, so it shares that texture.
		assertSame(a, TextureCache.getTexture("g", "c", new TextureImage[] { image(1024, 400) }, new int[1][4]));
	}

	@Test
	public void imagesAreUploadedOnBindAndAgainOnlyInANewContext() {
		TexturePage page = new TexturePage(64, 64);
		int[] pixels = { 1, 2, 3, 4 };
		page.place(new TextureImage[] { new TextureImage(pixels, 2, 2) }, new int[1][4]);
		RecordingGL first = new RecordingGL();
		page.bind(first.gl);
		page.reload(first.gl);
		page.bind(first.gl);
		// Binding on the same context after reload does not generate a new name.
		assertEquals(1, first.calls("glGenTextures").size());
		// The pixels are uploaded only once on that context.
		assertEquals(1, first.calls("glTexSubImage2D").size());

		RecordingGL second = new RecordingGL();
		page.reload(second.gl);
		page.bind(second.gl);
		// After reload with a new context, bind generates a fresh texture name there.
		assertEquals(1, second.calls("glGenTextures").size());
		IntBuffer uploaded = (IntBuffer) second.calls("glTexSubImage2D").get(0).args[8];
		// The pixel buffer passed to glTexSubImage2D (its ninth argument) carries the source
		// pixels, so its fourth pixel is 4.
		assertEquals(4, uploaded.get(3));
	}
}
