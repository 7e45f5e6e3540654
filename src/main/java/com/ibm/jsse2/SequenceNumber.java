package com.ibm.jsse2;

/**
 * The 8-byte sequence number of the records sent or read in one direction.
 */
final class SequenceNumber {

    private long value;

    byte[] getBytes() {
        byte[] bytes = new byte[8];
        for (int i = 7, shift = 0; i >= 0; i--, shift += 8) {
            bytes[i] = (byte) (value >>> shift);
        }
        return bytes;
    }

    void advance() {
        value++;
    }
}
