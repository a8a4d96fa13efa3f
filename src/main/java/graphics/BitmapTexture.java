/*
 * Texture that creates its GL texture object on the first bind and then copies queued bitmaps into
 * it as sub-images. pendingBitmaps, pendingX and pendingY are parallel lists: index i of each
 * describes one upload. Every bind drains and clears them under the pendingBitmaps lock. Creation
 * increments TextureCache.generation and release decrements it, so the counter moves with each
 * texture that is created or deleted.
 */
package graphics;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class BitmapTexture extends Texture {
    protected List<Bitmap> pendingBitmaps;
    protected List<Integer> pendingX;
    protected List<Integer> pendingY;
    protected float scale;

    @Override
    public void bind(GL10 gl) {
        if (!loaded) {
            int[] tid = new int[1];
            gl.glGenTextures(1, tid, 0);

            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId = tid[0]);

            // A scale of 1 or more uses linear filtering and anything below uses nearest; for
            // example, scale 0.5 gives GL_NEAREST for both min and mag.
            float filter = scale >= 1 ? GL10.GL_LINEAR : GL10.GL_NEAREST;
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

            // Allocates width by height RGBA storage with null data, so the texture holds content
            // only from the sub-image uploads below.
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);

            loaded = true;
            TextureCache.generation++;

        } else {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        }

        // The three lists are read and cleared under one lock so they stay the same length; a
        // partial clear would misalign positions with bitmaps.
        synchronized ( pendingBitmaps ) {
            if ( pendingBitmaps.size() > 0 ) {
                Bitmap bitmap;
                for ( int i = 0; i < pendingBitmaps.size(); i++ ) {
                    bitmap = pendingBitmaps.get(i);
                    GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, pendingX.get(i), pendingY.get(i), bitmap);
                }
                pendingBitmaps.clear();
                pendingX.clear();
                pendingY.clear();
            }
        }
    }

    protected void onRelease() {

    }

    @Override
    public void release(GL10 gl) {
        // With a null gl or an unloaded texture, no GL call is made and generation is left
        // unchanged, but onRelease still runs.
        if (loaded && gl != null) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glDeleteTextures(1, new int[]{textureId}, 0);
            loaded = false;
            TextureCache.generation--;
        }
        onRelease();
    }
}
