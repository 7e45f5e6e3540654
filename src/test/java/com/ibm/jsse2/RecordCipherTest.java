/*
 * Tests RecordCipher and RecordMac. The roundTrip helper encrypts with a writer instance and
 * decrypts with a separate reader instance, first on arrays and then on ByteBuffers. The other
 * tests cover CBC with an implicit IV at TLS 1.0 and an explicit IV at TLS 1.2, a stream cipher,
 * the null suite, rejection of bad padding and short records, a transformation no provider offers,
 * and key release. A final test checks that MACs agree between arrays and buffers and follow the
 * sequence number.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.ibm.pkcs11.P11Key;

class RecordCipherTest {

    static final ProtocolVersion TLS12 = ProtocolVersion.valueOf("TLSv1.2");
    /**
     * Fixed AES key and all-zero IV, shared with StreamRecordTest so that its reader and writer
     * agree.
     */
    static final SecretKey AES_KEY = new SecretKeySpec(new byte[] {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }, "AES");
    static final IvParameterSpec IV = new IvParameterSpec(new byte[16]);
    /**
     * The text is 38 bytes (17 plus 21), not a multiple of the 16-byte AES block, so CBC
     * encryption has to add padding.
     */
    private static final byte[] TEXT = "seventeen bytes!!and some more of them".getBytes(StandardCharsets.US_ASCII);

    /** Encrypts TEXT on arrays and on buffers with one cipher, decrypts with another. */
    private static void roundTrip(ProtocolVersion version, CipherSuites.CipherSuite suite, SecretKey key,
            IvParameterSpec encryptIv, IvParameterSpec decryptIv) throws Exception {
        // The buffer pass reuses this same pair after the array pass, so it only succeeds if
        // writer and reader advance their state alike during the first pass.
        RecordCipher out = RecordCipher.create(version, suite, key, encryptIv, null, true);
        RecordCipher in = RecordCipher.create(version, suite, key, decryptIv, null, false);

        byte[] buf = new byte[128];
        // The text starts at offset 3 to check that the offset is honoured. The 128-byte array
        // leaves room for the IV, MAC and padding the record grows by.
        System.arraycopy(TEXT, 0, buf, 3, TEXT.length);
        // Returns the length of the encrypted record, which can exceed TEXT.length once an IV or
        // padding is added.
        int len = out.encryptInPlace(buf, 3, TEXT.length, (byte) 23);
        // The null suite passes data through unchanged, so only the other suites must alter the
        // bytes.
        if (suite != CipherSuites.NULL_SUITE) {
            assertFalse(Arrays.equals(TEXT, Arrays.copyOfRange(buf, 3, 3 + TEXT.length)));
        }
        // Passes 0 as the first argument, the same value given to decryptInPlace below, so the
        // record length alone must pass the size check.
        assertTrue(in.isFullRecord(0, len));
        // Returns the plaintext length, so only that many bytes from offset 3 are compared with
        // TEXT.
        int plainLen = in.decryptInPlace(buf, 3, len, 0, (byte) 23);
        assertArrayEquals(TEXT, Arrays.copyOfRange(buf, 3, 3 + plainLen));

        ByteBuffer bb = ByteBuffer.allocate(128);
        bb.put(TEXT).flip();
        // encryptBuffer consumes the readable plaintext and leaves the position after the record,
        // so flip exposes the record; the same pattern holds for decryptBuffer below.
        out.encryptBuffer(bb, (byte) 23);
        bb.flip();
        in.decryptBuffer(bb, 0, (byte) 23);
        bb.flip();
        byte[] plain = new byte[bb.remaining()];
        bb.get(plain);
        assertArrayEquals(TEXT, plain);
    }

    @Test
    void cbcAtTls10UsesTheImplicitIv() throws Exception {
        // At TLS 1.0 both sides chain from the IV given at creation, so they must be handed the
        // same one.
        roundTrip(ProtocolVersion.TLS10, CipherSuites.AES_128_CBC, AES_KEY, IV, IV);
    }

    @Test
    void cbcAtTls12SendsAnExplicitIv() throws Exception {
        // the reader has no IV: the record's first block carries it
        roundTrip(TLS12, CipherSuites.AES_128_CBC, AES_KEY, null, null);
    }

    @Test
    void streamCipherRoundTrip() throws Exception {
        roundTrip(TLS12, CipherSuites.RC4_128, new SecretKeySpec(new byte[16], "ARCFOUR"), null, null);
    }

    @Test
    void nullSuiteLeavesTheDataAsItIs() throws Exception {
        // The null suite yields the shared NULL_CIPHER instance without needing a key.
        assertSame(RecordCipher.NULL_CIPHER, RecordCipher.create(TLS12, CipherSuites.NULL_SUITE, null, null, null, true));
        roundTrip(TLS12, CipherSuites.NULL_SUITE, null, null, null);
    }

    @Test
    void tamperedPaddingIsRefused() throws Exception {
        // two blocks whose last byte claims 5 bytes of padding that are not there
        byte[] plain = new byte[32];
        plain[31] = 5;
        // A raw NoPadding cipher bypasses RecordCipher, so the record can carry padding bytes that
        // RecordCipher itself would never write.
        Cipher raw = Cipher.getInstance("AES/CBC/NoPadding");
        raw.init(Cipher.ENCRYPT_MODE, AES_KEY, IV);
        byte[] record = raw.doFinal(plain);

        RecordCipher arrays = RecordCipher.create(ProtocolVersion.TLS10, CipherSuites.AES_128_CBC, AES_KEY, IV, null, false);
        // Each attempt gets a fresh reader and a clone of the record, because decryption works in
        // place and the ciphertext was chained from IV.
        assertThrows(BadPaddingException.class, () -> arrays.decryptInPlace(record.clone(), 0, 32, 0, (byte) 23));
        RecordCipher buffers = RecordCipher.create(ProtocolVersion.TLS10, CipherSuites.AES_128_CBC, AES_KEY, IV, null, false);
        assertThrows(BadPaddingException.class, () -> buffers.decryptBuffer(ByteBuffer.wrap(record.clone()), 0, (byte) 23));
        // padding longer than the record
        plain[31] = 40;
        // Re-initialising restarts the chain at IV, so this record also matches a freshly created
        // reader.
        raw.init(Cipher.ENCRYPT_MODE, AES_KEY, IV);
        byte[] overlong = raw.doFinal(plain);
        RecordCipher again = RecordCipher.create(ProtocolVersion.TLS10, CipherSuites.AES_128_CBC, AES_KEY, IV, null, false);
        // Here the last byte claims 40 bytes of padding, more than the 32-byte record holds.
        assertThrows(BadPaddingException.class, () -> again.decryptInPlace(overlong, 0, 32, 0, (byte) 23));
    }

    @Test
    void shortRecordsAreRefused() throws Exception {
        // Taking the 20 as the MAC length: 32 bytes leave 16 after the explicit IV, which is less
        // than 20 MAC bytes plus one padding-length byte, while 48 bytes leave 32, which fits.
        RecordCipher tls12 = RecordCipher.create(TLS12, CipherSuites.AES_128_CBC, AES_KEY, null, null, false);
        assertFalse(tls12.isFullRecord(20, 33), "not a whole number of blocks");
        assertFalse(tls12.isFullRecord(20, 32), "no room for explicit IV, MAC and padding");
        assertTrue(tls12.isFullRecord(20, 48));
        RecordCipher stream = RecordCipher.create(TLS12, CipherSuites.RC4_128, new SecretKeySpec(new byte[16], "ARCFOUR"), null, null, false);
        // A stream record has no IV or padding, but 19 bytes still cannot hold a 20-byte MAC.
        assertFalse(stream.isFullRecord(20, 19));

        // a single block at TLS 1.2 is only the explicit IV
        byte[] plain = new byte[16];
        Cipher raw = Cipher.getInstance("AES/CBC/NoPadding");
        raw.init(Cipher.ENCRYPT_MODE, AES_KEY, IV);
        byte[] record = raw.doFinal(plain);
        assertThrows(BadPaddingException.class, () -> tls12.decryptInPlace(record, 0, 16, 0, (byte) 23));
    }

    @Test
    void suiteThatTheJceDoesNotOfferIsRefused() {
        // The transformation names a cipher no provider supplies, so the suite reports itself as
        // disabled and create fails instead of returning a cipher.
        CipherSuites.CipherSuite missing = new CipherSuites.CipherSuite("NONE_CBC", "NoSuchCipher/CBC/NoPadding", true, 16);
        assertFalse(missing.enabled);
        assertThrows(NoSuchAlgorithmException.class, () -> RecordCipher.create(TLS12, missing, AES_KEY, IV, null, true));
    }

    @Test
    void releaseRemovesATokenKey() throws Exception {
        // After release the token key's encoding reads as null, which is how these tests observe
        // that the key was removed.
        P11Key key = new P11Key("AES", new byte[16]);
        RecordCipher cipher = RecordCipher.create(TLS12, CipherSuites.AES_128_CBC, key, IV, null, true);
        cipher.release();
        assertNull(key.getEncoded());
        // a GCM cipher that has sealed a fragment refuses a second bare doFinal: its key goes all the same
        P11Key gcmKey = new P11Key("AES", new byte[16]);
        RecordCipher gcm = RecordCipher.create(TLS12, CipherSuites.AES_128_GCM, gcmKey, null, null, true);
        // GCM output is the plaintext plus the authentication tag.
        assertEquals(TEXT.length + RecordCipher.TAG_LENGTH, gcm.doFinal(TEXT).length);
        gcm.release();
        assertNull(gcmKey.getEncoded());
    }

    @Test
    void macIsTheSameOnArraysAndBuffersAndAdvancesUnlessSimulated() throws Exception {
        SecretKey macKey = new SecretKeySpec(new byte[32], "HmacSHA256");
        // Two instances with the same key and version start at the same sequence number, so their
        // first outputs must match.
        RecordMac onArrays = new RecordMac("HmacSHA256", macKey, TLS12);
        RecordMac onBuffers = new RecordMac("HmacSHA256", macKey, TLS12);
        assertEquals(32, onArrays.size());
        assertEquals(0, RecordMac.NULL_MAC.size());

        byte[] first = onArrays.compute((byte) 23, TEXT, 0, TEXT.length, false);
        ByteBuffer bb = ByteBuffer.wrap(TEXT);
        assertArrayEquals(first, onBuffers.computeBuffer((byte) 23, bb, false));
        // computeBuffer consumes the whole buffer.
        assertFalse(bb.hasRemaining());

        // a simulated MAC leaves the sequence number where it was
        byte[] second = onArrays.compute((byte) 23, TEXT, 0, TEXT.length, true);
        // The first compute advanced the sequence number, so the same data under the next number
        // gives a different MAC.
        assertNotEquals(ByteBuffer.wrap(first), ByteBuffer.wrap(second));
        // The simulated call left onArrays at sequence 1, so a real call reproduces the simulated
        // value. onBuffers is also at 1 after its one buffer call, so the check below differs from
        // the simulated MAC only in the record type.
        assertArrayEquals(second, onArrays.compute((byte) 23, TEXT, 0, TEXT.length, false));
        // the type is covered too
        assertNotEquals(ByteBuffer.wrap(second), ByteBuffer.wrap(onBuffers.compute((byte) 22, TEXT, 0, TEXT.length, false)));
    }
}
