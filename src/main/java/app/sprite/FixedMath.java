package app.sprite;

/**
 * Sine and cosine of whole degrees, in ten-thousandths.
 */
public final class FixedMath {
	private FixedMath() {
	}

	public static int sin(int degrees) {
		return (int) Math.round(Math.sin(Math.toRadians(degrees)) * 10000);
	}

	public static int cos(int degrees) {
		return (int) Math.round(Math.cos(Math.toRadians(degrees)) * 10000);
	}
}
