/*
 * Tests OpaqueBytes in two forms. The random form must hold 32 bytes that begin with the current
 * time in seconds, and it must differ between instances. The array form compares by both content
 * and length.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

class OpaqueBytesTest {

    @Test
    void randomBytesStartWithTheTime() {
        // Seconds are read before and after construction, so the embedded time is checked against
        // a window rather than an exact value.
        long before = System.currentTimeMillis() / 1000;
        OpaqueBytes random = new OpaqueBytes(true, new SecureRandom());
        long after = System.currentTimeMillis() / 1000;
        assertEquals(32, random.size());
        byte[] b = random.getBytes();
        // Rebuilds the first four bytes as a big-endian unsigned count of seconds. Masking byte 0
        // with 0xFFL moves the shift into long arithmetic, so a first byte of 0x80 or more cannot
        // sign-extend into a negative time.
        long time = ((b[0] & 0xFFL) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
        assertTrue(time >= before && time <= after);
        assertNotEquals(random, new OpaqueBytes(true, new SecureRandom()));
    }

    @Test
    void equalityFollowsTheBytes() {
        OpaqueBytes a = new OpaqueBytes(new byte[] { 1, -2, 3 });
        OpaqueBytes b = new OpaqueBytes(new byte[] { 1, -2, 3 });
        assertEquals(a, b);
        assertEquals(2, a.hashCode());
        assertNotEquals(a, new OpaqueBytes(new byte[] { 1, -2, 4 }));
        assertNotEquals(a, new OpaqueBytes(new byte[] { 1, -2 }));
        // A non-random instance built with a null generator holds no bytes.
        assertEquals(0, new OpaqueBytes(false, null).size());
        // the separator is a hidden string, and stays blank
        assertEquals("{12543}", a.toString());
    }
}
