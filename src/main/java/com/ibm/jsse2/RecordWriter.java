package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * The engine's queue of outbound records, sent by wrap before any new application data.
 */
final class RecordWriter {

    private final ArrayDeque<ByteBuffer> queue = new ArrayDeque<ByteBuffer>();

    synchronized void enqueue(ByteBuffer record) {
        queue.add(record);
    }

    synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    /** Moves whole queued records into dst while they fit; returns the bytes moved. */
    synchronized int drain(ByteBuffer dst) {
        int moved = 0;
        while (!queue.isEmpty() && queue.peek().remaining() <= dst.remaining()) {
            ByteBuffer record = queue.poll();
            moved += record.remaining();
            dst.put(record);
        }
        return moved;
    }
}
