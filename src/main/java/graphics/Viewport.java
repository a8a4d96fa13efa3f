package graphics;

/**
 * The view a SpriteBatch is drawn into; batches are created without one.
 */
public class Viewport {
}
