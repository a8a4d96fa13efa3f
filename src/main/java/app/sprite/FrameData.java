package app.sprite;

/**
 * Transform data of one frame part, from a sprite's PTFM chunk.
 */
public class FrameData {
	public int pivotX;
	public int pivotY;
	/** Degrees. */
	public int rotation;
	/** Percent. */
	public int scaleX;
	public int scaleY;
	/** ARGB. */
	public int color;
}
