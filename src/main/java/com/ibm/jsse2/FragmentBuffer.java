package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * The application data of one wrap call: the source buffers, and the destination buffer that
 * the records are written into.
 */
final class FragmentBuffer {

    /** The destination. */
    final ByteBuffer buffer;
    private final ByteBuffer[] sources;
    private final int offset;
    private final int length;
    private int remaining;

    FragmentBuffer(ByteBuffer[] sources, int offset, int length, ByteBuffer buffer) {
        this.sources = sources;
        this.offset = offset;
        this.length = length;
        this.buffer = buffer;
        refresh();
    }

    /** The application bytes left in the sources, as of the last refresh. */
    int remaining() {
        return remaining;
    }

    void refresh() {
        remaining = 0;
        for (int i = offset; i < offset + length; i++) {
            remaining += sources[i].remaining();
        }
    }

    /** Copies n application bytes from the sources into the destination. */
    void gather(int n) {
        for (int i = offset; i < offset + length && n > 0; i++) {
            ByteBuffer src = sources[i];
            int take = Math.min(n, src.remaining());
            ByteBuffer slice = src.duplicate();
            slice.limit(slice.position() + take);
            buffer.put(slice);
            src.position(src.position() + take);
            n -= take;
        }
    }
}
