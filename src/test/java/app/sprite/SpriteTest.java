/*
 * Tests Sprite loading and painting against an in-memory file map that Platform.resResolver reads.
 * load writes a two-region image file and a sprite file (two frames, one two-entry animation,
 * optional chunks) into that map. Recorder turns each draw into a string so that paint's output
 * can be compared as a list. Because Sprite.scale is static, tearDown resets it after every test.
 */
package app.sprite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.tordetix.mango.Platform;

import gl.RecordingGL;
import graphics.QuadMesh;
import graphics.SpriteRenderer;
import graphics.TextureCache;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpriteTest {
	/**
	 * Keyed by file name; setUp makes it the resource resolver.
	 */
	private final Map<String, byte[]> files = new HashMap<>();
	/** Frames with no parts that load writes after the two described there. */
	private int emptyFrames = 0;

	/** Records what a sprite draws instead of drawing it. */
	static class Recorder extends SpriteRenderer {
		final List<String> draws = new ArrayList<>();

		@Override
		public void draw(QuadMesh mesh, int region, int orientation, int x, int y, int w, int h) {
			// The format is region, orientation, x, y, width, height; -1 means the region's own
			// size.
			draws.add("draw " + region + " " + orientation + " " + x + " " + y + " " + w + " " + h);
		}

		@Override
		public void drawTransformed(QuadMesh mesh, int region, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int color) {
			// The four corners follow, then the color in hex.
			draws.add("poly " + region + " " + x1 + " " + y1 + " " + x2 + " " + y2 + " " + x3 + " " + y3 + " " + x4 + " " + y4 + " " + Integer.toHexString(color));
		}
	}

	private static int part(int region, int transform, int x, int y) {
		// The region sits above bit 21, the transform code in bits 18 to 20, and x and y in nine
		// bits each. Negative offsets are masked, so -5 is stored as 507. For example, part(0, 0,
		// 5, 6) is 5 << 9 | 6 = 2566.
		return region << 21 | transform << 18 | (x & 0x1FF) << 9 | (y & 0x1FF);
	}

	private static int entry(int frame, int x, int y, int duration) {
		// The frame sits above bit 24, and x and y take ten bits each at bits 14 and 4. The
		// duration fills the low four bits unmasked, so it must be 0 to 15.
		return frame << 24 | (x & 0x3FF) << 14 | (y & 0x3FF) << 4 | duration;
	}

	/**
	 * Frame 0: region 0 (10x20) at 5, 6. Frame 1: region 1 (30x40) flipped (2) at -5, 0, region 0
	 * rotated (4) at 0, 0 and region 0 at 15, 6. Animation 0: frame 0 for 2, then frame 1 at x 10
	 * for 3. Chunks are name, payload pairs.
	 */
	private Sprite load(Object... chunks) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		// Opaque green fills the 40x40 bitmap. Both regions fit: region 0 at 0, 0 (10x20) and
		// region 1 at 10, 0 (30x40).
		bitmap.eraseColor(0xFF00FF00);
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(image);
		// This is the ImageSet header: the region count, then x, y, width and height per region.
		// The PNG follows at byte 2 + 2 * 8 = 18.
		d.writeShort(2);
		for (int v : new int[] { 0, 0, 10, 20, 10, 0, 30, 40 }) d.writeShort(v);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, d);
		files.put("test.img", image.toByteArray());

		ByteArrayOutputStream sprite = new ByteArrayOutputStream();
		d = new DataOutputStream(sprite);
		// Frame count, including the empty frames written after the two described ones.
		d.writeShort(2 + emptyFrames);
		d.writeByte(1);
		d.writeInt(part(0, 0, 5, 6));
		d.writeByte(3);
		d.writeInt(part(1, 2, -5, 0));
		d.writeInt(part(0, 4, 0, 0));
		d.writeInt(part(0, 0, 15, 6));
		// Each empty frame is a single zero byte, its part count.
		d.write(new byte[emptyFrames]);
		// One animation with two entries.
		d.writeByte(1);
		d.writeByte(2);
		d.writeInt(entry(0, 0, 0, 2));
		d.writeInt(entry(1, 10, 0, 3));
		d.writeByte(1);
		d.writeUTF("test.img");
		// One count byte, then per chunk its name, a short length and the payload.
		d.writeByte(chunks.length / 2);
		for (int i = 0; i < chunks.length; i += 2) {
			byte[] payload = (byte[]) chunks[i + 1];
			// writeBytes keeps the low byte of each char, so a four-letter name takes four bytes.
			d.writeBytes((String) chunks[i]);
			d.writeShort(payload.length);
			d.write(payload);
		}
		files.put("test.ctn", sprite.toByteArray());
		return new Sprite("test.ctn");
	}

	private static List<String> paint(Sprite sprite, int time) {
		Recorder r = new Recorder();
		// The origin is 100, 200, as the expected draws show: the part at 5, 6 is drawn at 105,
		// 206.
		sprite.paint(r, 0, time, 100, 200);
		return r.draws;
	}

	@Before
	public void setUp() {
		Platform.resResolver = files::get;
		TextureCache.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Sprite.scale is static, so a test that changes it would otherwise leak into the next.
		Sprite.scale = 100;
	}

	@Test
	public void spriteFrameIsDrawnFromItsTexturePage() throws IOException {
		Sprite sprite = load();
		SpriteRenderer renderer = new SpriteRenderer();
		sprite.paint(renderer, 0, 0, 100, 200);
		RecordingGL device = new RecordingGL();
		renderer.beginFrame(device.gl);

		// Six vertices: one quad drawn as two triangles.
		assertEquals(6, device.calls("glDrawArrays").get(0).args[2]);
		// One sub-image upload per region, made at the first bind of the page.
		assertEquals(2, device.calls("glTexSubImage2D").size());
		ShortBuffer quad = (ShortBuffer) device.calls("glVertexPointer").get(0).args[3];
		short[] positions = new short[12];
		quad.get(positions);
		// x spans 105 to 115 (width 10). y spans -226 to -206, the part's 206 to 226 with the sign
		// flipped.
		assertArrayEquals(new short[] { 105, -226, 115, -226, 105, -206, 115, -226, 105, -206, 115, -206 }, positions);
		FloatBuffer tex = (FloatBuffer) device.calls("glTexCoordPointer").get(0).args[3];
		// Region 0 sits at 0, 0 on the page. Its far corner 10, 20 is divided by 1024, the page
		// size these values imply.
		assertEquals(10 / 1024f, tex.get(2), 0);
		assertEquals(20 / 1024f, tex.get(1), 0);
	}

	@Test
	public void entriesAreChosenByTimeWithTheirPartsAndTransformCodes() throws IOException {
		Sprite sprite = load();
		// The durations add up: 2 + 3 = 5.
		assertEquals(5, sprite.getFrameSize(0));
		assertEquals(List.of("draw 0 0 105 206 -1 -1"), paint(sprite, 1));
		// Time 4 falls in entry 1 (times 2 to 4), whose x of 10 shifts every part. Part -5, 0
		// lands at 100 + 10 - 5 = 105, and part 15, 6 lands at 125, 206. Time 5 is past the end,
		// so nothing is drawn.
		assertEquals(List.of("draw 1 2 105 200 -1 -1", "draw 0 4 110 200 -1 -1", "draw 0 0 125 206 -1 -1"), paint(sprite, 4));
		assertEquals(List.of(), paint(sprite, 5));

		Sprite.scale = 200;
		// At scale 200 the offsets and sizes double. Region 1 lands at 100 + (10 - 5) * 2 = 110
		// and is 60x80; the last part lands at 100 + 25 * 2 = 150, 200 + 12 = 212.
		assertEquals(List.of("draw 1 2 110 200 60 80", "draw 0 4 120 200 20 40", "draw 0 0 150 212 20 40"), paint(sprite, 2));
	}

	@Test
	public void framesPastTheTwelfthBitAreAllRead() throws IOException {
		// 4096 empty frames bring the count to 4098, which needs more than twelve bits.
		emptyFrames = 0x1000;
		Sprite sprite = load();
		assertEquals(5, sprite.getFrameSize(0));
		assertEquals(List.of("draw 0 0 105 206 -1 -1"), paint(sprite, 1));
	}

	@Test
	public void mirroredRegionsAreDrawnFromTheirRightEdge() throws IOException {
		load();
		ImageSet set = new ImageSet(files.get("test.img"));
		set.register("ui", "test.img");
		Recorder r = new Recorder();
		// Region 1 is 30x40. With code 0 the right edge 50 gives x 20; with code 4 the height 40
		// is laid along x, giving 10.
		set.draw(r, 1, 50, 60, 0, true);
		set.draw(r, 1, 50, 60, 4, true);
		// Anchor 24 has bit 8 set, so x is 50 - 60 = -10. Code 2 is below 4, so width and height
		// stay unswapped.
		set.drawScaled(r, 1, 50, 60, 60, 80, 2, 24);
		assertEquals(List.of("draw 1 0 20 60 -1 -1", "draw 1 4 10 60 -1 -1", "draw 1 2 -10 60 60 80"), r.draws);
		// Applying mirrorCode twice gives back the code it started from.
		assertEquals(2, Sprite.mirrorCode(0));
		assertEquals(5, Sprite.mirrorCode(4));
		assertEquals(6, Sprite.mirrorCode(Sprite.mirrorCode(6)));
	}

	@Test
	public void partTransformsRotateAndTintThePart() throws IOException {
		ByteArrayOutputStream ptfm = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ptfm);
		d.writeShort(1);
		// Part 0 (the frame 0 part) gets pivot 0, 0, a rotation of 90 degrees and scale 100
		// percent.
		for (int v : new int[] { 0, 0, 0, 90, 100, 100 }) d.writeShort(v);
		d.writeInt(0x80FFFFFF);
		Sprite sprite = load("PTFM", ptfm.toByteArray());
		// After the quarter turn the 10x20 region covers 20 by 10: x runs 105 to 125 and y runs
		// -206 to -196. The tint is passed through as the color.
		assertEquals(List.of("poly 0 125 -206 125 -196 105 -206 105 -196 80ffffff"), paint(sprite, 0));
		// At twice the screen scale the part is twice as large, as its place is twice as far.
		Sprite.scale = 200;
		// The size doubles to 40 by 20, and the offset 5, 6 becomes 10, 12.
		assertEquals(List.of("poly 0 150 -212 150 -192 110 -212 110 -192 80ffffff"), paint(sprite, 0));
	}

	@Test
	public void interpolatedEntryMovesTowardsTheNext() throws IOException {
		ByteArrayOutputStream aftf = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(aftf);
		d.writeShort(1);
		d.writeShort(0);
		d.writeByte(1);
		// Easing is 100 (linear) and the duration is 4. There is no rotation, the scale is 100
		// percent, and the color is opaque white.
		for (int v : new int[] { 100, 4, 0, 100, 100 }) d.writeShort(v);
		d.writeInt(0xFFFFFFFF);
		Sprite sprite = load("AFTF", aftf.toByteArray());
		// The overridden duration 4 replaces 2, so the total is 4 + 3 = 7.
		assertEquals(7, sprite.getFrameSize(0));
		// Half way: the entry moved 5 of 10 and the matching part 5 of 10 (from x 5 to 15).
		assertEquals(List.of("poly 0 115 -226 125 -226 115 -206 125 -206 ffffffff"), paint(sprite, 2));
	}
}
