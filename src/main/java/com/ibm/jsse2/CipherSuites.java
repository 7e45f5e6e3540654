package com.ibm.jsse2;

import java.security.GeneralSecurityException;

/**
 * The bulk ciphers of the TLS cipher suites that RecordCipher serves.
 */
final class CipherSuites {

    static final CipherSuite NULL_SUITE = new CipherSuite("NULL", null, false, 0);
    static final CipherSuite AES_128_CBC = new CipherSuite("AES_128_CBC", "AES/CBC/NoPadding", true, 16);
    static final CipherSuite DES_EDE_CBC = new CipherSuite("3DES_EDE_CBC", "DESede/CBC/NoPadding", true, 8);
    static final CipherSuite RC4_128 = new CipherSuite("RC4_128", "ARCFOUR", false, 0);
    /** GCM: the IV handed in is the 4-byte implicit part of the nonce. */
    static final CipherSuite AES_128_GCM = new CipherSuite("AES_128_GCM", "AES/GCM/NoPadding", false, 4);

    private CipherSuites() {
    }

    static final class CipherSuite {
        private final String name;
        /** The JCE transformation. */
        final String algorithm;
        final boolean block;
        final int ivLength;
        /** Whether the JCE offers the transformation. */
        final boolean enabled;

        CipherSuite(String name, String algorithm, boolean block, int ivLength) {
            this.name = name;
            this.algorithm = algorithm;
            this.block = block;
            this.ivLength = ivLength;
            this.enabled = algorithm == null || offered(algorithm);
        }

        private static boolean offered(String algorithm) {
            try {
                CipherFactory.getCipher(algorithm);
                return true;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
