package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

/**
 * One record read from the peer. The record is held with its 5-byte header; once it has been
 * decrypted and its MAC checked, its plaintext is what this stream reads.
 */
class InputRecord extends ByteArrayInputStream {

    static final Debug debug = Debug.getInstance("record");

    private static final int HEADER_SIZE = 5;
    /** The largest fragment plus what a cipher and MAC may add to it. */
    private static final int MAX_PACKET = 16384 + 2048;

    /** Whether a V3 record header has been seen. */
    boolean versionSeen;

    /** Room for the extra MAC computed to even out the timing of a block cipher's check. */
    byte[] macBuffer = new byte[MAX_PACKET];

    private boolean valid;

    InputRecord() {
        super(new byte[HEADER_SIZE + MAX_PACKET]);
        this.count = 0;
    }

    /** Whether the record has been decrypted and its MAC checked. */
    boolean isValid() {
        return valid;
    }

    byte getRecordType() {
        return buf[0];
    }

    static String contentName(byte type) {
        switch (type) {
            case 20:
                return "Change Cipher Spec";
            case 21:
                return "Alert";
            case 22:
                return "Handshake";
            case 23:
                return "Application Data";
            default:
                return "contentType = " + type;
        }
    }

    /**
     * Reads one record: a V3 record, or an SSLv2 hello. An SSLv2 ClientHello is held as the
     * V3 ClientHello that it stands for; any other SSLv2 message is answered with an SSLv2
     * error through writeRecord and refused.
     */
    void parseRecord(InputStream in, OutputStream out) throws IOException {
        valid = false;
        pos = 0;
        count = 0;
        readFully(in, buf, 0, HEADER_SIZE);
        if ((buf[0] & 0x80) == 0) {
            int len = ((buf[3] & 0xFF) << 8) | (buf[4] & 0xFF);
            if (len > MAX_PACKET) {
                throw new SSLException("Record too long: " + len);
            }
            readFully(in, buf, HEADER_SIZE, len);
            versionSeen = true;
            count = HEADER_SIZE + len;
        } else if (buf[2] == 1) {
            int len = ((buf[0] & 0x7F) << 8) | (buf[1] & 0xFF);
            if (len < 9 || len > MAX_PACKET) {
                throw new SSLException("Invalid SSLv2 ClientHello length: " + len);
            }
            byte[] hello = Arrays.copyOf(buf, 2 + len);
            readFully(in, hello, HEADER_SIZE, len - 3);
            convertV2ClientHello(hello);
        } else {
            // SSLv2 ERROR message, NO-CIPHER-ERROR
            writeRecord(out, new byte[] { (byte) 0x80, 3, 0, 0, 1 }, 0, 5);
            throw new SSLException("Unsupported SSLv2 message type " + buf[2]);
        }
        pos = HEADER_SIZE;
    }

    /** The reverse of OutputRecord's conversion to the SSLv2 hello layout. */
    private void convertV2ClientHello(byte[] v2) throws SSLException {
        int specsLen = ((v2[5] & 0xFF) << 8) | (v2[6] & 0xFF);
        int sessionLen = ((v2[7] & 0xFF) << 8) | (v2[8] & 0xFF);
        int challengeLen = ((v2[9] & 0xFF) << 8) | (v2[10] & 0xFF);
        int specs = 11;
        int session = specs + specsLen;
        int challenge = session + sessionLen;
        if (specsLen % 3 != 0 || sessionLen > 32 || challengeLen > 32 || challenge + challengeLen > v2.length) {
            throw new SSLException("Invalid SSLv2 ClientHello");
        }
        int p = HEADER_SIZE + 4;
        buf[p++] = v2[3];
        buf[p++] = v2[4];
        Arrays.fill(buf, p, p + 32 - challengeLen, (byte) 0);
        System.arraycopy(v2, challenge, buf, p + 32 - challengeLen, challengeLen);
        p += 32;
        buf[p++] = (byte) sessionLen;
        System.arraycopy(v2, session, buf, p, sessionLen);
        p += sessionLen;
        int suitesAt = p;
        p += 2;
        for (int i = specs; i < session; i += 3) {
            if (v2[i] == 0) {
                buf[p++] = v2[i + 1];
                buf[p++] = v2[i + 2];
            }
        }
        int suitesLen = p - suitesAt - 2;
        buf[suitesAt] = (byte) (suitesLen >> 8);
        buf[suitesAt + 1] = (byte) suitesLen;
        buf[p++] = 1;
        buf[p++] = 0;
        int bodyLen = p - HEADER_SIZE - 4;
        buf[HEADER_SIZE] = 1;
        buf[HEADER_SIZE + 1] = (byte) (bodyLen >> 16);
        buf[HEADER_SIZE + 2] = (byte) (bodyLen >> 8);
        buf[HEADER_SIZE + 3] = (byte) bodyLen;
        int recordLen = p - HEADER_SIZE;
        buf[0] = 22;
        buf[1] = v2[3];
        buf[2] = v2[4];
        buf[3] = (byte) (recordLen >> 8);
        buf[4] = (byte) recordLen;
        count = p;
    }

    private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
                throw new EOFException("Connection closed before the end of a record");
            }
            off += n;
            len -= n;
        }
    }

    /** Decrypts the held record and checks its MAC; the plaintext is then what is read. */
    void processHandshake(RecordMac mac, RecordCipher cipher) throws BadPaddingException {
        int macLen = mac.size();
        byte type = buf[0];
        int len = count - HEADER_SIZE;
        if (!cipher.isFullRecord(macLen, len)) {
            throw new BadPaddingException("Record too short: " + len);
        }
        len = cipher.decryptInPlace(buf, HEADER_SIZE, len, macLen, type);
        if (macLen != 0) {
            len -= macLen;
            if (len < 0) {
                throw new BadPaddingException("Record too short for its MAC");
            }
            byte[] expected = mac.compute(type, buf, HEADER_SIZE, len, false);
            byte[] received = Arrays.copyOfRange(buf, HEADER_SIZE + len, HEADER_SIZE + len + macLen);
            if (!MessageDigest.isEqual(expected, received)) {
                throw new BadPaddingException("Bad record MAC");
            }
        }
        count = HEADER_SIZE + len;
        pos = HEADER_SIZE;
        valid = true;
    }

    /** Reads the held alert record: a close_notify is accepted, any other alert refused. */
    void readCloseNotify() throws SSLException {
        int level = read();
        int description = read();
        if (description != 0) {
            throw new SSLException("Received alert: level " + level + ", description " + description);
        }
    }

    /**
     * The length of the extra MAC that evens out a block cipher's timing: the bytes of the
     * packet that the record's own MAC did not cover.
     */
    int paddedLength(RecordMac mac, int packetLen, int dataLen) {
        return Math.max(packetLen - mac.size() - dataLen, 0);
    }

    /** Computes a MAC over the bytes and throws it away; used to even out the timing. */
    void writeMac(byte type, byte[] buf, int ofs, int len, RecordMac mac, boolean simulated) {
        mac.compute(type, buf, ofs, len, simulated);
    }

    /** Sends bytes, such as an answer to an SSLv2 hello, to the peer. */
    void writeRecord(OutputStream out, byte[] data, int offset, int length) throws IOException {
        out.write(data, offset, length);
        out.flush();
    }
}
