package app.sprite;

/**
 * One frame part as Sprite draws it: which image region, its transform code and position; the
 * transform data apply when transformed is set.
 */
public class DrawState extends FrameData {
	public int image;
	public int region;
	public int transform;
	public int x;
	public int y;

	public boolean transformed;
}
