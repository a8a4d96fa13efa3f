package graphics;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Collects quads in a MeshBuffer and turns them into DrawCalls whenever the texture or color
 * changes, so each call draws with one texture. draw replays every call.
 */
public class SpriteBatch {
    protected Texture texture;
    protected int color;

    protected MeshBuffer mesh;
    protected List<DrawCall> drawCalls;
    /**
     * Parallel to drawCalls: colors[i] is the packed ARGB value applied before drawCalls.get(i) is
     * drawn.
     */
    protected int[] colors;

    protected float posX, posY, zoom;
    protected float offsetX, offsetY; // Offset of all verts in this batch

    protected SpriteRenderer camera;

    protected static class DrawCall {
        public SpriteBatch batch;
        public Texture texture;
        public int count;
        public PooledBuffer texCoords;
        public IndexBuffer positions;
        public boolean lineStrip;
    }

    /** Constructor for lightweight clones of complete SpriteBatches. */
    protected SpriteBatch() {

    }

    /** Create a SpriteBatch at the given position and zoom, writing into the given buffer. */
    public SpriteBatch(float x, float y, float zoom, Viewport view, MeshBuffer buffer) {
        this.drawCalls = new ArrayList<SpriteBatch.DrawCall>();
        this.colors = new int[10];
        this.color = -1;
        this.mesh = buffer;
        // The buffer starts empty even if it still holds triangles from earlier use.
        mesh.reset();

        this.posX = x;
        this.posY = y;
        this.zoom = zoom;
    }

    private void applyColor(GL10 gl, int color) {
        // Packed as ARGB. For example, 0x80FF0000 gives r 1, g 0, b 0 and a 128/255, about 0.5.
        float r = (float)((color >> 16) & 0xFF) / 255;
        float g = (float)((color >> 8) & 0xFF) / 255;
        float b = (float)(color & 0xFF) / 255;
        float a = (float)((color >> 24) & 0xFF) / 255;
        gl.glColor4f(r, g, b, a);
    }

    public static PooledBuffer createIntBuffer(int[] arr, int offset, int count) {
        PooledBuffer buff = BufferPool.acquireIntBuffer(count);
        buff.putInts(arr, offset, count);
        // Rewind so GL reads from the start, not from the position put left behind.
        buff.rewind();

        return buff;
    }

    public static IndexBuffer createShortBuffer(short[] arr, int offset, int count) {
        IndexBuffer buff = BufferPool.acquireVertexBuffer(count);
        buff.put(arr, offset, count);
        buff.rewind();

        return buff;
    }

    protected void addCall(DrawCall call, int color) {
        drawCalls.add(call);
        // Grows by doubling before the write. For example, the 11th call turns 10 slots into 20.
        if(drawCalls.size() > colors.length) {
            int[] narr = new int[colors.length * 2];
            System.arraycopy(colors, 0, narr, 0, colors.length);
            colors = narr;
        }
        colors[drawCalls.size() - 1] = color;
    }

    /**
     * Draws a specific region of a mesh.
     * @x and y              Position of this sprite.
     * @width and height     Size of this sprite; -1 uses the source size of the region.
     */
    public void drawRegion(QuadMesh mesh, int start, int orientation, int x, int y, int width, int height, int color) {
        // A change of texture or color first closes the pending triangles into their own DrawCall.
        if(mesh.texture != texture || color != this.color) {
            flush();
            this.texture = mesh.texture;
            this.color = color;
        }

        // Taken before reserve, which advances count. The same index serves the tex-coord ints and
        // the position shorts, since both arrays grow together.
        int src = this.mesh.intSize();
        // Two triangles, twelve values in each array.
        this.mesh.reserve(2);
        mesh.copyOriented(start, orientation, this.mesh.intData, src);

        // Orientations 4 to 7 lay the quad out with width and height swapped.
        boolean rotated = orientation >= 4;

        width = width == -1 ? mesh.getSrcWidth(start) : width;
        height = height == -1 ? mesh.getSrcHeight(start) : height;

        this.writeQuadPositions(width, height, x, y, rotated, src);
    }

    public void drawPolygon(QuadMesh mesh, int idx, int p1x, int p1y, int p2x, int p2y, int p3x, int p3y, int p4x, int p4y, int color) {
        if(mesh.texture != texture || color != this.color) {
            flush();
            this.texture = mesh.texture;
            this.color = color;
        }

        int src = this.mesh.intSize();
        this.mesh.reserve(2);
        mesh.copyOriented(idx, 0, this.mesh.intData, src);

        short[] ds = this.mesh.shortData;
        // Corners go out as triangles (p1, p2, p3) and (p2, p3, p4), matching the left-top,
        // right-top, left-bottom, right-bottom order of the texture coordinates. Values are
        // truncated to short.
        short dp1x = (short) p1x, dp1y = (short) p1y, dp2x = (short) p2x, dp2y = (short) p2y, dp3x = (short) p3x, dp3y = (short) p3y, dp4x = (short) p4x, dp4y = (short) p4y;
        ds[src++] = dp1x;
        ds[src++] = dp1y;
        ds[src++] = dp2x;
        ds[src++] = dp2y;
        ds[src++] = dp3x;
        ds[src++] = dp3y;
        ds[src++] = dp2x;
        ds[src++] = dp2y;
        ds[src++] = dp3x;
        ds[src++] = dp3y;
        ds[src++] = dp4x;
        ds[src++] = dp4y;
    }

    protected void writeQuadPositions(int width, int height, int x, int y, boolean rotated, int src) {
        // Screen y grows downward and GL y upward. For x 10, y 20, width 30, height 40 this gives
        // dx 10, dy -20, dw 40, dh -60.
        y = -y;

        short[] dest = mesh.shortData;
        short dx = (short) x, dy = (short) y, dw = (short) (x + width), dh = (short) (y - height);

        // Rotated layout: height runs along x and width runs down y. dw and dh go unused here.
        if(rotated) {
            dest[src++] = dx;
            dest[src++] = dy;
            dest[src++] = dx;
            dest[src++] = (short) (dy - width);
            dest[src++] = (short) (dx + height);
            dest[src++] = dy;

            dest[src++] = dx;
            dest[src++] = (short) (dy - width);
            dest[src++] = (short) (dx + height);
            dest[src++] = dy;
            dest[src++] = (short) (dx + height);
            dest[src++] = (short) (dy - width);
        } else {
            dest[src++] = dx;
            dest[src++] = dh;
            dest[src++] = dw;
            dest[src++] = dh;
            dest[src++] = dx;
            dest[src++] = dy;

            dest[src++] = dw;
            dest[src++] = dh;
            dest[src++] = dx;
            dest[src++] = dy;
            dest[src++] = dw;
            dest[src++] = dy;
        }
    }

    /** Creates a lightweight clone of the specified SpriteBatch which can be drawn immediately. */
    @Override
    public SpriteBatch clone() {
        // Pending triangles must become a DrawCall before the list is copied. The clone has its own
        // copy of drawCalls, so releasing it leaves the original's calls; it shares colors and
        // has no mesh, offsetX or offsetY of its own.
        flush();
        SpriteBatch clone = new SpriteBatch();
        clone.drawCalls = new ArrayList<SpriteBatch.DrawCall>(drawCalls);
        clone.colors = colors;
        clone.posX = posX;
        clone.posY = posY;
        clone.zoom = zoom;
        return clone;
    }

    /** Releases the SpriteBatch's buffers. Use this if the SpriteBatch will not be drawn again. */
    public void release() {
        int count = drawCalls.size();

        for(int i = 0; i < count; i++) {
            DrawCall call = drawCalls.get(i);
            // texCoords is null for calls made without a texture.
            if(call.batch == this) { // Don't release clones
                if(call.texCoords != null) {
                    BufferPool.releaseIntBuffer(call.texCoords);
                }
                BufferPool.releaseVertexBuffer(call.positions);
            }
        }
        drawCalls.clear();
    }

    public void draw(GL10 gl) {
        // Picks up triangles still pending in the mesh.
        flush();
        if(SpriteRenderer.flushed) {
            // SpriteRenderer.lastZoom, lastX and lastY hold the zoom, x and y last used, so an
            // unchanged view skips rebuilding the matrix.
            float x = posX + offsetX, y = posY + offsetY;

            // Has the viewport changed since the last call to draw?
            if(zoom != SpriteRenderer.lastZoom || x != SpriteRenderer.lastX || y != SpriteRenderer.lastY) {
                gl.glLoadIdentity();
                gl.glViewport(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight);
                gl.glScalef(zoom, zoom, 1);
                gl.glTranslatef(x, -y, 0);

                SpriteRenderer.lastZoom = zoom;
                SpriteRenderer.lastX = x;
                SpriteRenderer.lastY = y;
            }
        } else {
            gl.glLoadIdentity();

            // Draw with camera rectangle (; position, -1 to 1) instead of ortho
            if(zoom == SpriteRenderer.lastZoom) {
                // The viewport stands; the matrix was reset above, so the scale is applied again.
                // For screen width 800, posX 100, offsetX 0 and zoom 2, this translates x by -(400
                // - 100) / 2 = -150.
                gl.glScalef(2 * zoom / SpriteRenderer.screenWidth, 2 * zoom / SpriteRenderer.screenHeight, 1);
                gl.glTranslatef(-((SpriteRenderer.screenWidth / 2.0F) - posX - offsetX) / zoom, ((SpriteRenderer.screenHeight / 2.0F) - posY - offsetY) / zoom, 0);
            } else {
                gl.glViewport(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight);
                gl.glScalef(2 * zoom / SpriteRenderer.screenWidth, 2 * zoom / SpriteRenderer.screenHeight, 1);
                gl.glTranslatef(-((SpriteRenderer.screenWidth / 2.0F) - posX - offsetX) / zoom, ((SpriteRenderer.screenHeight / 2.0F) - posY - offsetY) / zoom, 0);
            }
        }

        int count = drawCalls.size();
        for(int i = 0; i < count; i++) {
            DrawCall call = drawCalls.get(i);

            // Apply texture
            if(call.texture != SpriteRenderer.currentTexture) {
                // The bound texture is cached across batches in SpriteRenderer.currentTexture. A
                // null texture turns texturing off.
                SpriteRenderer.currentTexture = call.texture;
                if(call.texture != null) {
                    gl.glEnable(GL10.GL_TEXTURE_2D);
                    SpriteRenderer.currentTexture.bind(gl);
                } else {
                    gl.glDisable(GL10.GL_TEXTURE_2D);
                }
            }

            // Apply color
            if(colors[i] != SpriteRenderer.currentColor) {
                SpriteRenderer.currentColor = colors[i];
                applyColor(gl, colors[i]);
            }

            // Calls without a texture have no coordinate buffer.
            if(SpriteRenderer.currentTexture != null) {
                gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, call.texCoords.getFloatBuffer());
            }
            gl.glVertexPointer(2, GL10.GL_SHORT, 0, call.positions.getShorts());
            // Calls built by flush always have lineStrip false, so they draw GL_TRIANGLES.
            gl.glDrawArrays(call.lineStrip ? GL10.GL_LINE_STRIP : GL10.GL_TRIANGLES, 0, call.count);
        }
    }

    protected void flush() {
        // Nothing is recorded for an empty mesh or for a batch without one.
        if(mesh == null || mesh.count <= 0) {
            return;
        }
        DrawCall call = new DrawCall();
        call.batch = this;
        call.texture = texture;
        // mesh.count counts triangles, at three vertices each. For example, 3 quads are 6
        // triangles and 18 vertices.
        call.count = mesh.count * 3;

        if(call.texture != null) {
            call.texCoords = mesh.toIntBuffer();
        }

        call.positions = mesh.toShortBuffer();
        call.lineStrip = false;

        // The current color value is stored as this call's colors entry.
        this.addCall(call, this.color);
        // Cleared so the next drawRegion takes the flush branch and sets both again, unless it
        // uses no texture and color -1.
        this.texture = null;
        this.color = -1;

        mesh.reset();
    }

    public SpriteRenderer getCamera() {
        return camera;
    }

    public boolean isEmpty() {
        // True only with no recorded calls and no pending triangles; a clone has no mesh.
        return drawCalls.size() == 0 && (mesh == null || mesh.count == 0);
    }

    public void setCamera(SpriteRenderer camera) {
        this.camera = camera;
    }
}
