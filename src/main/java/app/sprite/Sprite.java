/*
 * Loads a packed sprite description from a resource and decodes it into frames, which are lists of
 * image parts, and element lists, which are timed sequences of frames. It then draws whichever
 * entry of an element list is active at a given time. The constructor runs parse on the resource
 * bytes, loads one ImageSet per name read from it, and then sizes the per-element caches; paint
 * and getFrameSize depend on all three having run. paint walks an element list by duration and
 * hands one frame to drawElement, or to drawTransformed when an override asks for interpolation
 * toward the next frame. Both decode parts with readElement and draw each one through drawState,
 * applying the shared static scale percentage and the mirrored flag.
 */
package app.sprite;

import com.tordetix.mango.Platform;
import graphics.SpriteRenderer;
import render.Canvas2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;

public class Sprite 
{
	/**
	 * Global drawing scale in percent, shared by every Sprite. At 100, paint and drawState take
	 * their integer fast paths; at 150, offsets and image sizes grow by half.
	 */
	public static int scale = 100;
	
    /**
     * Formats 2 and 3 both store a short per frame part in extras. Format 3 also stores a byte per
     * element entry in elementExtras, which supplies the frame index bits above the first eight.
     */
    private static final int DATA_FORMAT_DIRECT_EXTRA = 2;
    private static final int DATA_FORMAT_REFERENCE_EXTRA = 3;
    
    /**
     * Opcode layout from 0 to 3, taken from the top two bits of the header. readElement and
     * findMatch switch on it to split each opcode into fields.
     */
    private byte format;
    
    /**
     * Every frame part as one int, concatenated frame after frame. Frame k occupies frameStart[k]
     * up to frameStart[k] plus the unsigned frameLength[k].
     */
    protected int[] opcodes;
    
    /**
     * Parallel to opcodes and allocated only for formats 2 and 3. It holds each part's y offset,
     * and in format 3 also two low bits of x.
     */
    protected short[] extras;
    
    /**
     * Stored as short, so the running part total across frames must stay within 32767 for these
     * offsets to index correctly.
     */
    protected short[] frameStart;
    
    protected byte[] frameLength;
    
    /**
     * Per-part transform data, indexed like opcodes. No code in this class assigns it, and while
     * it is null readElement reports every part as untransformed.
     */
    protected FrameData[] frameOverrides;
    
    /**
     * Element entries as one int each: the frame index in the top byte, a signed 10-bit x in bits
     * 14 to 23, a signed 10-bit y in bits 4 to 13, and a duration in the low four bits.
     */
    protected int[] elements;
    
    protected byte[] elementExtras;
    
    protected short[] elementStart;
    
    protected byte[] elementCount;
    
    /**
     * Per-entry overrides, indexed like elements. A non-null entry replaces the duration and adds
     * rotation, scale, colour and optional interpolation in paint.
     */
    protected FrameOverride[] elementOverrides;
    
    /**
     * Resource names of the image sets, in the order the image field of a decoded part indexes
     * images.
     */
    private String[] names;
    
    /**
     * Total duration per element list, where -1 means it has not been computed yet.
     */
    private short[] frameSizeCache;
    
    private int[][] cache;

	/**
	 * When true, x offsets are negated around the anchor and transform codes are swapped through
	 * mirrorCode. The constructor starts it false.
	 */
	private boolean mirrored;
    
    /**
     * Order matters here: parse fills names and the element tables, the image loop needs names,
     * and initCache needs elementStart.
     */
    public Sprite(String a_data) throws IOException
    {
    	cache = null;
    	
    	mirrored = false;
    	
		byte[] data = Platform.findResource(a_data);
		parse(new DataInputStream(new ByteArrayInputStream(data)));
		
        images = new ImageSet[names.length];
		
		for(int i = 0; i < images.length; i++)
		{
			// Each name is itself a resource path, and the loaded set is registered with "ui" and
			// that same name.
			data = Platform.findResource(names[i]);
            images[i] = new ImageSet(data);
            images[i].register("ui", names[i]);
        }
        
		loaded = true;
		initCache();
	}

	/**
	 * Interpolates each 8-bit ARGB channel on its own, so no channel carries into another. For
	 * example, a = 0xFF000000, b = 0xFFFFFFFF and t = 0.5 keep alpha at 255 and give 127 for each
	 * colour channel. Only a t from 0 to 1 keeps every channel within 0 to 255.
	 */
	public static int blendColor(int a, int b, float t) 
    {
        int a1 = (a >> 24) & 255;
        int r1 = (a >> 16) & 255;
        int g1 = (a >> 8) & 255;
        int b1 = (a >> 0) & 255;

        int a2 = (b >> 24) & 255;
        int r2 = (b >> 16) & 255;
        int g2 = (b >> 8) & 255;
        int b2 = (b >> 0) & 255;

        a1 = lerp(a1, a2, t);
        r1 = lerp(r1, r2, t);
        g1 = lerp(g1, g2, t);
        b1 = lerp(b1, b2, t);

        return (a1 << 24) | (r1 << 16) | (g1 << 8) | (b1 << 0);
    }
    
    /**
     * The cast truncates toward zero: lerp(0, 10, 0.25) gives 2, and lerp(10, 0, 0.25) gives 7
     * from 7.5.
     */
    public static int lerp(int a, int b, float t) 
    {
        return (int) (a + (b - a) * t);
    }
    
    /**
     * Swaps 0 with 2, 1 with 3, 4 with 5 and 6 with 7, which toggles the bit that drawState reads
     * as the x flip. The mapping is its own inverse, and any other value comes back unchanged.
     */
    public static int mirrorCode(int a_code) 
    {
        switch (a_code) 
        {
	        case 0:
	            a_code = 2;
	            break;
	
	        case 1:
	            a_code = 3;
	            break;
	
	        case 2:
	            a_code = 0;
	            break;
	
	        case 3:
	            a_code = 1;
	            break;
	
	        case 4:
	            a_code = 5;
	            break;
	
	        case 5:
	            a_code = 4;
	            break;
	
	        case 6:
	            a_code = 7;
	            break;
	
	        case 7:
	            a_code = 6;
	            break;
        }

        return a_code;
    }
    
    /**
     * The null check on frameSizeCache makes repeat calls do nothing. Both arrays get one slot per
     * element list, and every size starts at -1 so getFrameSize knows it must sum that list.
     */
    private void initCache() 
    {
        if (frameSizeCache != null)
        {
            return;
        }

        int c = getElementCount();

        cache = new int[c][];
        frameSizeCache = new short[c];
        
        for (int i = 0; i < c; i++) 
        {
            frameSizeCache[i] = -1;
        }
    }
    
    /**
     * Reads sections in a fixed order: header, frames, element lists, image names, then optional
     * chunks. Each section is first read into per-entry temporary arrays, because the flattened
     * size is only known once every count byte has been read. The arrays are then copied into one
     * array plus start offsets.
     */
    private void parse(DataInputStream a_stream) throws IOException 
    {
        short v = a_stream.readShort();

        // The top two bits select the opcode layout, the rest hold the frame count.
        format = (byte) ((v >> 14) & 3);

        // For example, a header of 0x8005 gives format 2 and five frames.
        int frameCount = v & 0x3FFF;
        
        frameStart = new short[frameCount];
        frameLength = new byte[frameStart.length];
        
        int[][] f_opcodes = new int[frameStart.length][];
        short[][] f_els_data = null;

        if (format == DATA_FORMAT_DIRECT_EXTRA || format == DATA_FORMAT_REFERENCE_EXTRA) 
        {
            f_els_data = new short[frameStart.length][];
        }

        int offset, i, j, n;

        for (offset = i = 0; i < frameStart.length; i++) 
        {
            // offset is the number of parts in earlier frames, so frame i's parts land at this
            // index in the flattened opcodes.
            frameStart[i] = (short) offset;

            frameLength[i] = a_stream.readByte();

            // The count byte is unsigned, allowing 0 to 255 parts. frameLength keeps the raw
            // signed byte, so every reader masks it with 0xFF.
            n = frameLength[i] & 0xFF;

            f_opcodes[i] = new int[n];

            if (format == DATA_FORMAT_DIRECT_EXTRA || format == DATA_FORMAT_REFERENCE_EXTRA) 
            {
                f_els_data[i] = new short[n];
            }

            for (j = 0; j < n; j++) 
            {
                f_opcodes[i][j] = a_stream.readInt();

                if (format == DATA_FORMAT_DIRECT_EXTRA || format == DATA_FORMAT_REFERENCE_EXTRA) 
                {
                    // In formats 2 and 3 each opcode int is followed directly by its extra short,
                    // so these two reads must stay interleaved.
                    f_els_data[i][j] = a_stream.readShort();
                }
            }

            offset += n;
        }

        opcodes = new int[offset];

        for (i = 0; i < frameStart.length; i++) 
        {
            System.arraycopy(f_opcodes[i], 0, opcodes, frameStart[i], frameLength[i] & 0xFF);
        }

        if (format == DATA_FORMAT_DIRECT_EXTRA || format == DATA_FORMAT_REFERENCE_EXTRA) 
        {
            extras = new short[offset];

            for (i = 0; i < frameStart.length; i++) 
            {
                System.arraycopy(f_els_data[i], 0, extras, frameStart[i], frameLength[i] & 0xFF);
            }
        }

        int elCount = 0;

        // The element list count is one unsigned byte, so a sprite has at most 255 element lists.
        elementStart = new short[a_stream.readByte() & 0xFF];
        elementCount = new byte[elementStart.length];

        int[][] els = new int[elementStart.length][];

        byte[][] elExtras = null;

        if (format == DATA_FORMAT_REFERENCE_EXTRA) 
        {
            elExtras = new byte[elementStart.length][];
        }

        for (i = 0, elCount = 0; i < elementStart.length; i++) 
        {
            elementStart[i] = (short) elCount;

            elementCount[i] = a_stream.readByte();

            n = elementCount[i] & 0xFF;

            els[i] = new int[n];

            if (format == DATA_FORMAT_REFERENCE_EXTRA) 
            {
                elExtras[i] = new byte[n];
            }

            for (j = 0; j < n; j++) 
            {
                // Format 3 stores the extra byte before its int, the reverse of the order used in
                // the frame section.
                if (format == DATA_FORMAT_REFERENCE_EXTRA) 
                {
                    elExtras[i][j] = a_stream.readByte();
                }

                els[i][j] = a_stream.readInt();
            }

            elCount += n;
        }

        elements = new int[elCount];

        for (i = 0; i < elementStart.length; i++) 
        {
            System.arraycopy(els[i], 0, elements, elementStart[i], elementCount[i] & 0xFF);
        }

        if (format == DATA_FORMAT_REFERENCE_EXTRA) 
        {
            elementExtras = new byte[elCount];

            for (i = 0; i < elementStart.length; i++) 
            {
                System.arraycopy(elExtras[i], 0, elementExtras, elementStart[i], elementCount[i] & 0xFF);
            }
        }

        // readByte sign-extends into the short, so the mask recovers name counts from 128 to 255.
        v = a_stream.readByte();

        names = new String[v & 0xFF];

        for (i = 0; i < names.length; i++) 
        {
            names[i] = readString(a_stream);
        }

        int chunks = 0;
        
        // The chunk section is optional.
        try 
        {
            // readByte throws at the end of the stream, so data that ends right after the names
            // simply has no chunks. Only the count byte is guarded; a stream that ends inside a
            // chunk still throws.
            chunks = a_stream.readByte() & 0xFF;
        } 
        catch (IOException e) {}

        for (i = 0; i < chunks; i++) 
        {
            char[] name = new char[4];

            for (j = 0; j < 4; j++) 
            {
                name[j] = (char) (a_stream.readByte() & 0xFF);
            }

            // A chunk is a four-character id built from raw bytes, an unsigned 16-bit length and
            // that many data bytes. The data is always consumed, so an unrecognised id is skipped
            // without losing the stream position.
            String id = new String(name);
            
            byte[] data = new byte[a_stream.readShort() & 0xFFFF];

            a_stream.readFully(data);

            ChunkHandler handler = null;
            
            // Only "PTFM" and "AFTF" get a handler, each built around this sprite; any other id is
            // ignored.
            if ("PTFM".equals(id))
            {
                handler = new PaletteChunk(this);
            } 
            else if ("AFTF".equals(id))
            {
                handler = new AnimationChunk(this);
            }
            
            if (handler != null) 
            {
                try 
                {
                    handler.load(data);
                } 
                catch (Exception e) 
                {
                    // A handler failure is rethrown as IOException carrying only the original's
                    // toString text, which the constructor's throws clause covers.
                    throw new IOException(e.toString());
                }
            }
        }
    }

    /**
     * Multiplies in place. A holds a_matrixAWidth rows of a_matrixAHeight floats, B is a square
     * row-major matrix of that height, and each row of A becomes that row times B. Rows act as row
     * vectors, so translation sits in B's last row and successive calls apply transforms in call
     * order. temp has five slots, capping the height at five. Every call in this class passes four
     * rows of (x, y, 1).
     */
    public static void multiplyMatrix(float[] a_matrixA, int a_matrixAWidth, int a_matrixAHeight, float[] a_matrixB) 
    {
        float[] temp = new float[5];

        for (int i = 0; i < a_matrixAWidth; i++) 
        {
            // Row i starts at i times the row length. Results go to temp first because every
            // output column still needs the row's old values.
            int base = i * a_matrixAHeight;

            for (int k = 0; k < a_matrixAHeight; k++) 
            {
                temp[k] = 0;

                for (int j = 0; j < a_matrixAHeight; j++) 
                {
                    temp[k] += a_matrixA[base + j] * a_matrixB[j * a_matrixAHeight + k];
                }
            }

            for (int k = 0; k < a_matrixAHeight; k++) 
            {
                a_matrixA[base + k] = temp[k];
            }
        }
    }

    /**
     * Multiplies each ARGB channel pair and divides by 255. White, which is -1, therefore leaves
     * the other colour unchanged, and a channel of 128 times 255 stays 128.
     */
    public static int multiplyColor(int a, int b) 
    {
        int a1 = (a >> 24) & 255;
        int r1 = (a >> 16) & 255;
        int g1 = (a >> 8) & 255;
        int b1 = (a >> 0) & 255;

        int a2 = (b >> 24) & 255;
        int r2 = (b >> 16) & 255;
        int g2 = (b >> 8) & 255;
        int b2 = (b >> 0) & 255;

        a1 = multiply(a1, a2);
        r1 = multiply(r1, r2);
        g1 = multiply(g1, g2);
        b1 = multiply(b1, b2);

        return (a1 << 24) | (r1 << 16) | (g1 << 8) | (b1 << 0);
    }

    /**
     * The integer division truncates: 200 and 100 give 78 from 78.4. Inputs from 0 to 255 keep the
     * result within 0 to 255.
     */
    public static int multiply(int a, int b)
    {
        return a * b / 255;
    }

    /**
     * Reads an unsigned 16-bit byte length, then decodes that many bytes as one-, two- and
     * three-byte sequences in the style of DataInputStream.readUTF. The char array is sized to the
     * byte length because no sequence yields more than one char, and j counts the chars actually
     * produced.
     */
    public static final String readString(DataInputStream a_in) throws IOException 
    {
        int length = a_in.readUnsignedShort();

        byte[] bytes = new byte[length];
        char[] chars = new char[length];

        a_in.readFully(bytes, 0, length);

        int i = 0;
        int j = 0;
        int c = 0;

        // The fast path copies leading bytes below 128 directly. It stops at the first byte with
        // the high bit set, and the general loop continues from that index.
        while (i < length) 
        {
            if ((bytes[i] & 0x000000FF) > 127) 
            {
                break;
            }

            chars[j++] = (char) bytes[i++];
        }

        while (i < length) 
        {
            c = bytes[i] & 0x000000FF;

            switch (c >> 4) 
            {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:

                // 0xxx xxxx

                i++;

                chars[j++] = (char) c;

                break;

            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:

                // 110x xxxx 10xx xxxx

                i += 2;

                // i has already moved past the sequence, so i greater than length means the lead
                // byte promised more bytes than remain.
                if (i > length) 
                {
                    throw new UTFDataFormatException("malformed input: partial character at end");
                }

                int char2 = bytes[i - 1];

                // The continuation byte must have the form 10xxxxxx. It is read as a signed byte,
                // but the 0xC0 mask makes the test independent of the sign.
                if ((char2 & 0xC0) != 128) 
                {
                    throw new UTFDataFormatException("malformed input around byte " + i);
                }

                // For example, bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9.
                chars[j++] = (char) (((c & 0x1F) << 6) | ((char2 & 0x3F) << 0));

                break;

            case 14:

                // 1110 xxxx 10xx xxxx 10xx xxxx

                i += 3;

                if (i > length) 
                {
                    throw new UTFDataFormatException("malformed input: partial character at end");
                }

                int char3 = bytes[i - 2];
                int char4 = bytes[i - 1];

                if ((char3 & 0xC0) != 128 || (char4 & 0xC0) != 128) 
                {
                    throw new UTFDataFormatException("malformed input around byte " + (i - 1));
                }

                // For example, bytes 0xE2 0x82 0xAC give (0x2 << 12) | (0x02 << 6) | 0x2C =
                // 0x20AC.
                chars[j++] = (char) (((c & 0x0F) << 12) | ((char3 & 0x3F) << 6) | ((char4 & 0x3F) << 0));

                break;
            }
        }

        return new String(chars, 0, j);
    }
    
    private boolean loaded;
    
    /**
     * One ImageSet per entry of names. drawState indexes it with a part's image field, so that
     * field must stay below names.length.
     */
    private ImageSet[] images;
    
    /**
     * Draws the single entry of element list a_slot that is active at time a_slotLen, with the
     * sprite origin at (a_x, a_y). Time is measured in getElementSize units. offsetLocal sums the
     * durations of earlier entries: with durations 3 and 5, a_slotLen 4 picks the second entry at
     * offsetLocal 3. At most one entry is drawn, and a negative time, or one at or past
     * getFrameSize, draws nothing.
     */
    public void paint(Canvas2 canvas, int a_slot, int a_slotLen, int a_x, int a_y) 
    {
        int start = elementStart[a_slot];
        int end = (elementCount[a_slot] & 0xFF) + start;

        int matchSlot;

        int offsetLocal = 0;
        int opcode = 0;
        int size = 0;

        for (int i = start; i < end; i++) 
        {
            opcode = elements[i];
            size = getElementSize(i);

            if ((a_slotLen >= offsetLocal) && (a_slotLen < (offsetLocal + size))) 
            {
                matchSlot = -1;

                // The top byte is the frame index to draw; in format 3, elementExtras supplies the
                // bits above the first eight.
                int anim = (opcode >> 24) & 0xFF;
                
                if (format == DATA_FORMAT_REFERENCE_EXTRA) 
                {
                    anim |= elementExtras[i] << 8;
                }

                // x and y are 10-bit two's complement fields, so a raw 1023 becomes -1 and 512
                // becomes -512.
                int x = (opcode >> 14) & 0x03FF;

                if (x > 511) 
                {
                    x -= 1024;
                }

                int y = (opcode >> 4) & 0x03FF;

                if (y > 511) 
                {
                    y -= 1024;
                }

                FrameOverride o = (elementOverrides == null) ? null : elementOverrides[i];

                if ((o != null) && o.interpolate) 
                {
                    // Eased progress through this element towards the next one.
                    float scale = o.easing / 100f;
                    // This local scale shadows the static field, which is why the drawing code
                    // below qualifies Sprite.scale.
                    int progressLocal = a_slotLen - offsetLocal;
                    float origin = 2f / (size * (1 + scale));                    
                    // t rises linearly from origin on the first tick to origin times scale on the
                    // last, and offset is their running trapezoid sum, which reaches exactly 1
                    // when progressLocal equals size. With easing 100 and size 4, origin is 0.25
                    // and offset grows by 0.25 per tick. Easing above 100 makes later ticks
                    // larger.
                    float t = origin + (origin * (scale - 1f) / (size - 1)) * (progressLocal - 1);
                    float offset = (origin + t) * progressLocal / 2f;

                    float dx, dy;
                    int dr, dcx, dcy, dmc;
                    int ox = x, oy = y;
                    
                    // Only an entry with a following entry can move toward it. The last entry
                    // keeps its own position, and matchSlot stays -1 so drawTransformed does no
                    // part matching.
                    if (i < (end - 1)) 
                    {
                        opcode = elements[i + 1];

                        matchSlot = (opcode >> 24) & 0xFF;

                        if (format == DATA_FORMAT_REFERENCE_EXTRA) 
                        {
                            matchSlot |= elementExtras[i + 1] << 8;
                        }

                        x = (opcode >> 14) & 0x03FF;
                        y = (opcode >> 4) & 0x03FF;

                        if (x > 511) 
                        {
                            x -= 1024;
                        }

                        if (y > 511) 
                        {
                            y -= 1024;
                        }

                        // Position follows the eased offset whether or not the next entry shows
                        // the same frame. Mirroring subtracts the scaled offset from a_x instead
                        // of adding it.
                        dx = ox + (x - ox) * offset;
                        dy = oy + (y - oy) * offset;
                        
                        if (mirrored)
                        {
                        	dx = a_x - dx * Sprite.scale / 100.0f;
                        }
                        else
                        {
                        	dx = a_x + dx * Sprite.scale / 100.0f;	
                        }
                        
                        dy = a_y + dy * Sprite.scale / 100.0f;

                        // Rotation, scale and colour blend only when the next entry shows the same
                        // frame. A next entry without an override counts as rotation 0, scale 100
                        // and opaque white. elementOverrides is non-null here because o came from
                        // it.
                        if (matchSlot == anim) 
                        {
                            FrameOverride o2 = elementOverrides[i + 1];

                            dr = lerp(o.rotation, (o2 == null) ? 0 : o2.rotation, offset);
                            dcx = lerp(o.scaleX, (o2 == null) ? 100 : o2.scaleX, offset);
                            dcy = lerp(o.scaleY, (o2 == null) ? 100 : o2.scaleY, offset);
                            dmc = blendColor(o.color, (o2 == null) ? (255 << 24) | 0xFFFFFF : o2.color, offset);
                        } 
                        else 
                        {
                            dr = o.rotation;
                            dcx = o.scaleX;
                            dcy = o.scaleY;
                            dmc = o.color;
                        }
                    } 
                    else 
                    {
                        dx = ox;
                        dy = oy;
                        
                        if (mirrored)
                        {
                        	dx = a_x - dx * Sprite.scale / 100.0f;
                        }
                        else
                        {
                        	dx = a_x + dx * Sprite.scale / 100.0f;
                        }
                        
                        dy = a_y + dy *  Sprite.scale / 100.0f;
                        
                        dr = o.rotation;
                        dcx = o.scaleX;
                        dcy = o.scaleY;
                        dmc = o.color;
                    }

                    drawTransformed(canvas, anim, dx, dy, matchSlot, offset, dr, dcx, dcy, dmc);

                    return;
                } 
                else if (o != null) 
                {
                    int ax, ay;

                    ax = (mirrored ? -x : x);                   
                    ay = y;
                    
                    ax = (int) (a_x + ax * Sprite.scale / 100.0f);
                    ay = (int) (a_y + ay * Sprite.scale / 100.0f);
                    
                    drawElement(canvas, anim, ax, ay, o.rotation, o.scaleX, o.scaleY, o.color);

                    return;
                }

                int ax, ay;
                
                ax = (mirrored ? -x : x);                   
                ay = y;

                // Entries without an override use plain integer offsets at scale 100. They pass
                // identity values (rotation 0, scale 100, colour -1 for opaque white) so drawState
                // can take its untransformed path.
                if (Sprite.scale == 100)
                {
	                ax = a_x + ax;
	                ay = a_y + ay;
                }
                else
                {  	
	                ax = (int) (a_x + ax * Sprite.scale / 100.0f);
	                ay = (int) (a_y + ay * Sprite.scale / 100.0f);
                }

                drawElement(canvas, anim, ax, ay, 0, 100, 100, -1);

                // The active entry has been drawn, and later entries start after it, so the walk
                // stops.
                break;
            }

            offsetLocal += size;
        }
    }

    /**
     * Draws every part of frame index at (x, y), decoding each part into one reused DrawState.
     * readElement rewrites the decoded fields and the transformed flag for each part. dr, dcx, dcy
     * and dmc apply to every part as a global rotation, scale and modulate colour.
     */
    public void drawElement(Canvas2 canvas, int index, int x, int y, int dr, int dcx, int dcy, int dmc) 
    {
        int start = frameStart[index];
        int end = start + (frameLength[index] & 0xFF);

        DrawState state = new DrawState();
        
        for (int i = start; i < end; i++) 
        {
            readElement(i, true, state);
            drawState(canvas, index, state, x, y, dr, dcx, dcy, dmc);
        }
    }

    /**
     * Draws frame prevSlot at (ox, oy), blended toward frame nextSlot by partialMatch from 0 to 1.
     * A part matches when nextSlot has a part with the same image, region and transform code.
     * Matched parts move, rotate and scale toward that part; unmatched parts keep their geometry
     * while their alpha fades. Parts present only in nextSlot are not drawn.
     */
    protected void drawTransformed(Canvas2 canvas, int prevSlot, float ox, float oy, int nextSlot, float partialMatch, int dr,
            int dcx, int dcy, int dmc) 
    {
        int start = frameStart[prevSlot];
        int end = start + (frameLength[prevSlot] & 0xFF);

        DrawState ds1 = new DrawState();
        DrawState ds2 = new DrawState();

        boolean matched = false;

        for (int i = start; i < end; i++) 
        {
            readElement(i, true, ds1);

            // With nextSlot -1, matched is never assigned and stays false for every part.
            if (nextSlot != -1) 
            {
                matched = findMatch(nextSlot, ds1.image, ds1.region, ds1.transform, ds2);
            }

            // Parts without frame data get identity values, so the lerps below have defined inputs
            // and drawState takes its matrix path.
            if (!ds1.transformed) 
            {
                ds1.transformed = true;
                ds1.pivotX = 0;
                ds1.pivotY = 0;
                ds1.rotation = 0;
                ds1.scaleX = 100;
                ds1.scaleY = 100;
                ds1.color = (255 << 24) | 0xFFFFFF;
            }

            if (matched && !ds2.transformed) 
            {
                ds2.transformed = true;
                ds2.pivotX = 0;
                ds2.pivotY = 0;
                ds2.rotation = 0;
                ds2.scaleX = 100;
                ds2.scaleY = 100;
                ds2.color = (255 << 24) | 0xFFFFFF;
            }

            int mc1;
            int mc2;

            if (matched) 
            {
                // The pivot is not interpolated; the current part's pivot is kept.
                ds1.x = lerp(ds1.x, ds2.x, partialMatch);
                ds1.y = lerp(ds1.y, ds2.y, partialMatch);

                ds1.rotation = lerp(ds1.rotation, ds2.rotation, partialMatch);
                ds1.scaleX = lerp(ds1.scaleX, ds2.scaleX, partialMatch);
                ds1.scaleY = lerp(ds1.scaleY, ds2.scaleY, partialMatch);

                mc1 = ds1.color;
                mc2 = ds2.color;
            } 
            else 
            {
                mc1 = ds1.color;
                // Unmatched parts blend toward their own colour with zero alpha, so at
                // partialMatch 0.5 an opaque part draws with alpha 127.
                mc2 = ds1.color & 0x00FFFFFF;
            }

            ds1.color = blendColor(mc1, mc2, partialMatch);

            drawState(canvas, prevSlot, ds1, ox, oy, dr, dcx, dcy, dmc);
        }
    }

    /**
     * Draws one decoded part relative to (a_x, a_y). A part with frame data, or any non-identity
     * global rotation, scale or colour, takes the matrix path, which casts canvas to
     * SpriteRenderer; any other canvas throws ClassCastException there. All other parts go to
     * ImageSet.draw or drawScaled. -1 is the same int as (255 << 24) | 0xFFFFFF.
     */
    protected void drawState(Canvas2 canvas, int a_slot, DrawState a_state, float a_x, float a_y, int a_globalRotation,
            int a_globalScaleX, int a_globalScaleY, int a_globalModulateColor) 
    {
        ImageSet imageSet = images[a_state.image];

        if (!a_state.transformed && ((a_globalRotation != 0) || (a_globalScaleX != 100) || (a_globalScaleY != 100) || (a_globalModulateColor != ((255 << 24) | 0xFFFFFF)))) 
        {
            a_state.transformed = true;
            a_state.rotation = 0;
            a_state.scaleX = 100;
            a_state.scaleY = 100;
            a_state.color = (255 << 24) | 0xFFFFFF;
            a_state.pivotX = 0;
            a_state.pivotY = 0;
        }

        if (a_state.transformed) 
        {
            SpriteRenderer r = (SpriteRenderer) canvas;

            float w = imageSet.getWidth(a_state.region);
            float h = imageSet.getHeight(a_state.region);
            
            // Holds the corners (0, h), (w, h), (0, 0) and (w, 0) as homogeneous rows. Their
            // transformed positions are read back in this same order at the end.
            float[] src = new float[] 
            {
	           0, h,  1,
	           w, h,  1,
	           0, 0,  1,
	           w, 0,  1
            };
            
            int x = a_state.pivotX;
            int y = a_state.pivotY;

            // Subtracting the pivot first makes the following scale and rotation act about the
            // pivot.
            if ((x != 0) || (y != 0)) 
            {
                float[] trans = new float[] 
                {
                   1, 0, 0,
                   0, 1, 0,
                 -x,-y, 1
                };
                
                multiplyMatrix(src, 4, 3, trans);
            }

            // Bit 2 of the transform code negates every x, and bit 1 negates every y. The
            // translation below adds w or h back so the flipped corners stay positive.
            if ((a_state.transform & 2) != 0)
            {
                src[0] = -src[0];
                src[3] = -src[3];
                src[6] = -src[6];
                src[9] = -src[9];
            }

            if ((a_state.transform & 1) != 0) 
            {
                src[1] = -src[1];

                src[4] = -src[4];

                src[7] = -src[7];

                src[10] = -src[10];
            }

            // Both values are percentages, so they combine over 10000: scaleX 150 at global 100
            // gives 1.5, and scaleX 100 at global 50 gives 0.5.
            if ((a_state.scaleX != 100) || (a_state.scaleY != 100) || (Sprite.scale != 100)) 
            {
                float[] scale = new float[] 
                {
                a_state.scaleX * Sprite.scale / 10000f, 0, 0,
                0, a_state.scaleY * Sprite.scale / 10000f, 0,
                0, 0, 1
                };
                
                multiplyMatrix(src, 4, 3, scale);
            }

            if (a_state.rotation != 0) 
            {
                // Normalises any int angle into 0 to 359, so -90 becomes 270. The FixedMath
                // results are divided by 10000 to get floats.
                int angle = ((a_state.rotation % 360) + 360) % 360;

                float sin = (FixedMath.sin(angle)) / 10000.0f;
                float cos = (FixedMath.cos(angle)) / 10000.0f;
                
                float[] rot = new float[] 
                {
                   cos, -sin, 0,
                   sin,  cos, 0,
                   0,    0,   1
                };

                multiplyMatrix(src, 4, 3, rot);
            }

            float tx = a_state.x;
            float ty = a_state.y;

            if ((a_state.transform & 2) != 0)
            {
                tx += w;
            }

            if ((a_state.transform & 1) != 0)
            {
                ty += h;
            }
            
            // The part's offset is scaled by Sprite.scale and applied after the local scale and
            // rotation, so those turn the image but not its placement.
            float[] translate = new float[] 
            {
              1, 0, 0,
              0, 1, 0,
              tx * Sprite.scale / 100.0f, ty * Sprite.scale / 100.0f, 1
            };
            
            multiplyMatrix(src, 4, 3, translate);

            // Global scale and rotation come after the part's translation, so they act about the
            // anchor and move parts as well as turning them.
            if ((a_globalScaleX != 100) || (a_globalScaleY != 100)) 
            {
                float[] scale = new float[] 
                {
                  a_globalScaleX / 100.0f, 0, 0,
                  0, a_globalScaleY / 100.0f, 0,
                  0, 0, 1
                };
                
                multiplyMatrix(src, 4, 3, scale);
            }
            
            if (a_globalRotation != 0) 
            {
                int angle = ((a_globalRotation % 360) + 360) % 360;

                float sin = (FixedMath.sin(angle)) / 10000.0f;
                float cos = (FixedMath.cos(angle)) / 10000.0f;
                
                float[] rot = new float[] 
                {
                  cos, -sin, 0,
                  sin,  cos, 0,
                  0,    0,   1
                };

                multiplyMatrix(src, 4, 3, rot);
            }
            
            int color = a_state.color;

            if (a_globalModulateColor != -1) 
            {
                color = multiplyColor(color, a_globalModulateColor);
            }
            
            // Mirroring negates x after every other transform and before a_x is added.
            if (mirrored)
            {
            	src[0] = -src[0];
                src[3] = -src[3];
                src[6] = -src[6];
                src[9] = -src[9];
            }

            src[0] += a_x;
            src[3] += a_x;
            src[6] += a_x;
            src[9] += a_x;

            src[1] += a_y;
            src[4] += a_y;
            src[7] += a_y;
            src[10] += a_y;
            
            // y is negated after the anchor is added, and every corner is then truncated to an int
            // for SpriteRenderer.drawTransformed.
            src[1] = -src[1];
            src[4] = -src[4];
            src[7] = -src[7];
            src[10] = -src[10];

            x = (int) (src[0]);
            y = (int) (src[1]);

            w = (int) (src[3]);
            h = (int) (src[4]);

            tx = (int) (src[6]);
            ty = (int) (src[7]);

            int rx = 0, ry = 0;

            rx = (int) (src[9]);
            ry = (int) (src[10]);

            r.drawTransformed(imageSet.getImage(), a_state.region, x, y, (int) w, (int) h, (int) tx, (int) ty, rx, ry, color);
        } 
        else 
        {
        	// Mirroring negates the offset and swaps the transform code in a_state itself; every
        	// caller decodes a part again before drawing it.
        	if (mirrored)
        	{
        		a_state.x = -a_state.x;
        		a_state.transform = mirrorCode(a_state.transform);
        	}
        	
        	if (Sprite.scale == 100)
        	{
        		imageSet.draw(canvas, a_state.region, (int) (a_x + a_state.x), (int) (a_y + a_state.y), a_state.transform, mirrored);
        	}
        	else
        	{
                int w = imageSet.getWidth(a_state.region);
                int h = imageSet.getHeight(a_state.region);

                // Codes 4 and above swap width and height before scaling.
                if (a_state.transform >= 4) 
                {
                    int t = w;
                    
                    w = h;
                    h = t;
                }
        		
                // Integer percent scaling truncates, so a width of 33 at scale 50 becomes 16.
                w = w * Sprite.scale / 100;
                h = h * Sprite.scale / 100;

                imageSet.drawScaled(canvas, a_state.region, (int) (a_x + (a_state.x * Sprite.scale / 100)), (int) (a_y + (a_state.y * Sprite.scale / 100)), w, h, a_state.transform, (mirrored ? 24 : 20));        		
        	}
        }
    }

    /**
     * Finds the first part of frame a_slot whose image, region and transform code equal the
     * arguments. Only those three fields are decoded, using readElement's bit layout, and a hit is
     * then fully decoded into a_state, frame data included. After a false result, a_state may hold
     * the three fields of the last part scanned.
     */
    protected boolean findMatch(int a_slot, int a_image, int a_region, int a_transform, DrawState a_state) 
    {
        int start = frameStart[a_slot];
        int end = start + (frameLength[a_slot] & 0xFF);
        int opcode;

        for (int i = start; i < end; i++) 
        {
            opcode = opcodes[i];

            switch (format) 
            {
	        case 0:
	            a_state.image = (opcode >> 29) & 0x7;
	            a_state.region = (opcode >> 21) & 0xFF;
	            a_state.transform = (opcode >> 18) & 0x7;
	            break;
	
	        case 1:
	            a_state.image = (opcode >> 27) & 0x1F;
	            a_state.region = (opcode >> 19) & 0xFF;
	            a_state.transform = (opcode >> 16) & 0x7;
	            break;
	
	        case 2:
	            a_state.image = (opcode >> 27) & 0x1F;
	            a_state.region = (opcode >> 19) & 0xFF;
	            a_state.transform = (opcode >> 16) & 0x7;
	            break;
	
	        case 3:
	            a_state.image = (opcode >> 27) & 0x1F;
	            a_state.region = (opcode >> 15) & 0xFFF;
	            a_state.transform = (opcode >> 12) & 0x7;
	            break;
            }

            if ((a_state.image == a_image) && (a_state.region == a_region) && (a_state.transform == a_transform)) 
            {
                readElement(i, true, a_state);
                return true;
            }
        }

        return false;
    }

    /**
     * Valid a_slot values for paint and getFrameSize run from 0 to one less than this.
     */
    public int getElementCount() 
    {
        return elementStart.length;
    }

    /**
     * Sums getElementSize over element list a_slot and stores the total on first use. Durations 3
     * and 5 plus an override of 12 give 20, and later calls return the stored total even if
     * durations change. The total is held in a short.
     */
    public int getFrameSize(int a_slot) 
    {
        short size = frameSizeCache[a_slot];

        if (size == -1) 
        {
            int start = elementStart[a_slot];
            int end = (elementCount[a_slot]) & 0xFF;
            
            size = 0;
            
            for (int i = start; i < (start + end); i++) 
            {
                size += getElementSize(i);
            }

            frameSizeCache[a_slot] = size;
        }

        return size;
    }

    /**
     * Returns the override's duration when one exists, otherwise the entry's low four bits, from 0
     * to 15. A zero duration gives an empty time range, so paint never selects that entry.
     */
    public int getElementSize(int slot) 
    {
        FrameOverride o = (elementOverrides == null) ? null : elementOverrides[slot];

        if (o != null) 
        {
            return o.duration;
        }

        return elements[slot] & 0x0F;
    }

    /**
     * Decodes part a_slot into a_state according to format, then applies frame data when asked.
     * Offsets are two's complement fields: 9 bits in format 0, 8 in format 1, 16 in format 2 and
     * 14 in format 3, the last two also drawing on extras.
     */
    protected void readElement(int a_slot, boolean a_readFrameData, DrawState a_state) 
    {
        int opcode = opcodes[a_slot];

        int tx, ty;

        switch (format) 
        {
        case 0:
            a_state.image = (opcode >> 29) & 0x7;
            a_state.region = (opcode >> 21) & 0xFF;
            a_state.transform = (opcode >> 18) & 0x7;

            // Format 0 packs image in 3 bits, region in 8, transform in 3, and x and y in 9 bits
            // each, so 0x1FF decodes as -1.
            tx = (opcode >> 9) & 0x1FF;

            if (tx > 255) 
            {
                tx -= 512;
            }

            a_state.x = tx;

            ty = opcode & 0x1FF;

            if (ty > 255) 
            {
                ty -= 512;
            }

            a_state.y = ty;

            break;

        case 1:
            a_state.image = (opcode >> 27) & 0x1F;
            a_state.region = (opcode >> 19) & 0xFF;
            a_state.transform = (opcode >> 16) & 0x7;

            // Format 1 widens image to 5 bits and narrows x and y to 8 bits each, so 0xFF decodes
            // as -1.
            tx = (opcode >> 8) & 0xFF;

            if (tx > 127) 
            {
                tx -= 256;
            }

            a_state.x = tx;

            ty = opcode & 0xFF;

            if (ty > 127) 
            {
                ty -= 256;
            }

            a_state.y = ty;

            break;

        case 2:
            // Format 2 keeps x in the opcode's low 16 bits and takes y from the whole extra short.
            short extra = (short) (extras[a_slot] & 0xFFFF);

            a_state.image = (opcode >> 27) & 0x1F;
            a_state.region = (opcode >> 19) & 0xFF;
            a_state.transform = (opcode >> 16) & 0x7;

            tx = opcode & 0xFFFF;

            if (tx > 32767) 
            {
                tx -= 65536;
            }

            a_state.x = tx;

            ty = extra & 0xFFFF;

            if (ty > 32767) 
            {
                ty -= 65536;
            }

            a_state.y = ty;

            break;

        case 3:
            extra = (short) (extras[a_slot] & 0xFFFF);

            a_state.image = (opcode >> 27) & 0x1F;
            a_state.region = (opcode >> 15) & 0xFFF;
            a_state.transform = (opcode >> 12) & 0x7;

            // The opcode's low 12 bits form the high part of x and the extra's top two bits the
            // low part. Opcode bits 0x001 with extra bits 10 give 6, leaving the extra's low 14
            // bits for y.
            tx = ((opcode & 0xFFF) << 2) | ((extra & 0xFFFF) >> 14);

            if (tx > 8191) 
            {
                tx -= 16384;
            }

            a_state.x = tx;

            ty = extra & 0x3FFF;

            if (ty > 8191) 
            {
                ty -= 16384;
            }

            a_state.y = ty;

            break;
        }

        // Frame data applies only to transform codes below 4 and only when a_readFrameData is set.
        // A part with data returns early with transformed set; any other part has transformed
        // cleared, and its pivot, rotation, scale and colour fields keep their old values.
        if (a_readFrameData && (a_state.transform < 4) && (frameOverrides != null)) 
        {
            FrameData fd = frameOverrides[a_slot];

            if (fd != null) 
            {
                a_state.transformed = true;
                a_state.pivotX = fd.pivotX;
                a_state.pivotY = fd.pivotY;
                a_state.rotation = fd.rotation;
                a_state.scaleX = fd.scaleX;
                a_state.scaleY = fd.scaleY;
                a_state.color = fd.color;

                return;
            }
        }

        a_state.transformed = false;
    }
}
