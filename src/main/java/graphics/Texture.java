package graphics;

import javax.microedition.khronos.opengles.GL10;

/** This class represents an OpenGL texture, which can be bound and used in drawing operations. */
public class  Texture {
    protected int width, height;
    protected int textureId;
    protected boolean loaded;

    protected Texture() {

    }

    /** Binds the specified GL10 object to enable drawing operations using this texture. */
    public void bind(GL10 gl) {
        // When the texture is not loaded nothing is bound, so the previously bound GL texture
        // stays in effect.
        if(!loaded) return;

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
    }

    /** Frees the GL texture; a texture that never made one has nothing to free. */
    public void release(GL10 gl) {
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
