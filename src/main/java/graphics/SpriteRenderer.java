/*
 * Canvas that records draw calls into SpriteBatch objects and replays them with OpenGL ES once per
 * frame. Draw methods forward to currentBatch. createBatch flushes that batch, then starts a new
 * one from the current origin, scale and shared vertexCache, and appends it to batches. beginFrame
 * clears the static per-frame state, sets the viewport from the static screen size, flushes the
 * current batch, and draws each non-empty batch in creation order. reset releases this renderer's
 * batches, restores the default transform and color, and opens a fresh batch. The constructor also
 * opens a batch, so draw calls always have a currentBatch to go to.
 */
package graphics;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import render.Canvas2;

public class SpriteRenderer extends Canvas2 {
    public static int screenWidth;
    public static int screenHeight;
    public static int frameCount;

    public static float lastZoom;
    public static float lastX;
    public static float lastY;

    public static Texture currentTexture;
    public static int currentColor;
    public static boolean flushed;

    protected static short[] quadIndices = new short[24];

    protected SpriteBatch currentBatch;
    public boolean visible = false;
    protected List<SpriteBatch> batches = new ArrayList<SpriteBatch>();

    protected int lastTexture = -1;
    protected int lastColor = -1;
    protected float originX = 0;
    protected float originY = 0;
    protected float scaleFactor = 1;

    /**
     * Used by draw as the color argument for every region.
     */
    protected int color = -1;

	/**
	 * One vertex cache is handed to every batch this renderer creates.
	 */
	protected MeshBuffer vertexCache = new MeshBuffer(100);
	protected boolean initialized;

    public SpriteRenderer() {
        createBatch();
        initialized = true;
    }

    public void beginFrame(GL10 gl) {
        frameCount++;

        // Clean out state.
        currentTexture = null;
        // These fields are static, so clearing them here affects every renderer instance at once.
        currentColor = 0;
        lastZoom = lastX = lastY = 0;

        // Set up rendering state.
        gl.glDisable(GL10.GL_TEXTURE_2D);
        // The viewport covers the whole screen using the static size fields, which must be set
        // before the first frame.
        gl.glViewport(0, 0, screenWidth, screenHeight);

        // Clean out current state.
        if ( currentBatch != null )
            currentBatch.flush();

        // Draw every batch that has content.
        for ( int i = 0, e = batches.size(); i < e; i++ ) {
            SpriteBatch batch = batches.get(i);
            // Empty batches are skipped, so a freshly created batch costs no GL calls.
            if(!(batch.isEmpty()))
            	batch.draw(gl);
        }
    }

    public void reset() {
    	// The list is emptied here, so the batch created below is the only one replayed from now
    	// on.
    	clearBatches();

        lastTexture = -1;
        lastColor = -1;
        originX = originY = 0;
        scaleFactor = 1;
        color = -1;

        createBatch();
        initialized = true;
    }

    public void clearBatches() {
        for ( int i = 0, e = batches.size(); i < e; i++ ) {
            SpriteBatch batch = batches.get(i);
            // Only batches whose camera is this renderer are released; any others are just removed
            // from the list.
            if ( batch.getCamera() == this )
                batch.release();
        }

        batches.clear();
    }

    public void draw(QuadMesh mesh, int region, int orientation, int x, int y, int width, int height) {
        drawRegion(mesh, region, orientation, x, y, width, height, color);
    }

    public void drawRegion(final QuadMesh mesh, final int region, final int orientation, final int x, final int y,
                           final int width, final int height, final int color) {
        currentBatch.drawRegion(mesh, region, orientation, x, y, width, height, color);
    }

    public void drawTransformed(final QuadMesh mesh, final int region, final int x1, final int y1, final int x2, final int y2,
                                final int x3, final int y3, final int x4, final int y4, final int color) {
        currentBatch.drawPolygon(mesh, region, x1, y1, x2, y2, x3, y3, x4, y4, color);
    }

    protected void createBatch() {
        // Flush any current batch.
        if ( currentBatch != null )
            currentBatch.flush();

        // The batch captures originX, originY and scaleFactor as they are now; later changes to
        // them need a new batch to take effect.
        currentBatch = new SpriteBatch(originX, originY, scaleFactor, null, vertexCache);
        currentBatch.setCamera(this);

        batches.add(currentBatch);
    }
}
