package app.sprite;

import graphics.QuadMesh;
import graphics.Texture;
import graphics.TextureCache;
import graphics.TextureImage;
import render.Canvas2;
import render.ImageBuffer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The regions of one image that a sprite draws. Big-endian layout: a short region count, per region
 * shorts x, y, width, height in the image, then the encoded image (PNG) to the end.
 */
public class ImageSet {
	/**
	 * Anchor bit of drawScaled: x is the right edge (20 is top-left, 24 top-right).
	 */
	private static final int RIGHT = 8;

	protected TextureImage[] images;
	/**
	 * Per region: x, y on the texture page, width, height.
	 */
	protected int[][] sizes;
	protected QuadMesh mesh;

	public ImageSet(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int count = in.readUnsignedShort();
		int[][] regions = new int[count][4];
		for (int i = 0; i < count; i++) {
			for (int j = 0; j < 4; j++) {
				regions[i][j] = in.readShort();
			}
		}
		int off = 2 + count * 8;
		ImageBuffer image = ImageBuffer.decode(data, off, data.length - off);

		images = new TextureImage[count];
		sizes = new int[count][4];
		for (int i = 0; i < count; i++) {
			int w = regions[i][2], h = regions[i][3];
			int[] pixels = new int[w * h];
			image.getPixels(pixels, 0, w, regions[i][0], regions[i][1], w, h);
			images[i] = new TextureImage(pixels, w, h);
			// GL takes the bytes as RGBA.
			images[i].swapRedBlue();
			sizes[i][2] = w;
			sizes[i][3] = h;
		}
	}

	/**
	 * Places the regions on a page of the texture group and cuts one quad per region from it.
	 */
	public void register(String group, String name) {
		Texture texture = TextureCache.getTexture(group, name, images, sizes);
		mesh = new QuadMesh(texture, sizes.length);
		for (int[] s : sizes) {
			mesh.addQuad(s[0], s[1], s[2], s[3]);
		}
	}

	public QuadMesh getImage() {
		return mesh;
	}

	public int getWidth(int region) {
		return sizes[region][2];
	}

	public int getHeight(int region) {
		return sizes[region][3];
	}

	/**
	 * Draws a region at its own size; mirrored, x is its right edge.
	 */
	public void draw(Canvas2 canvas, int region, int x, int y, int transform, boolean mirrored) {
		if (mirrored) {
			// Codes 4 and up lay the region's height along x.
			x -= transform >= 4 ? getHeight(region) : getWidth(region);
		}
		canvas.draw(mesh, region, transform, x, y, -1, -1);
	}

	/**
	 * Draws a region stretched to w by h on screen.
	 */
	public void drawScaled(Canvas2 canvas, int region, int x, int y, int w, int h, int transform, int anchor) {
		if ((anchor & RIGHT) != 0) {
			x -= w;
		}
		if (transform >= 4) {
			canvas.draw(mesh, region, transform, x, y, h, w);
		} else {
			canvas.draw(mesh, region, transform, x, y, w, h);
		}
	}
}
