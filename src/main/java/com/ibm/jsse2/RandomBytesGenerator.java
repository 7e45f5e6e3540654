package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * The 32-byte random of a hello message: the time in seconds in 4 bytes, then 28 random bytes.
 */
final class RandomBytesGenerator {

    final byte[] bytes = new byte[32];

    RandomBytesGenerator(SecureRandom generator) {
        int time = (int) (System.currentTimeMillis() / 1000);
        bytes[0] = (byte) (time >>> 24);
        bytes[1] = (byte) (time >>> 16);
        bytes[2] = (byte) (time >>> 8);
        bytes[3] = (byte) time;
        byte[] random = new byte[28];
        generator.nextBytes(random);
        System.arraycopy(random, 0, bytes, 4, random.length);
    }
}
