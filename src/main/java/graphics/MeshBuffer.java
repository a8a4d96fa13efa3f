package graphics;

/**
 * count counts triangles, each taking six values (three vertices, two components) in both arrays.
 * MeshBuffer(100) holds 600 values, which is 100 triangles.
 */
public class MeshBuffer {
    public int[] intData;
    public short[] shortData;
    public int count;

    public MeshBuffer(int triangles) {
        int size = triangles * 6;
        intData = new int[size];
        shortData = new short[size];
        count = 0;
    }

    public int intSize() {
        return count * 6;
    }

    public PooledBuffer toIntBuffer() {
        return SpriteBatch.createIntBuffer(intData, 0, count * 6);
    }

    public IndexBuffer toShortBuffer() {
        return SpriteBatch.createShortBuffer(shortData, 0, count * 6);
    }

    public void reset() {
        count = 0;
    }

    /** Expands internal arrays if unable to fit n more triangles, then reserves them. */
    public final void reserve(int n) {
        // Doubles, or grows to the size needed where doubling is not enough. Both arrays keep
        // equal length.
        if((count + n) * 6 > intData.length) {
            int size = Math.max(intData.length * 2, (count + n) * 6);
            int[] nptr = new int[size];
            System.arraycopy(intData, 0, nptr, 0, intData.length);
            intData = nptr;

            short[] narr = new short[size];
            System.arraycopy(shortData, 0, narr, 0, shortData.length);
            shortData = narr;
        }
        count += n;
    }
}
