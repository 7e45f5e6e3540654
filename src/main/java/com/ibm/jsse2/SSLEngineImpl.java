/*
 * Moves application data through TLS records under keys handed in by activate, with no handshake
 * of its own. wrap first drains the records queued on writer and takes no new data while any
 * queued record remains, then encrypts application data through output. unwrap waits for a whole
 * record, checks that the destination buffers can hold it, decrypts it through input, treats an
 * alert record as the end of inbound data, and otherwise spreads the plaintext over the
 * destination buffers. The version, cipher and MAC fields are shared by both directions; until
 * activate is called, the NULL_CIPHER and NULL_MAC defaults are in force.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * An SSLEngine over the record layer. No handshake runs here: the version and the read and
 * write ciphers and MACs are handed in by the engine's creator through activate().
 */
final class SSLEngineImpl extends SSLEngine {

    /** What a record may add to its fragment: header, MAC, explicit IV and padding. */
    private static final int RECORD_OVERHEAD = 5 + 64 + 16 + 16;

    /**
     * Starts as the TLS variant at the current policy level; activate replaces it with a variant
     * chosen by the activated version.
     */
    Object connectionState = new ConnectionStateTls(ProtocolPolicy.getLevel());
    /** The outbound record queue. */
    final RecordWriter writer = new RecordWriter();

    /**
     * Package-visible; the tests read its record type and bytes and hand records to it directly.
     */
    final TlsInputRecord input = new TlsInputRecord(this);
    /**
     * Carries application data, TLS content type 23, under whichever write MAC and cipher wrap
     * passes in.
     */
    private final EncryptingOutputRecord output = new EncryptingOutputRecord((byte) 23, this);

    /**
     * These five hold the defaults until activate replaces them; wrap, unwrap and closeOutbound
     * read them on each call.
     */
    private ProtocolVersion version = ProtocolVersion.DEFAULT;
    private RecordCipher readCipher = RecordCipher.NULL_CIPHER;
    private RecordMac readMac = RecordMac.NULL_MAC;
    private RecordCipher writeCipher = RecordCipher.NULL_CIPHER;
    private RecordMac writeMac = RecordMac.NULL_MAC;

    /**
     * Set by closeInbound or by an alert record arriving; once set, unwrap answers CLOSED without
     * reading src.
     */
    private boolean inboundDone;
    /**
     * Set once by closeOutbound; isOutboundDone also waits for writer to be empty.
     */
    private boolean outboundDone;
    private boolean clientMode;
    private boolean needClientAuth;
    private boolean wantClientAuth;
    private boolean sessionCreation = true;
    /**
     * Also returned as the supported list; both stay empty until a setter is called.
     */
    private String[] enabledSuites = new String[0];
    private String[] enabledProtocols = new String[0];

    /** Puts the negotiated version and keys in force. */
    void activate(ProtocolVersion version, RecordCipher readCipher, RecordMac readMac,
            RecordCipher writeCipher, RecordMac writeMac) {
        this.version = version;
        this.readCipher = readCipher;
        this.readMac = readMac;
        this.writeCipher = writeCipher;
        this.writeMac = writeMac;
        output.setVersion(version);
        input.versionSeen = true;
        // Versions with an id at or above TLS 1.0's get ConnectionStateTls and older ones
        // ConnectionStateLegacy, each at the policy level read at the time of the call.
        connectionState = version.id >= ProtocolVersion.TLS10.id
                ? new ConnectionStateTls(ProtocolPolicy.getLevel())
                : new ConnectionStateLegacy(ProtocolPolicy.getLevel());
    }

    /** Whether records go out split 1/n-1: CBC at TLS 1.0 and below. */
    boolean needsSplit(RecordCipher cipher, ProtocolVersion version) {
        // For example, a block cipher at TLS 1.2 gives false, and a block cipher at TLS 1.0 gives
        // true.
        return cipher.isBlock() && version.id <= ProtocolVersion.TLS10.id;
    }

    @Override
    public SSLSession getHandshakeSession() {
        return null;
    }

    @Override
    public SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst) throws SSLException {
        // Queued records go out first and only whole records are moved; if one is still left, the
        // result reports BUFFER_OVERFLOW with no application bytes consumed, so new data never
        // overtakes a queued record.
        int produced = writer.drain(dst);
        if (!writer.isEmpty()) {
            return result(Status.BUFFER_OVERFLOW, 0, produced);
        }
        // Once closed, no new data is wrapped, but the bytes drained above are still reported.
        if (outboundDone) {
            return result(Status.CLOSED, 0, produced);
        }
        FragmentBuffer fb = new FragmentBuffer(srcs, offset, length, dst);
        int before = fb.remaining();
        // At most one 16384-byte fragment plus 2 * 101 = 202 bytes of overhead must fit; for
        // example, 5 bytes of data need 207 bytes free, and 40000 bytes need 16586.
        if (dst.remaining() < Math.min(before, 16384) + 2 * RECORD_OVERHEAD) {
            return result(Status.BUFFER_OVERFLOW, 0, produced);
        }
        // Produced is the drained bytes plus what output writes after this position.
        int start = dst.position();
        try {
            output.writeFragments(fb, writeMac, writeCipher);
        } catch (IOException e) {
            throw new SSLException(e);
        }
        // After refresh, the drop in fb.remaining() is the number of application bytes that went
        // into records.
        fb.refresh();
        return result(Status.OK, before - fb.remaining(), produced + dst.position() - start);
    }

    @Override
    public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length) throws SSLException {
        if (inboundDone) {
            return result(Status.CLOSED, 0, 0);
        }
        // A negative length or one past src's remaining bytes both get BUFFER_UNDERFLOW, and src
        // is left where it was.
        int packetLen = input.getPacketLength(src);
        if (packetLen < 0 || packetLen > src.remaining()) {
            return result(Status.BUFFER_UNDERFLOW, 0, 0);
        }
        // Sums the free space of dsts[offset] through dsts[offset + length - 1].
        int room = 0;
        for (int i = offset; i < offset + length; i++) {
            room += dsts[i].remaining();
        }
        // The plaintext is estimated as the packet less its 5-byte header and the MAC; for
        // example, a 37-byte packet with a 20-byte MAC needs 12 bytes of room.
        if (room < packetLen - 5 - readMac.size()) {
            return result(Status.BUFFER_OVERFLOW, 0, 0);
        }
        int start = src.position();
        // The duplicate is limited to this one record, and src moves past it before decryption, so
        // a record that fails is still consumed.
        ByteBuffer packet = src.duplicate();
        packet.limit(start + packetLen);
        src.position(start + packetLen);
        ByteBuffer plain;
        try {
            plain = input.decrypt(readMac, readCipher, input.readRecord(packet));
        } catch (BadPaddingException e) {
            throw new SSLException("Record failed its check", e);
        } catch (SSLException e) {
            throw e;
        } catch (IOException e) {
            throw new SSLException(e);
        }
        // Content type 21 is an alert; it is read as close_notify, inbound ends, and the whole
        // packet counts as consumed with nothing produced.
        if (input.getRecordType() == 21) {
            input.readCloseNotify();
            inboundDone = true;
            return result(Status.CLOSED, packetLen, 0);
        }
        int produced = plain.remaining();
        // Each pass copies as much as dsts[i] has room for through a limited duplicate, then moves
        // plain to match; for example, 10 bytes into buffers with 4 and 8 free go as 4 then 6.
        for (int i = offset; i < offset + length && plain.hasRemaining(); i++) {
            ByteBuffer part = plain.duplicate();
            part.limit(part.position() + Math.min(part.remaining(), dsts[i].remaining()));
            dsts[i].put(part);
            plain.position(part.position());
        }
        return result(Status.OK, packetLen, produced);
    }

    /**
     * Every result reports NOT_HANDSHAKING, since no handshake runs here.
     */
    private static SSLEngineResult result(Status status, int consumed, int produced) {
        return new SSLEngineResult(status, HandshakeStatus.NOT_HANDSHAKING, consumed, produced);
    }

    /** Queues a close_notify alert; the next wrap sends it. */
    @Override
    public void closeOutbound() {
        // Repeated calls return here, so at most one close alert is built.
        if (outboundDone) {
            return;
        }
        outboundDone = true;
        // An alert record of type 21 holding the two bytes 1 and 0, which are warning and
        // close_notify in TLS, sent under the current version, write MAC and cipher.
        EncryptingOutputRecord alert = new EncryptingOutputRecord((byte) 21, this);
        alert.setVersion(version);
        alert.write(1);
        alert.write(0);
        try {
            alert.sendRecord(writeMac, writeCipher);
        } catch (IOException e) {
            // closeOutbound declares no checked exception, so a failure surfaces as an
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean isOutboundDone() {
        return outboundDone && writer.isEmpty();
    }

    @Override
    public void closeInbound() {
        // Only sets the flag; nothing checks whether a close_notify was received first.
        inboundDone = true;
    }

    @Override
    public boolean isInboundDone() {
        return inboundDone;
    }

    @Override
    public Runnable getDelegatedTask() {
        return null;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        // The supported and enabled lists are the same array, handed out as copies so callers
        // cannot change it.
        return enabledSuites.clone();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return enabledSuites.clone();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        // A null array throws NullPointerException from clone.
        enabledSuites = suites.clone();
    }

    @Override
    public String[] getSupportedProtocols() {
        return enabledProtocols.clone();
    }

    @Override
    public String[] getEnabledProtocols() {
        return enabledProtocols.clone();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        enabledProtocols = protocols.clone();
    }

    @Override
    public SSLSession getSession() {
        return null;
    }

    @Override
    public void beginHandshake() {
    }

    @Override
    public HandshakeStatus getHandshakeStatus() {
        return HandshakeStatus.NOT_HANDSHAKING;
    }

    /**
     * The client-mode, client-auth and session-creation flags are only stored and returned;
     * nothing else in this class reads them.
     */
    @Override
    public void setUseClientMode(boolean mode) {
        clientMode = mode;
    }

    @Override
    public boolean getUseClientMode() {
        return clientMode;
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        needClientAuth = need;
    }

    @Override
    public boolean getNeedClientAuth() {
        return needClientAuth;
    }

    @Override
    public void setWantClientAuth(boolean want) {
        wantClientAuth = want;
    }

    @Override
    public boolean getWantClientAuth() {
        return wantClientAuth;
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        sessionCreation = flag;
    }

    @Override
    public boolean getEnableSessionCreation() {
        return sessionCreation;
    }
}
