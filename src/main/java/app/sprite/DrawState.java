package app.sprite;

/**
 * One frame part as Sprite draws it: which image region, its transform code and position, and,
 * when transformed is set, its pivot, rotation (degrees), scale (percent) and ARGB color.
 */
public class DrawState {
	public int image;
	public int region;
	public int transform;
	public int x;
	public int y;

	public boolean transformed;
	public int pivotX;
	public int pivotY;
	public int rotation;
	public int scaleX;
	public int scaleY;
	public int color;
}
