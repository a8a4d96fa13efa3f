package render;

import graphics.QuadMesh;

/**
 * What sprites paint on.
 */
public abstract class Canvas2 {
	/**
	 * Draws quad region of mesh in orientation (QuadMesh's codes) with its top-left corner at x, y;
	 * a width or height of -1 takes the region's own.
	 */
	public abstract void draw(QuadMesh mesh, int region, int orientation, int x, int y, int width, int height);
}
