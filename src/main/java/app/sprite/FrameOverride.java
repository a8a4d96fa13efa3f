package app.sprite;

/**
 * Replaces the duration of one animation entry and transforms the whole frame it shows; from a
 * sprite's AFTF chunk. With interpolate set the entry moves towards the next one over its
 * duration, eased by easing (100 is linear).
 */
public class FrameOverride {
	public boolean interpolate;
	public int easing;
	public int duration;
	/** Degrees. */
	public int rotation;
	/** Percent. */
	public int scaleX;
	public int scaleY;
	/** ARGB. */
	public int color;
}
