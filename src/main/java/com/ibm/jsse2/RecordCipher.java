/*
 * Encrypts and decrypts TLS record payloads for one direction of a connection by wrapping a JCE
 * Cipher chosen from the suite's algorithm. create() returns either the shared no-op NULL_CIPHER
 * or a new instance, and the caller then passes each record, as a byte array range or a
 * ByteBuffer, to the encrypt or decrypt methods. For block ciphers the code inserts a random
 * explicit IV block on TLS 1.1 and later and appends padding before encrypting; after decrypting
 * it checks and strips the padding and that block. For GCM each record re-initialises the cipher
 * with a 12-byte nonce and authenticates a 13-byte AAD built from a per-instance sequence number,
 * which advances after each record. Records must be passed in order, because block ciphers keep
 * chaining state across update calls and the GCM sequence number is shared by every call.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

final class RecordCipher {

    /**
     * Shared instance with a null cipher; every encrypt and decrypt method returns the length
     * unchanged for it, and isNull reports true.
     */
    static final RecordCipher NULL_CIPHER;
    /**
     * Text table filled in the static initialiser; isGcm compares the cipher's algorithm with
     * S[0], and the other entries feed debug output and exception messages.
     */
    private static final String[] S;

    /**
     * GCM tag size in bytes, matching the 128-bit tag given to every GCMParameterSpec; a sealed
     * GCM record is this many bytes plus the 8-byte explicit nonce longer than its plaintext.
     */
    static final int TAG_LENGTH = 16;
    /**
     * Created on first use and shared by all instances; maps an IV length to one zero-filled spec.
     */
    private static Hashtable<Integer, IvParameterSpec> IV_CACHE;
    private static final Debug debug;
    private final ProtocolVersion version;
    private final Cipher cipher;
    private final boolean block;
    /**
     * Block size in bytes, or 0 when the cipher reports 1 or 0; a nonzero value switches on
     * padding and the explicit IV block.
     */
    private int blockSize;
    private final SecretKey key;
    /**
     * Set only for GCM on TLS 1.1 and later; it supplies the first AAD bytes and is advanced once
     * per successfully sealed or opened GCM record.
     */
    private SequenceNumber sequence;
    private SecureRandom random;
    /**
     * The IV given at construction; the GCM paths cast it to IvParameterSpec and use its bytes as
     * the implicit start of every nonce.
     */
    private AlgorithmParameterSpec params;

    /**
     * Builds NULL_CIPHER only: cipher, key, random and params stay null, so only the null-cipher
     * shortcuts may run on this instance.
     */
    private RecordCipher() {
        this.version = ProtocolVersion.UNKNOWN;
        this.cipher = null;
        this.block = false;
        this.key = null;
    }

    /**
     * Resolves the suite's algorithm, picks the mode from the encryption flag, and initialises the
     * cipher once for this direction. A missing SecureRandom is replaced by a fresh one from
     * CipherFactory.
     */
    private RecordCipher(ProtocolVersion version, CipherSuites.CipherSuite suite, SecretKey key, IvParameterSpec iv,
            SecureRandom rand, boolean encryption) throws NoSuchAlgorithmException {
        try {
            this.version = version;
            cipher = CipherFactory.getCipher(suite.algorithm);
            this.key = key;
            int mode = encryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            block = suite.block;
            if (rand == null) {
                rand = CipherFactory.newRandom();
            }
            random = rand;
            // When decrypting on TLS 1.1 or later with no IV supplied, a zero IV of the suite's
            // length is used; the first decrypted block is later dropped as the explicit IV, so
            // this start value only changes bytes that are discarded.
            if (iv == null && suite.ivLength != 0) {
                if (mode == Cipher.DECRYPT_MODE && version.id >= ProtocolVersion.TLS11.id) {
                    iv = zeroIv(suite.ivLength);
                }
            }
            params = iv;
            // Non-GCM ciphers are initialised only here and then carry their chaining state from
            // record to record, because the record methods call update and never doFinal.
            if (!isGcm(cipher)) {
                cipher.init(mode, key, iv, rand);
                if (debug != null && Debug.isOn(S[11])) {
                    System.out.println(S[12] + suite.algorithm + S[13] + cipher.getProvider());
                }
            } else {
                // GCM is re-initialised with a fresh nonce for every record; this only primes the cipher
                byte[] emptyNonce = new byte[] {};
                // The AAD given here never reaches a record, since each GCM record method calls
                // init again before updateAAD.
                byte[] dummyAad = new byte[] { 1, 1, 1, 1, 1, 1 };
                GCMParameterSpec gcmSpec = new GCMParameterSpec(128, emptyNonce);
                cipher.init(mode, key, gcmSpec);
                cipher.updateAAD(dummyAad, 0, dummyAad.length);
            }
            // A cipher that is not a block cipher reports 0 or 1; both end up as 0, so the record
            // methods treat it as a stream cipher.
            blockSize = cipher.getBlockSize();
            if (blockSize == 1) {
                blockSize = 0;
            }
            // The GCM record methods need a sequence number, and one is created only when the
            // version is TLS 1.1 or later and the cipher is GCM.
            if (version.id >= ProtocolVersion.TLS11.id && isGcm(cipher)) {
                sequence = new SequenceNumber();
            }
        } catch (NoSuchAlgorithmException nsae) {
            throw nsae;
        } catch (Exception cause) {
            throw new NoSuchAlgorithmException(S[10] + suite, cause);
        } catch (ExceptionInInitializerError cause) {
            throw new NoSuchAlgorithmException(S[10] + suite, cause);
        }
    }

    /**
     * Disabled suites are rejected before the NULL_SUITE check, so even the null suite fails when
     * disabled; an enabled NULL_SUITE maps to the shared NULL_CIPHER.
     */
    static RecordCipher create(ProtocolVersion version, CipherSuites.CipherSuite suite, SecretKey key, IvParameterSpec iv,
            SecureRandom rand, boolean encryption) throws NoSuchAlgorithmException {
        if (!suite.enabled) {
            throw new NoSuchAlgorithmException(S[30] + suite);
        }
        if (suite == CipherSuites.NULL_SUITE) {
            return NULL_CIPHER;
        }
        return new RecordCipher(version, suite, key, iv, rand, encryption);
    }

    /**
     * Repeated lengths return the same spec object; for example, two calls with 16 both get the
     * single spec stored under key 16.
     */
    private static IvParameterSpec zeroIv(int ivLength) {
        if (IV_CACHE == null) {
            IV_CACHE = new Hashtable<Integer, IvParameterSpec>(5);
        }
        IvParameterSpec iv = IV_CACHE.get(ivLength);
        if (iv == null) {
            iv = new IvParameterSpec(new byte[ivLength]);
            IV_CACHE.put(ivLength, iv);
        }
        return iv;
    }

    /**
     * Encrypts buf[ofs, ofs+len) in place and returns the ciphertext length, so the array must
     * have room past len. Example for a 16-byte block on TLS 1.2 with len 20: the random block
     * makes it 36, padding gives newlen 37, rounded 52, 52 - 4 = 48, pad 12, and 48 is returned.
     * GCM grows the data by 8 + TAG_LENGTH instead.
     */
    int encryptInPlace(byte[] buf, int ofs, int len, byte type) {
        if (cipher == null) {
            return len;
        }
        if (isGcm(cipher)) {
            return encryptGcmArray(buf, ofs, len, type);
        }
        try {
            if (blockSize != 0) {
                if (version.id >= ProtocolVersion.TLS11.id) {
                    byte[] block = new byte[blockSize];
                    random.nextBytes(block);
                    // The payload is shifted right by one block before the random block is written
                    // in front; System.arraycopy copies overlapping ranges correctly, so the shift
                    // is safe within one array.
                    System.arraycopy(buf, ofs, buf, ofs + block.length, len);
                    System.arraycopy(block, 0, buf, ofs, block.length);
                    len += block.length;
                }
                len = addPaddingArray(buf, ofs, len, blockSize);
            }
            if (debug != null && Debug.isOn(S[4])) {
                HexDumpEncoder h = new HexDumpEncoder();
                System.out.println(S[5] + len);
                dumpRange(h, buf, ofs, len);
            }
            // update rather than doFinal keeps CBC state for the next record. Padded input is a
            // whole number of blocks, so the output must be the same length, and any other length
            // is treated as a provider error.
            int olen = cipher.update(buf, ofs, len, buf, ofs);
            if (olen != len) {
                throw new RuntimeException(S[6] + cipher.getProvider().getName());
            }
            return olen;
        } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    /**
     * Encrypts the bytes from position to limit in place and returns their encrypted length.
     * Capacity must allow one extra block and padding, because limit is raised past its old value.
     * The null cipher only moves position to limit.
     */
    int encryptBuffer(ByteBuffer dst, byte type) {
        int len = dst.remaining();
        if (cipher == null) {
            dst.position(dst.limit());
            return len;
        }
        if (isGcm(cipher)) {
            return encryptGcm(dst, type);
        }
        try {
            int dstpos = dst.position();
            if (blockSize != 0) {
                if (version.id >= ProtocolVersion.TLS11.id) {
                    byte[] block = new byte[blockSize];
                    random.nextBytes(block);
                    int limit = dst.limit();
                    // With a backing array the payload is shifted inside the array; otherwise it
                    // is copied out and written back one block further on. Either way the random
                    // block is then written at the start and position is returned to dstpos.
                    if (dst.hasArray()) {
                        int offset = dst.arrayOffset();
                        byte[] array = dst.array();
                        System.arraycopy(array, dstpos + offset, array, dstpos + offset + block.length, limit - dstpos);
                        dst.limit(limit + block.length);
                    } else {
                        byte[] temp = new byte[limit - dstpos];
                        dst.get(temp, 0, limit - dstpos);
                        dst.position(dstpos + block.length);
                        dst.limit(limit + block.length);
                        dst.put(temp);
                    }
                    dst.position(dstpos);
                    dst.put(block);
                    dst.position(dstpos);
                }
                // addPaddingBuffer leaves position and limit at the padded end, so position is
                // reset to make remaining() equal the padded length.
                len = addPaddingBuffer(dst, blockSize);
                dst.position(dstpos);
            }
            if (debug != null && Debug.isOn(S[4])) {
                HexDumpEncoder h = new HexDumpEncoder();
                System.out.println(S[5] + len);
                dumpBuffer(h, dst);
                // The debug hex dump reads from dst, so position is put back before the real
                // encryption.
                dst.position(dstpos);
            }
            // The duplicate shares the content but has its own position, letting update read and
            // write the same bytes; afterwards both positions must have moved by the same amount.
            ByteBuffer src = dst.duplicate();
            int olen = cipher.update(src, dst);
            if (dst.position() != src.position()) {
                throw new RuntimeException(S[3]);
            }
            if (olen != len) {
                throw new RuntimeException(S[6] + cipher.getProvider().getName());
            }
            return olen;
        } catch (ShortBufferException e) {
            RuntimeException r = new RuntimeException(e.toString());
            r.initCause(e);
            throw r;
        }
    }

    /**
     * Seals position..limit as one GCM record and writes 8 random explicit nonce bytes, then
     * ciphertext and tag, from the same start; position and limit both end at the record's end.
     * Example: a 100-byte payload gives 116 sealed bytes and a 124-byte record, so capacity must
     * reach pos + 124.
     */
    int encryptGcm(ByteBuffer buf, byte contentType) {

        int pos = buf.position();
        int recLen = buf.remaining();
        int limit = buf.limit();

        byte[] salt = new byte[8];
        random.nextBytes(salt);

        byte[] seq = sequence.getBytes();
        // The AAD carries the plaintext length; the decrypt paths rebuild it from the received
        // length minus salt and tag, so both sides must agree.
        byte[] aad = buildAad(seq, contentType, recLen);

        byte[] implicit = ((IvParameterSpec) params).getIV();
        byte[] nonce = buildNonce(implicit, salt);

        byte[] clearBuf = new byte[limit - pos];

        for (int i = 0; i < clearBuf.length; i++) {
            clearBuf[i] = buf.get(pos + i);
        }

        if (debug != null && Debug.isOn(S[4])) {
            HexDumpEncoder h = new HexDumpEncoder();
            System.out.println(S[19]);
            dump(h, nonce);
            System.out.println(S[17]);
            dump(h, aad);
            System.out.println(S[18] + recLen);
            dump(h, clearBuf);
        }

        byte[] sealedBuf = new byte[limit - pos + TAG_LENGTH];
        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(clearBuf, 0, clearBuf.length, sealedBuf, 0);
            if (debug != null && Debug.isOn(S[4])) {
                HexDumpEncoder h = new HexDumpEncoder();
                System.out.println(S[21]);
                dump(h, sealedBuf);
            }
        } catch (Exception e) {
            throw new RuntimeException(S[20] + e.getMessage());
        }

        byte[] recBuf = new byte[sealedBuf.length + salt.length];
        System.arraycopy(salt, 0, recBuf, 0, salt.length);
        System.arraycopy(sealedBuf, 0, recBuf, salt.length, sealedBuf.length);

        sequence.advance();

        int outlen = recBuf.length;

        buf.limit(pos + outlen);
        buf.position(pos);
        buf.put(recBuf, 0, outlen);
        buf.position(pos + outlen);
        return outlen;
    }

    /**
     * Decrypts buf[ofs, ofs+len) in place and returns the plaintext length after padding removal;
     * tagLen is the MAC length the padding check must leave room for. Example with a 16-byte block
     * on TLS 1.1, len 48, tagLen 20 and last byte 11: padding leaves 36, the explicit block leaves
     * 20.
     */
    int decryptInPlace(byte[] buf, int ofs, int len, int tagLen, byte contentType) throws BadPaddingException {
        if (cipher == null) {
            return len;
        }
        if (isGcm(cipher)) {
            return decryptGcmArray(buf, ofs, len, contentType);
        }
        try {
            int olen = cipher.update(buf, ofs, len, buf, ofs);
            if (olen != len) {
                throw new RuntimeException(S[6] + cipher.getProvider().getName());
            }
            if (debug != null && Debug.isOn(S[4])) {
                HexDumpEncoder h = new HexDumpEncoder();
                dumpRange(h, buf, ofs, olen);
            }
            if (blockSize != 0) {
                // The length check inside throws BadPaddingException whenever padding would leave
                // fewer than tagLen bytes.
                len = checkPaddingArray(buf, ofs, olen, tagLen, blockSize, version);
                if (version.id >= ProtocolVersion.TLS11.id) {
                    // A plaintext shorter than one block cannot hold the explicit IV, so it is
                    // rejected before the shift.
                    if (len < blockSize) {
                        throw new BadPaddingException(S[24]);
                    }
                    // Shifting left by one block discards the decrypted explicit IV block, which
                    // is never returned to the caller.
                    System.arraycopy(buf, ofs + blockSize, buf, ofs, len - blockSize);
                    len -= blockSize;
                }
            } else {
                len = olen;
            }
            return len;
        } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    /**
     * Decrypts position..limit in place and returns the plaintext length. The null cipher only
     * moves position to limit. After a block-cipher record on TLS 1.1 or later, position and limit
     * both mark the end of the plaintext.
     */
    int decryptBuffer(ByteBuffer dst, int tagLen, byte contentType) throws BadPaddingException {
        int len = dst.remaining();
        if (cipher == null) {
            dst.position(dst.limit());
            return len;
        }
        if (isGcm(cipher)) {
            // Fewer than 8 + TAG_LENGTH bytes cannot hold the explicit nonce and the tag, so such
            // a record is rejected before any parsing.
            if (len < 8 + TAG_LENGTH) {
                throw new BadPaddingException(S[24]);
            }
            return decryptGcmBuffer(dst, contentType);
        }
        try {
            int dstpos = dst.position();
            // update advances dst's position by olen, so later steps restart from dstpos.
            int olen = cipher.update(dst.duplicate(), dst);
            if (olen != len) {
                throw new RuntimeException(S[6] + cipher.getProvider().getName());
            }
            if (debug != null && Debug.isOn(S[4])) {
                try {
                    HexDumpEncoder h = new HexDumpEncoder();
                    System.out.println(S[23] + olen);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ByteBuffer copy = dst.duplicate();
                    copy.position(dstpos);
                    h.encodeBuffer(copy, out);
                    // This IOException is ignored because it only affects debug output.
                    System.out.println(out.toString(S[1]));
                } catch (IOException ioe) {
                }
            }
            if (blockSize != 0) {
                dst.position(dstpos);
                // checkPaddingBuffer sets position and limit to the end of the unpadded data, so
                // limit below is already the shortened length.
                len = checkPaddingBuffer(dst, tagLen, blockSize, version);
                if (version.id >= ProtocolVersion.TLS11.id) {
                    if (len < blockSize) {
                        throw new BadPaddingException(S[24]);
                    }
                    int limit = dst.limit();
                    if (dst.hasArray()) {
                        int offset = dst.arrayOffset();
                        byte[] array = dst.array();
                        // Moves everything after the first block one block left, then cuts the
                        // limit by a block, dropping the explicit IV.
                        System.arraycopy(array, dstpos + offset + blockSize, array, dstpos + offset, limit - dstpos - blockSize);
                        dst.limit(limit - blockSize);
                    } else {
                        byte[] temp = new byte[limit - dstpos - blockSize];
                        dst.position(dstpos + blockSize);
                        dst.get(temp);
                        dst.position(dstpos);
                        dst.put(temp);
                        dst.limit(limit - blockSize);
                    }
                    dst.position(dst.limit());
                }
            } else {
                len = olen;
            }
            return len;
        } catch (ShortBufferException e) {
            RuntimeException r = new RuntimeException(e.toString());
            r.initCause(e);
            throw r;
        }
    }

    /**
     * Always adds between 1 and blockSize bytes, each with value pad - 1, which includes the final
     * length byte. Example with block 16: len 15 gives newlen 16 and a single 0 byte; len 16 gives
     * 17, rounded 32, so 16 bytes of value 15 are added.
     */
    private static int addPaddingArray(byte[] buf, int ofs, int len, int blockSize) {
        int newlen = len + 1;
        if (newlen % blockSize != 0) {
            int rounded = newlen + (blockSize - 1);
            newlen = rounded - rounded % blockSize;
        }
        byte pad = (byte) (newlen - len);
        // An array too short for the padded record is reported as IllegalArgumentException before
        // any byte is written.
        if (buf.length < newlen + ofs) {
            throw new IllegalArgumentException(S[15]);
        }
        int pos = ofs + len;
        for (int i = 0; i < pad; i++) {
            buf[pos++] = (byte) (pad - 1);
        }
        return newlen;
    }

    /**
     * Works like addPaddingArray on position..limit. The limit is raised first so the absolute
     * puts fall inside it, and Buffer.limit rejects a value beyond capacity. On return position
     * and limit both sit at the padded end.
     */
    private static int addPaddingBuffer(ByteBuffer buf, int blockSize) {
        int len = buf.remaining();
        int pos = buf.position();
        int newlen = len + 1;
        if (newlen % blockSize != 0) {
            int rounded = newlen + (blockSize - 1);
            newlen = rounded - rounded % blockSize;
        }
        byte pad = (byte) (newlen - len);
        buf.limit(pos + newlen);
        pos += len;
        for (int i = 0; i < pad; i++) {
            buf.put(pos++, (byte) (pad - 1));
        }
        buf.position(pos);
        buf.limit(pos);
        return newlen;
    }

    // Scans a fixed number of bytes regardless of the padding length to keep the check's timing uniform
    private static int[] countArray(byte[] buf, int ofs, int len, byte pad) {
        if (len <= 0) {
            throw new RuntimeException(S[14]);
        }
        int[] count = { 0, 0 };
        int max = 256;
        int pos = 0;
        // The outer loop restarts the range scan until pos passes max, so short ranges are
        // compared repeatedly.
        while (pos <= max) {
            for (int i = 0; (i < len) && (pos <= max); i++, pos++) {
                if (buf[ofs + i] != pad) {
                    count[0]++;
                } else {
                    count[1]++;
                }
            }
        }
        return count;
    }

    // Scans a fixed number of bytes regardless of the padding length to keep the check's timing uniform
    private static int[] countBuffer(ByteBuffer buf, byte pad) {
        if (!buf.hasRemaining()) {
            throw new RuntimeException(S[33]);
        }
        int[] count = { 0, 0 };
        int max = 256;
        int pos = 0;
        buf.mark();
        while (pos <= max) {
            while ((buf.hasRemaining()) && (pos <= max)) {
                byte b = buf.get();
                if (b != pad) {
                    count[0]++;
                } else {
                    count[1]++;
                }
                pos++;
            }
            buf.reset();
        }
        return count;
    }

    /**
     * The last byte gives the padding length; removing pad + 1 bytes must still leave tagLen
     * bytes. TLS 1.0 and later require every padding byte to equal pad, while older versions only
     * require pad to be no larger than blockSize. Returns the length without padding.
     */
    private static int checkPaddingArray(byte[] buf, int ofs, int len, int tagLen, int blockSize, ProtocolVersion version)
            throws BadPaddingException {
        int pad = buf[ofs + len - 1] & 0xFF;
        int newlen = len - (pad + 1);
        if (newlen - tagLen < 0) {
            // the result is ignored; the scan only evens out the timing
            countArray(buf, ofs, len, (byte) (pad & 0xFF));
            throw new BadPaddingException(S[7] + pad);
        }
        // The counted range ends with the length byte itself, which always matches, so only the
        // bytes before it can add mismatches.
        int[] count = countArray(buf, ofs + newlen, pad + 1, (byte) (pad & 0xFF));
        if (version.id >= ProtocolVersion.TLS10.id) {
            if (count[0] != 0) {
                throw new BadPaddingException(S[9]);
            }
        } else if (pad > blockSize) {
            throw new BadPaddingException(S[8]);
        }
        return newlen;
    }

    /**
     * Same rules as checkPaddingArray for position..limit. On success position and limit are both
     * moved to the end of the unpadded data, so remaining() becomes 0.
     */
    private static int checkPaddingBuffer(ByteBuffer buf, int tagLen, int blockSize, ProtocolVersion version)
            throws BadPaddingException {
        int len = buf.remaining();
        int pos = buf.position();
        int pad = buf.get(pos + len - 1) & 0xFF;
        int newlen = len - (pad + 1);
        if (newlen - tagLen < 0) {
            // the result is ignored; the scan only evens out the timing
            countBuffer(buf.duplicate(), (byte) (pad & 0xFF));
            throw new BadPaddingException(S[7] + pad);
        }
        int[] count = countBuffer(buf.duplicate().position(pos + newlen), (byte) (pad & 0xFF));
        if (version.id >= ProtocolVersion.TLS10.id) {
            if (count[0] != 0) {
                throw new BadPaddingException(S[9]);
            }
        } else if (pad > blockSize) {
            throw new BadPaddingException(S[8]);
        }
        buf.position(pos + newlen);
        buf.limit(pos + newlen);
        return newlen;
    }

    /**
     * Any failure, including a null cipher, returns null instead of throwing.
     */
    byte[] doFinal(byte[] fragment) {
        try {
            return cipher.doFinal(fragment);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Finishes the cipher and drops its output, then calls rm on a P11Key key; every exception
     * from either step is ignored, so release never throws.
     */
    void release() {
        try {
            if (cipher != null) {
                cipher.doFinal();
            }
        } catch (Exception e) {
        }
        try {
            if ((key != null) && (key instanceof P11Key)) {
                if (debug != null && Debug.isOn(S[11])) {
                    System.out.println(S[32]);
                }
                ((P11Key) key).rm();
            }
        } catch (Exception e) {
        }
    }

    boolean isBlock() {
        return block;
    }

    boolean isNull() {
        return cipher == null;
    }

    /**
     * Tells whether recLen bytes can be a complete record. Non-block suites only need room for the
     * MAC or tag. For a block suite, example block 16 and macTagLen 20 on TLS 1.1: recLen must be
     * a multiple of 16 and at least max(21, 16) + 16 = 37, so 48 is the smallest accepted.
     */
    boolean isFullRecord(int macTagLen, int recLen) {
        if (!block) {
            return recLen >= macTagLen;
        } else {
            if ((recLen % blockSize) != 0) {
                return false;
            }
            int padding = macTagLen + 1;
            if (padding < blockSize) {
                padding = blockSize;
            }
            if (version.id >= ProtocolVersion.TLS11.id) {
                padding += blockSize;
            }
            if (recLen < padding) {
                return false;
            }
            return true;
        }
    }

    /**
     * The plaintext is copied out first because the output, 8 + TAG_LENGTH bytes longer, is
     * written back from ofs over it; buf must have len + 24 bytes of room from ofs. Returns that
     * enlarged length.
     */
    private int encryptGcmArray(byte[] buf, int ofs, int len, byte contentType) {

        byte[] clearBuf = new byte[len];
        System.arraycopy(buf, ofs, clearBuf, 0, len);

        byte[] salt = new byte[8];
        random.nextBytes(salt);

        byte[] seq = sequence.getBytes();
        byte[] aad = buildAad(seq, contentType, len);

        byte[] implicit = ((IvParameterSpec) params).getIV();
        byte[] nonce = buildNonce(implicit, salt);

        if (debug != null && Debug.isOn(S[4])) {
            HexDumpEncoder h = new HexDumpEncoder();
            System.out.println(S[19]);
            dump(h, nonce);
            System.out.println(S[17]);
            dump(h, aad);
            System.out.println(S[18] + len);
            dump(h, clearBuf);
        }

        byte[] sealedBuf = new byte[len + TAG_LENGTH];
        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);
            if (debug != null && Debug.isOn(S[11])) {
                System.out.println(S[12] + cipher.getAlgorithm() + S[13] + cipher.getProvider());
            }
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(clearBuf, 0, len, sealedBuf, 0);
        } catch (Exception e) {
            throw new RuntimeException(S[20] + e.getMessage());
        }

        byte[] recBuf = new byte[len + TAG_LENGTH + salt.length];
        System.arraycopy(salt, 0, recBuf, 0, salt.length);
        System.arraycopy(sealedBuf, 0, recBuf, salt.length, sealedBuf.length);

        System.arraycopy(recBuf, 0, buf, ofs, recBuf.length);

        if (debug != null && Debug.isOn(S[4])) {
            HexDumpEncoder h = new HexDumpEncoder();
            System.out.println(S[22] + sealedBuf.length);
            dump(h, sealedBuf);
        }

        // Advanced only after a successful seal; a failure above throws first.
        sequence.advance();

        return recBuf.length;
    }

    /**
     * Reads an 8-byte explicit nonce, ciphertext and a 16-byte tag from position..limit, and
     * relies on decryptBuffer's length check. The plaintext is written from the old position,
     * after which position and limit both sit at its end. A failed tag check becomes a
     * RuntimeException and leaves sequence unchanged.
     */
    private int decryptGcmBuffer(final ByteBuffer buf, byte contentType) {

        int pos = buf.position();
        int limit = buf.limit();

        byte[] salt = new byte[8];
        for (int i = 0; i < 8; i++) {
            salt[i] = buf.get(pos + i);
        }

        byte[] implicit = ((IvParameterSpec) params).getIV();
        byte[] nonce = buildNonce(implicit, salt);

        // Example: a 124-byte record gives recLen 124 - 8 - 16 = 100, which is also the length
        // placed in the AAD.
        int recLen = (limit - pos) - salt.length - TAG_LENGTH;
        byte[] seq = sequence.getBytes();
        byte[] aad = buildAad(seq, contentType, recLen);

        byte[] sealedBuf = new byte[recLen + TAG_LENGTH];
        byte[] recBuf = new byte[recLen];

        for (int i = 0; i < recLen + TAG_LENGTH; i++) {
            sealedBuf[i] = buf.get(pos + 8 + i);
        }

        try {
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);
            if (debug != null && Debug.isOn(S[11])) {
                System.out.println(S[12] + cipher.getAlgorithm() + S[13] + cipher.getProvider());
            }
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(sealedBuf, 0, sealedBuf.length, recBuf, 0);
        } catch (Exception e) {
            throw new RuntimeException(S[26] + e.getMessage());
        }

        if (debug != null && Debug.isOn(S[4])) {
            HexDumpEncoder h = new HexDumpEncoder();
            System.out.println(S[25]);
            dump(h, nonce);
            System.out.println(S[27]);
            dump(h, aad);
            System.out.println(S[28] + recBuf.length);
            dump(h, recBuf);
        }

        // The relative put starts at pos, since position was never moved while the record was
        // read.
        buf.put(recBuf, 0, recLen);
        buf.limit(pos + recLen);

        sequence.advance();

        return recLen;
    }

    /**
     * Opens one GCM record in buf[ofs, ofs+len) and writes the plaintext back from ofs; the length
     * check covers the explicit nonce and tag. Example: 124 bytes return 100. An authentication
     * failure throws before sequence advances.
     */
    private int decryptGcmArray(byte[] buf, int ofs, int len, byte contentType) throws BadPaddingException {

        if (len < 8 + TAG_LENGTH) {
            throw new BadPaddingException(S[24]);
        }

        byte[] recBuf = new byte[len];
        System.arraycopy(buf, ofs, recBuf, 0, len);

        byte[] salt = new byte[8];
        System.arraycopy(recBuf, 0, salt, 0, salt.length);

        byte[] implicit = ((IvParameterSpec) params).getIV();
        byte[] nonce = buildNonce(implicit, salt);

        byte[] sealedBuf = new byte[recBuf.length - salt.length];
        System.arraycopy(recBuf, salt.length, sealedBuf, 0, sealedBuf.length);

        byte[] seq = sequence.getBytes();
        byte[] aad = buildAad(seq, contentType, (sealedBuf.length - TAG_LENGTH));

        byte[] clearBuf = new byte[sealedBuf.length - TAG_LENGTH];

        if (debug != null && Debug.isOn(S[4])) {
            HexDumpEncoder h = new HexDumpEncoder();
            System.out.println(S[25]);
            dump(h, nonce);
            System.out.println(S[27]);
            dump(h, aad);
            System.out.println(S[31] + sealedBuf.length);
            dump(h, sealedBuf);
        }

        try {
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);
            if (debug != null && Debug.isOn(S[11])) {
                System.out.println(S[12] + cipher.getAlgorithm() + S[13] + cipher.getProvider());
            }
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(sealedBuf, 0, sealedBuf.length, clearBuf, 0);
        } catch (Exception e) {
            throw new RuntimeException(S[26] + e.getMessage());
        }

        if (debug != null && Debug.isOn(S[4])) {
            HexDumpEncoder h = new HexDumpEncoder();
            System.out.println(S[28] + clearBuf.length);
            dump(h, clearBuf);
        }

        len = len - salt.length - TAG_LENGTH;

        System.arraycopy(clearBuf, 0, buf, ofs, clearBuf.length);

        sequence.advance();

        return len;
    }

    /**
     * Compares the cipher's algorithm, ignoring case, with S[0]; every record method calls this,
     * so the GCM path is chosen from the cipher's name on each call.
     */
    private boolean isGcm(Cipher cipher) {
        return cipher.getAlgorithm().equalsIgnoreCase(S[0]);
    }

    // sequence number, content type, protocol version and length
    private byte[] buildAad(byte[] seq, byte type, int len) {
        // Layout: sequence bytes from 0, type at 8, version at 9 and 10, big-endian length in the
        // last two; for example length 300 becomes 0x01 then 0x2C.
        byte[] aad = new byte[13];
        System.arraycopy(seq, 0, aad, 0, seq.length);
        aad[8] = type;
        aad[9] = version.major;
        aad[10] = version.minor;
        aad[aad.length - 2] = (byte) (len >> 8);
        aad[aad.length - 1] = (byte) (len);
        return aad;
    }

    // implicit IV followed by the 8-byte explicit part
    private byte[] buildNonce(byte[] implicit, byte[] explicit) {
        // The result has room for 12 bytes only, so the implicit part must be 4 bytes long for the
        // 8 explicit bytes to fit.
        byte[] buf = new byte[12];
        int i = implicit.length;
        System.arraycopy(implicit, 0, buf, 0, i);
        System.arraycopy(explicit, 0, buf, i, 8);
        return buf;
    }

    /**
     * Prints a hex dump of b, or S[2] for null; the dump is turned into text with the charset
     * named by S[1], and an IOException suppresses the output.
     */
    private static void dump(HexDumpEncoder h, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (b == null) {
            System.out.println(S[2]);
            return;
        }
        try {
            h.encodeBuffer(b, out);
            System.out.println(out.toString(S[1]));
            out.reset();
        } catch (IOException e) {
        }
    }

    /**
     * Copies the range first because dump only accepts whole arrays.
     */
    private static void dumpRange(HexDumpEncoder h, byte[] b, int offset, int len) {
        byte[] copy = new byte[len];
        System.arraycopy(b, offset, copy, 0, len);
        dump(h, copy);
    }

    /**
     * An empty buffer is detected by limit 0, not by remaining(); encryptBuffer restores dst's
     * position after this call.
     */
    private static void dumpBuffer(HexDumpEncoder h, ByteBuffer s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (s.limit() == 0) {
            System.out.println(S[2]);
            return;
        }
        try {
            h.encodeBuffer(s, out);
            System.out.println(out.toString(S[1]));
            out.reset();
        } catch (IOException e) {
        }
    }

    static {
        // S is filled before NULL_CIPHER and debug are set, and every debug print checks debug !=
        // null before using Debug.isOn or S.
        S = new String[] {
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars(""))
        };
        NULL_CIPHER = new RecordCipher();
        debug = Debug.getInstance(decodeString(decodeChars("")));
    }

    // First stage of the string decoding: a single-character string has its character flipped
    private static char[] decodeChars(String s) {
        // Returns the char array that decodeString then changes in place.
        char[] strChars = s.toCharArray();
        if (strChars.length == 1) {
            strChars[0] = (char) (strChars[0] ^ ';');
        }
        return strChars;
    }

    // Second stage of the string decoding: each character is XORed with a five-value repeating key
    private static String decodeString(char[] values) {
        char[] charArr = values;
        for (int i = 0; i < charArr.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 59;
                    break;
            }
            charArr[i] = (char) (charArr[i] ^ key);
        }
        // The decoded string is interned, so equal decoded entries share one instance.
        return new String(charArr).intern();
    }

}
