package app.sprite;

import java.io.IOException;

/**
 * Reads the payload of one named chunk of a sprite file into its sprite.
 */
public interface ChunkHandler {
	void load(byte[] data) throws IOException;
}
