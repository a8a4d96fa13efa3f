/*
 * Static pools of reusable buffers, grouped into eleven size buckets that double from 12 to 12288
 * slots. An acquire rounds the request up to the smallest bucket that fits. It then pops a pooled
 * buffer from that bucket's list, or creates one with the bucket's full size. Requests above 12288
 * get an exact-size buffer tagged bucket -1. A release rewinds the buffer and pushes it back onto
 * its bucket list, but buffers tagged -1 are dropped.
 */
package graphics;

import java.util.ArrayList;
import java.util.List;

public class BufferPool {
    /**
     * Ascending order is required: findBucket returns the first size that is at least the request.
     */
    protected static int[] bucketSizes = new int[] { 12, 24, 48, 96, 192, 384, 768, 1536, 3072, 6144, 12288 };
    protected static List<PooledBuffer>[] intBuckets = new List[bucketSizes.length];
    protected static List<IndexBuffer>[] vertexBuckets = new List[bucketSizes.length];

    static {
        for (int i = 0; i < bucketSizes.length; i++) {
            intBuckets[i] = new ArrayList<PooledBuffer>();
            vertexBuckets[i] = new ArrayList<IndexBuffer>();
        }
    }

    public static PooledBuffer acquireIntBuffer(int numInts) {
        int bucket = findBucket(numInts);
        if (bucket == -1) {
            // Buffers that are too large for any bucket are not pooled; their bucket of -1 makes
            // the release methods drop them.
            return new PooledBuffer(numInts, -1 /* bucket */);

        } else {
            List<PooledBuffer> buffers = intBuckets[bucket];
            // Pops from the end, so the most recently released buffer is reused first, and removal
            // does not shift the list.
            if ( buffers.size() > 0 )
                return buffers.remove(buffers.size() - 1);
            else
                return new PooledBuffer(bucketSizes[bucket], bucket);
        }
    }

    public static IndexBuffer acquireVertexBuffer(int numSlots) {
        int bucket = findBucket(numSlots);
        if (bucket == -1) {
            return new IndexBuffer(numSlots, -1 /* bucket */);

        } else {
            List<IndexBuffer> buffers = vertexBuckets[bucket];
            if ( buffers.size() > 0 ) {
                return buffers.remove(buffers.size() - 1);

            } else {
                return new IndexBuffer(bucketSizes[bucket], bucket);
            }
        }
    }

    /**
     * Compares against group bounds to choose at most three buckets to scan, then returns the
     * first one whose size is at least slots. For example, 100 slots is at most 384 but above 48,
     * so indexes 3 to 5 are scanned and 4 (192) is returned. Counts above 12288 find no fit and
     * give -1; zero or negative counts give bucket 0.
     */
    protected static int findBucket(int slots) {
        int start, end;
        if (slots <= 384) {
            if (slots <= 48) {
                start = 0;
                end = 3;
            } else {
                start = 3;
                end = 6;
            }
        } else if (slots <= 3072) {
            start = 6;
            end = 9;
        } else {
            start = 9;
            end = 11;
        }

        for (int i = start; i < end; i++) {
            if (bucketSizes[i] >= slots)
                return i;
        }

        return -1;
    }

    public static void releaseIntBuffer(PooledBuffer buffer) {
        // A buffer that reports itself unavailable is never put back into a bucket.
        if (!buffer.isAvailable())
            return;

        int bucket = buffer.bucket;
        if (bucket != -1) {
            // Rewinding resets positions, so the next acquirer starts writing at slot 0.
            buffer.rewind();
            intBuckets[bucket].add(buffer);
        }
    }

    public static void releaseVertexBuffer(IndexBuffer buffer) {
        if ( !buffer.isValid() )
            return;

        int bucket = buffer.bucket;
        if (bucket != -1) {
            buffer.rewind();
            vertexBuckets[bucket].add(buffer);
        }
    }
}
