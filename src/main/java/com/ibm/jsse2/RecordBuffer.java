/*
 * Adapts a ByteBuffer to InputStream for stream-based parsing: each read advances the buffer's
 * position, so bytes once read are gone from it, and available() reports what is left.
 */
package com.ibm.jsse2;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An InputStream over a ByteBuffer; what it reads is consumed from the buffer.
 */
final class RecordBuffer extends InputStream {

    private final ByteBuffer buffer;

    RecordBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int read() {
        return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        // A zero-length request returns 0 even when the buffer is empty.
        if (len == 0) {
            return 0;
        }
        if (!buffer.hasRemaining()) {
            return -1;
        }
        int n = Math.min(len, buffer.remaining());
        buffer.get(b, off, n);
        return n;
    }

    @Override
    public int available() {
        return buffer.remaining();
    }
}
