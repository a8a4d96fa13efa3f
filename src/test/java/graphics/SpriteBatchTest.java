/*
 * Plain JUnit tests that draw a SpriteBatch into RecordingGL and check the calls it records. They
 * show that mesh buffers start at size 0 and grow, that releasing a clone does not touch the
 * original, and what scale and translation a draw sets up when the renderer has not flushed.
 */
package graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gl.RecordingGL;

import org.junit.Test;

/** How a batch grows, is cloned and sets up the view it draws in. */
public class SpriteBatchTest {

	@Test
	public void buffersGrowFromNothingAndAReleasedCloneLeavesTheOriginal() {
		Texture texture = new Texture();
		texture.width = texture.height = 64;
		QuadMesh quads = new QuadMesh(texture, 1);
		quads.addQuad(0, 0, 8, 8);
		// addQuad returns the new quad's index, so the second quad is 1.
		assertEquals(1, quads.addQuad(8, 0, 8, 8));
		SpriteBatch batch = new SpriteBatch(0, 0, 1, null, new MeshBuffer(0));
		// Draws quad 1 into a batch whose mesh buffer started at size 0.
		batch.drawRegion(quads, 1, 0, 10, 10, -1, -1, -1);

		batch.clone().release();
		RecordingGL device = new RecordingGL();
		batch.draw(device.gl);
		// The original still draws one quad after its clone is released: glDrawArrays gets a count
		// of 6 vertices, two triangles.
		assertEquals(6, device.calls("glDrawArrays").get(0).args[2]);
		// A clone of a batch with nothing drawn in it is empty.
		assertTrue(new SpriteBatch(0, 0, 1, null, new MeshBuffer(1)).clone().isEmpty());
	}

	@Test
	public void unflushedDrawAtTheLastZoomStillScales() {
		SpriteRenderer.flushed = false;
		SpriteRenderer.screenWidth = 800;
		SpriteRenderer.screenHeight = 600;
		SpriteRenderer.lastZoom = 2;
		RecordingGL device = new RecordingGL();
		new SpriteBatch(100, 0, 2, null, new MeshBuffer(1)).draw(device.gl);
		// With the renderer unflushed, a last zoom of 2 and a screen 800 wide, the x scale is
		// 4/800, or 0.005.
		assertEquals(4 / 800f, device.calls("glScalef").get(0).args[0]);
		// The x translation is -150 for a batch created with 100 as its first argument.
		assertEquals(-150f, device.calls("glTranslatef").get(0).args[0]);
	}
}
