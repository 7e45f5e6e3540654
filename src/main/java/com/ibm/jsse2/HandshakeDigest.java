package com.ibm.jsse2;

import java.security.MessageDigest;

/**
 * The running hash of the handshake messages; its creator hands in the MessageDigest and reads
 * the hash from it.
 */
final class HandshakeDigest {

    private final MessageDigest digest;

    HandshakeDigest(MessageDigest digest) {
        this.digest = digest;
    }

    void update(byte[] buf, int ofs, int len) {
        digest.update(buf, ofs, len);
    }

    void reset() {
        digest.reset();
    }
}
