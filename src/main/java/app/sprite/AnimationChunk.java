package app.sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Chunk AFTF: per-entry overrides of the animations. Big-endian: a short count, then per record a
 * short entry index (into all animations' entries in file order), a byte interpolate flag (0 or
 * 1), shorts easing, duration, rotation, scaleX, scaleY and an int ARGB color.
 */
public class AnimationChunk implements ChunkHandler {
	protected Sprite sprite;

	public AnimationChunk(Sprite sprite) {
		this.sprite = sprite;
	}

	@Override
	public void load(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		FrameOverride[] overrides = new FrameOverride[sprite.elements.length];
		for (int n = in.readUnsignedShort(); n > 0; n--) {
			int entry = in.readUnsignedShort();
			FrameOverride o = new FrameOverride();
			o.interpolate = in.readByte() != 0;
			o.easing = in.readShort();
			o.duration = in.readShort();
			o.rotation = in.readShort();
			o.scaleX = in.readShort();
			o.scaleY = in.readShort();
			o.color = in.readInt();
			overrides[entry] = o;
		}
		sprite.elementOverrides = overrides;
	}
}
