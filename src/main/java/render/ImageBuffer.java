/*
 * Wraps an Android Bitmap decoded from part of a byte array and exposes its size and pixels.
 */
package render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageBuffer {
	private Bitmap bitmap;

	protected ImageBuffer(Bitmap b) {
		bitmap = b;
	}

	public static ImageBuffer decode(byte[] b, int off, int len) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Uses 32-bit ARGB_8888 when the GL surface is enabled and otherwise 16-bit ARGB_4444,
		// which uses half the memory per pixel.
		options.inPreferredConfig = InputSurfaceController.enabled ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444;
		// BitmapFactory returns null for bytes it cannot decode, and the size and pixel getters
		// then throw NullPointerException.
		return new ImageBuffer(BitmapFactory.decodeByteArray(b, off, len, options));
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public void getPixels(int[] argb, int offset, int stride, int x, int y, int w, int h) {
		bitmap.getPixels(argb, offset, stride, x, y, w, h);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}
}
