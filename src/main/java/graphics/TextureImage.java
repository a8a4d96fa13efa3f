/*
 * Holds one image that will be copied into part of the bound GL texture. The image is either an
 * Android Bitmap with its encoded bytes or a raw int pixel array with explicit size. For pixel
 * arrays, expandBorder adds a one-pixel frame by copying edge pixels, then fills fully transparent
 * pixels with a neighbor's color; swapRedBlue reorders channels in place. upload writes the image
 * at an offset and then drops bitmap and pixels. writeTo serializes whichever form is present,
 * after a tag byte.
 */
package graphics;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TextureImage {
    protected int width;
    protected int height;

    protected byte[] encodedData;
    protected int[] pixels;
    protected Bitmap bitmap;
    protected ByteBuffer buffer;

    protected boolean recycleBitmap;

    public TextureImage(Bitmap bitmap, byte[] encodedData, boolean recycleBitmap) {
        this.bitmap = bitmap;
        this.encodedData = encodedData;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.recycleBitmap = recycleBitmap;
    }

    public TextureImage(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    public void expandBorder() {
        // Only the pixel-array form can be padded; a bitmap-backed image throws here.
        if ( pixels == null )
            throw new IllegalArgumentException();

        // The new row stride is width+2, and source row r lands in row r+1 from column 1. For
        // example, a 4x3 image becomes 6x5, and its row 0 starts at index 7.
        int[] newPixels = new int[(width+2) * (height+2)];
        for ( int r = 0; r < height; r++ )
            System.arraycopy(pixels, r*width, newPixels, (r+1)*(width+2) + 1, width);

        // The left and right pad columns copy the first and last real pixel of each row.
        for ( int r = 1; r < height+1; r++ ) {
            newPixels[r*(width+2)] = newPixels[r*(width+2)+1];
            newPixels[r*(width+2)+width+1] = newPixels[r*(width+2)+width];
        }

        // The top pad row copies padded row 1 and the bottom copies row height. Because this runs
        // after the side columns are filled, the corners also receive the corner pixels.
        System.arraycopy(newPixels, width+2, newPixels, 0, width + 2);
        System.arraycopy(newPixels, (width+2)*height, newPixels, (width+2)*(height+1), width + 2);

        pixels = newPixels;
        width += 2;
        height += 2;

        // Runs after width and height are updated, because bleedEdges builds its offsets from
        // these fields.
        bleedEdges();
    }

    public void swapRedBlue() {
        int color;
        for ( int i = pixels.length-1; i >= 0; i-- ) {
            color = pixels[i];
            // Keeps alpha and green and swaps bytes 0 and 2; for example, 0xAA112233 becomes
            // 0xAA332211.
            pixels[i] = (color & 0xff00ff00) | ((color & 0x000000ff) << 16) | ((color & 0x00ff0000) >> 16);
        }
    }

    protected void bleedEdges() {
        // Flat-array offsets for left, right, up, down and then the four diagonals, using width as
        // the row stride.
        int neighbors[] = new int[] {
                -1, 1,
                -width, width,
                -width - 1, -width + 1, width - 1, width + 1
        };

        // We only bother doing internal pixels because this is intended for padded textures.
        int pixel;
        // Skipping the outer rows and columns keeps every neighbor offset inside the array.
        for ( int r = 1; r < height-1; r++ ) {
            for ( int c = 1, offset = (width*r); c < width-1; c++ ) {
                pixel = offset + c;
                // A pixel counts as empty only when its alpha byte is 0.
                if ( (pixels[pixel] & 0xff000000) == 0 ) {
                    for ( int n = 0; n < 8; n++ ) {
                        int nearby = pixels[pixel + neighbors[n]];
                        if ( (nearby & 0xff000000) != 0 ) {
                            // Takes the first opaque neighbor's RGB but keeps alpha 0. Filled
                            // pixels therefore still count as empty, so a fill never spreads
                            // further within this pass.
                            pixels[pixel] = (nearby & 0x00ffffff);
                            break;
                        }
                    }
                }
            }
        }
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void upload(GL10 gl, int xOffset, int yOffset) {
        if ( bitmap != null ) {
            // Each listed config is uploaded with its matching GL format and type, for example
            // ARGB_4444 as 4-4-4-4 shorts.
            if ( bitmap.getConfig() == Bitmap.Config.ARGB_8888 ) {
                GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, xOffset, yOffset, bitmap, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE);
            } else if ( bitmap.getConfig() == Bitmap.Config.ARGB_4444 ) {
                GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, xOffset, yOffset, bitmap, GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_4_4_4_4);
            } else if ( bitmap.getConfig() == Bitmap.Config.RGB_565 ) {
                GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, xOffset, yOffset, bitmap, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5);
            } else {
                // Other configs are uploaded in the bitmap's own format.
                GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, xOffset, yOffset, bitmap);
            }

            // The bitmap is recycled only when this image was told it owns it.
            if ( recycleBitmap )
                bitmap.recycle();
            // Once bitmap and pixels are null, writeTo throws, and a second upload falls back to
            // the buffer field.
            bitmap = null;

        } else {
            // Pixel ints are passed as RGBA bytes. Without pixels, the buffer field supplies the
            // data.
            gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, xOffset, yOffset, this.width, this.height,
                    GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
                    pixels != null ? IntBuffer.wrap(pixels) : buffer);
        }
        pixels = null;
    }

    public void writeTo(DataOutputStream stream) throws IOException {
        if ( bitmap != null ) {
            // Tag 0 is followed by the encoded byte length and the encoded bytes.
            stream.write(0);
            stream.writeInt(encodedData.length);
            stream.write(encodedData);

        } else if ( pixels != null ) {
            stream.write(1);
            stream.writeInt(width);
            stream.writeInt(height);

            // The length field is a byte count, four per pixel. Each int is written low byte first
            // because write keeps only the low 8 bits; for example, 0xAA112233 is written as 33 22
            // 11 AA.
            stream.writeInt(pixels.length*4);
            final int length = pixels.length;
            int color;
            for ( int i = 0; i < length; i++ ) {
                color = pixels[i];
                stream.write(color);
                stream.write(color >> 8);
                stream.write(color >> 16);
                stream.write(color >> 24);
            }

        } else {
            throw new IllegalArgumentException();
        }
    }
}
