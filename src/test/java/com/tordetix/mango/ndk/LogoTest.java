/*
 * Checks the start-up sequence that app.drawLogo drives. The logo view uploads its image as one
 * texture through the recording GL device and draws it as a quad centred on the screen. After its
 * frame limit it deletes the texture and removes itself, and the engine is created with the
 * display size. The renderer's view is then the root layout's first child.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tordetix.mango.AppConfig;
import com.tordetix.mango.Platform;

import gl.RecordingGL;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.List;

import org.junit.Test;

public class LogoTest extends AppTest {
	@Test
	public void logoIsDrawnThenEngineStarts() {
		LogoView logo = LogoView.instance;
		app.drawLogo();

		// The logo's page: one texture, filled with the placeholder's 128x128 pixels (#C83232 as RGBA).
		assertEquals(1, app.device.calls("glGenTextures").size());
		Object[] upload = app.device.calls("glTexSubImage2D").get(0).args;
		// Arguments 2 to 5 of glTexSubImage2D are x offset, y offset, width and height: the full
		// 128x128 image placed at the origin.
		assertArrayEquals(new Object[] { 0, 0, 128, 128 }, new Object[] { upload[2], upload[3], upload[4], upload[5] });
		IntBuffer pixels = (IntBuffer) upload[8];
		assertEquals(128 * 128, pixels.remaining());
		// Red C8 sits in the int's low byte and alpha FF in the high byte.
		assertEquals(0xFF3232C8, pixels.get(0));
		assertEquals(0xFF3232C8, pixels.get(128 * 128 - 1));

		// Its quad, centred on the screen (GL's y grows upward).
		List<RecordingGL.Call> draws = app.device.calls("glDrawArrays");
		// glDrawArrays' third argument is the vertex count: 6 vertices, two triangles.
		assertEquals(6, draws.get(draws.size() - 1).args[2]);
		ShortBuffer quad = (ShortBuffer) app.device.calls("glVertexPointer").get(0).args[3];
		// On a 480x800 display, for example, left = 240 - 64 = 176 and top = 400 - 64 = 336;
		// entries 4 and 5 are the top-left corner and entries 2 and 3 the bottom-right one.
		int left = Platform.displayWidth / 2 - 64, top = Platform.displayHeight / 2 - 64;
		assertEquals(left, quad.get(4));
		assertEquals(-top, quad.get(5));
		assertEquals(left + 128, quad.get(2));
		assertEquals(-top - 128, quad.get(3));

		assertEquals(logo.getWidth(), Platform.displayWidth);
		assertEquals(logo.getHeight(), Platform.displayHeight);
		assertTrue(logo.frameCounter >= logo.frameLimit);
		assertNull(logo.getParent());
		assertEquals(1, app.device.calls("glDeleteTextures").size());
		assertTrue(AppRun.calls().contains("gmaincreate " + Platform.displayWidth + " " + Platform.displayHeight));
		assertTrue(NDKMain.ready);
		assertSame(RenderHost.renderer.getView(), AppConfig.rootLayout.getChildAt(0));
	}
}
