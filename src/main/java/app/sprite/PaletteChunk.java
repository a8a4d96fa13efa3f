package app.sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Chunk PTFM: per-part transforms. Big-endian: a short count, then per record a short part index
 * (into all frames' parts in file order), shorts pivotX, pivotY, rotation, scaleX, scaleY and an
 * int ARGB color. Parts without a record are drawn untransformed.
 */
public class PaletteChunk implements ChunkHandler {
	protected Sprite sprite;

	public PaletteChunk(Sprite sprite) {
		this.sprite = sprite;
	}

	@Override
	public void load(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		FrameData[] overrides = new FrameData[sprite.opcodes.length];
		for (int n = in.readUnsignedShort(); n > 0; n--) {
			int part = in.readUnsignedShort();
			FrameData fd = new FrameData();
			fd.pivotX = in.readShort();
			fd.pivotY = in.readShort();
			fd.rotation = in.readShort();
			fd.scaleX = in.readShort();
			fd.scaleY = in.readShort();
			fd.color = in.readInt();
			overrides[part] = fd;
		}
		sprite.frameOverrides = overrides;
	}
}
