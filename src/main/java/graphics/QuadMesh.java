package graphics;

/**
 * Source rectangles cut from one texture. Each is stored as four shorts (x, y, w, h) plus twelve
 * ints holding six (u, v) pairs as float bits.
 */
public class QuadMesh {
    // float tex coords, stored as raw int bits
    // source rectangles: x, y, width, height
    protected int[] texCoords;
    protected short[] rects;

    // Number of quads in this mesh
    protected int quadCount = 0;

    // The texture the quads are cut from
    protected Texture texture;

    public QuadMesh(Texture texture, int capacity) {
        // The texture this mesh is associated with
        this.texture = texture;

        this.texCoords = new int[capacity * 12];
        this.rects = new short[capacity * 4];
    }

    public int addQuad(int srcX, int srcY, int w, int h) {
        // Grows by half, rounded down to whole quads, and by at least one. For example, capacity 10
        // (120 ints) becomes 15 (180), and capacity 0 or 1 grows by one.
        if(quadCount >= texCoords.length / 12) {
            // Out of quads; resize the buffer
            int grow = Math.max(1, texCoords.length / 24);
            int[] narr = new int[texCoords.length + grow * 12];
            System.arraycopy(texCoords, 0, narr, 0, texCoords.length);
            texCoords = narr;

            short[] snarr = new short[rects.length + grow * 4];
            System.arraycopy(rects, 0, snarr, 0, rects.length);
            rects = snarr;
        }

        // Values are truncated to short.
        rects[quadCount * 4] = (short) srcX;
        rects[(quadCount * 4) + 1] = (short) srcY;
        rects[(quadCount * 4) + 2] = (short) w;
        rects[(quadCount * 4) + 3] = (short) h;

        // Calculate texture coordinates
        float tx = (float) srcX / this.texture.width;
        // For example, in a 256-pixel-square texture, srcX 64, srcY 0, w 32, h 16 give left 0.25,
        // right 0.375, top 0.0625, bottom 0.
        float ty = (float) (srcY + h) / this.texture.height;

        // Raw bits keep the floats exact in int storage, and the buffer is read back as floats for
        // glTexCoordPointer.
        int left = Float.floatToRawIntBits(tx);
        int right = Float.floatToRawIntBits(tx + ((float) w / this.texture.width));
        int top = Float.floatToRawIntBits(ty);
        int bottom = Float.floatToRawIntBits(ty - ((float) h / this.texture.height));

        // Texture coordinates
        int base = quadCount * 12;
        // Two triangles sharing the right-top to left-bottom edge. SpriteBatch pairs vertex k here
        // with its k-th position.
        texCoords[base++] = left;
        texCoords[base++] = top;
        texCoords[base++] = right;
        texCoords[base++] = top;
        texCoords[base++] = left;
        texCoords[base++] = bottom;

        texCoords[base++] = right;
        texCoords[base++] = top;
        texCoords[base++] = left;
        texCoords[base++] = bottom;
        texCoords[base++] = right;
        texCoords[base++] = bottom;

        // Increment quad count
        return quadCount++;
    }

    public int getSrcHeight(int i) {
        return rects[i * 4 + 3];
    }

    public int getSrcWidth(int i) {
        return rects[i * 4 + 2];
    }

    public void copyOriented(int i, int orientation, int[] dest, int destIndex) {
        int start = i * 12;

        int left, top;
        int right, bottom;

        // Orientations 4 to 7 reuse the coordinates of 1, 0, 3 and 2 respectively. Any other value
        // writes nothing and leaves dest as it was.
        switch(orientation) {
            case 0: // Base orientation
            case 5:
                System.arraycopy(texCoords, start, dest, destIndex, 6 * 2);
                return;
            case 1: // Vertical flip (top and bottom swapped)
            case 4:
                left = texCoords[start];
                // top is read from slot 5 (bottom) and bottom from slot 1 (top), which swaps them.
                top = texCoords[start + 5];
                right = texCoords[start + 2];
                bottom = texCoords[start + 1];
                break;
            case 2: // Horizontal flip (left and right swapped)
            case 7:
                left = texCoords[start + 2];
                top = texCoords[start + 1];
                right = texCoords[start];
                bottom = texCoords[start + 5];
                break;
            case 3: // Flip horizontal + vertical
            case 6:
                left = texCoords[start + 2];
                top = texCoords[start + 5];
                right = texCoords[start];
                bottom = texCoords[start + 1];
                break;
            default:
                return;
        }

        dest[destIndex++] = left;
        dest[destIndex++] = top;
        dest[destIndex++] = right;
        dest[destIndex++] = top;
        dest[destIndex++] = left;
        dest[destIndex++] = bottom;

        dest[destIndex++] = right;
        dest[destIndex++] = top;
        dest[destIndex++] = left;
        dest[destIndex++] = bottom;
        dest[destIndex++] = right;
        dest[destIndex++] = bottom;
    }
}
