/*
 * Tests KeyUtil. getKeySize must report the modulus or field size for RSA, EC, DSA and DH keys,
 * and must prefer a size that the key reports itself through KeySizeSource. The DH checks must
 * accept a public value y only when 2 <= y <= p-2, both for a bare spec and for a built key, and
 * must throw NullPointerException on null.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.ibm.jsse2.TestCerts;

class KeyUtilTest {

    /** A small modulus is enough to test the bounds. */
    private static final BigInteger P = BigInteger.valueOf(5_000_159);
    /**
     * With P = 5,000,159, the accepted range of y runs from 2 to 5,000,157.
     */
    private static final BigInteger G = BigInteger.TWO;

    /** A key that reports its own size, as a hardware key may. */
    private static final class SizedKey extends SecretKeySpec implements KeySizeSource {
        private static final long serialVersionUID = 1L;

        SizedKey() {
            super(new byte[16], "AES");
        }

        @Override
        public int getKeySize() {
            // Reported in place of the 128 bits the 16-byte key actually holds.
            return 4096;
        }
    }

    @Test
    void keySizes() throws Exception {
        assertEquals(1024, KeyUtil.getKeySize(TestCerts.rsa(1024).getPublic()));
        // For an EC key the size is that of the curve, 384 for secp384r1.
        assertEquals(384, KeyUtil.getKeySize(TestCerts.ec("secp384r1").getPrivate()));
        KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSA");
        dsa.initialize(1024);
        assertEquals(1024, KeyUtil.getKeySize(dsa.generateKeyPair().getPublic()));
        KeyPairGenerator dh = KeyPairGenerator.getInstance("DH");
        dh.initialize(512);
        PublicKey dhKey = dh.generateKeyPair().getPublic();
        assertEquals(512, KeyUtil.getKeySize(dhKey));
        // The self-reported 4096 wins over the key's 16 encoded bytes.
        assertEquals(4096, KeyUtil.getKeySize(new SizedKey()));
    }

    @Test
    void dhPublicValueMustLieBetweenOneAndPMinusOne() throws Exception {
        assertDoesNotThrow(() -> KeyUtil.validateKeySpec(new DHPublicKeySpec(BigInteger.TWO, P, G)));
        assertDoesNotThrow(() -> KeyUtil.validateKeySpec(new DHPublicKeySpec(P.subtract(BigInteger.TWO), P, G)));
        // Refused values: 0 and 1 at the bottom of the range, and 5,000,158 and 5,000,159 at the
        // top.
        for (BigInteger y : new BigInteger[] { BigInteger.ZERO, BigInteger.ONE, P.subtract(BigInteger.ONE), P }) {
            assertThrows(InvalidKeyException.class, () -> KeyUtil.validateKeySpec(new DHPublicKeySpec(y, P, G)));
        }
        // KeyFactory builds a DH key with y = 1 without complaint, so validateKey must catch it on
        // the key itself.
        PublicKey key = KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(BigInteger.ONE, P, G));
        assertThrows(InvalidKeyException.class, () -> KeyUtil.validateKey(key));
        assertThrows(NullPointerException.class, () -> KeyUtil.validateKey(null));
        assertThrows(NullPointerException.class, () -> KeyUtil.validateKeySpec(null));
    }
}
