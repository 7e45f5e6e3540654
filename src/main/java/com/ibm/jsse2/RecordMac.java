package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The TLS record MAC: an HMAC over the sequence number, content type, protocol version,
 * length and fragment of a record.
 */
final class RecordMac {

    /** No MAC, as before any keys are in force. */
    static final RecordMac NULL_MAC = new RecordMac();

    private final Mac mac;
    private final ProtocolVersion version;
    private final SequenceNumber sequence = new SequenceNumber();

    private RecordMac() {
        this.mac = null;
        this.version = ProtocolVersion.UNKNOWN;
    }

    RecordMac(String algorithm, SecretKey key, ProtocolVersion version)
            throws NoSuchAlgorithmException, InvalidKeyException {
        this.mac = Mac.getInstance(algorithm);
        this.mac.init(key);
        this.version = version;
    }

    /** The length of the MAC, 0 for no MAC. */
    int size() {
        return mac == null ? 0 : mac.getMacLength();
    }

    /**
     * Computes the MAC of the fragment; a simulated computation, which only evens out the
     * timing, leaves the sequence number alone.
     */
    byte[] compute(byte type, byte[] buf, int ofs, int len, boolean simulated) {
        header(type, len);
        mac.update(buf, ofs, len);
        return finish(simulated);
    }

    /** Computes the MAC of the buffer's bytes from position to limit, consuming them. */
    byte[] computeBuffer(byte type, ByteBuffer bb, boolean simulated) {
        header(type, bb.remaining());
        mac.update(bb);
        return finish(simulated);
    }

    private void header(byte type, int len) {
        mac.update(sequence.getBytes());
        mac.update(new byte[] { type, version.major, version.minor, (byte) (len >> 8), (byte) len });
    }

    private byte[] finish(boolean simulated) {
        byte[] result = mac.doFinal();
        if (!simulated) {
            sequence.advance();
        }
        return result;
    }
}
