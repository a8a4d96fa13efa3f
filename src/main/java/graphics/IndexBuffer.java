/*
 * Holds shorts in direct, native-order memory: put appends them at the buffer's position, and
 * rewind returns that position to zero so reads start at the first short.
 */
package graphics;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class IndexBuffer {
    protected int bucket;
    protected int capacity;

    protected ByteBuffer bytes;
    protected ShortBuffer shorts;

    protected boolean valid;

    public IndexBuffer(int capacity, int bucket) {
        // The number of shorts in this buffer
        this.capacity = capacity;

        this.bucket = bucket;

        // Initialize buffer for vertex positions
        bytes = ByteBuffer.allocateDirect(capacity * 2).order(ByteOrder.nativeOrder());
        // This view shares the capacity * 2 bytes above, so it holds exactly capacity shorts.
        shorts = bytes.asShortBuffer();

        valid = true;
    }

    public ShortBuffer getShorts() {
        return shorts;
    }

    public boolean isValid() {
        return valid;
    }

    public void put(short[] arr, int offset, int count) {
        // Advances the position by count and throws BufferOverflowException past capacity.
        shorts.put(arr, offset, count);
    }

    public void rewind() {
        ((Buffer) shorts).position(0);
    }
}
