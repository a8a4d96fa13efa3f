/*
 * Wraps a direct, native-order byte buffer of capacity*4 bytes, with int and float views that
 * share its memory. putInts writes through the int view and advances the float view by the same
 * count, so both positions stay equal. rewind sets both to 0. bucket names the BufferPool bucket
 * it belongs to, or -1.
 */
package graphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class PooledBuffer {
    protected int bucket;
    protected int capacity;
    protected boolean available;

    protected IntBuffer intBuffer;
    protected FloatBuffer floatBuffer;
    protected ByteBuffer byteBuffer;

    public PooledBuffer(int capacity, int bucket) {
        byteBuffer = ByteBuffer.allocateDirect(capacity * 4).order(ByteOrder.nativeOrder());
        intBuffer = byteBuffer.asIntBuffer();
        floatBuffer = byteBuffer.asFloatBuffer();

        this.capacity = capacity;
        this.bucket = bucket;

        available = true;
    }

    public FloatBuffer getFloatBuffer() {
        return floatBuffer;
    }

    public boolean isAvailable() {
        return available;
    }

    public void putInts(int[] array, int offset, int count) {
        intBuffer.put(array, offset, count);
        // Each view keeps its own position, so the float view has to be moved by hand to match the
        // int writes.
        floatBuffer.position(floatBuffer.position() + count);
    }

    public void rewind() {
        intBuffer.position(0);
        floatBuffer.position(0);
    }
}
