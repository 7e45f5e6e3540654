package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLException;

/**
 * A TCP socket whose input is read as records. No handshake runs here: the version and the
 * read cipher and MAC are handed in by the socket's creator through activate(). Its input
 * stream is a RecordInputStream that gives the application data of the records.
 */
final class ConnectionSocket extends Socket {

    Object connectionState = new ConnectionStateTls(ProtocolPolicy.getLevel());

    private RecordCipher readCipher = RecordCipher.NULL_CIPHER;
    private RecordMac readMac = RecordMac.NULL_MAC;
    private volatile boolean inputClosed;
    private RecordInputStream appInput;

    ConnectionSocket(InetAddress address, int port) throws IOException {
        super(address, port);
    }

    /** Puts the negotiated version and read keys in force. */
    void activate(ProtocolVersion version, RecordCipher readCipher, RecordMac readMac) {
        this.readCipher = readCipher;
        this.readMac = readMac;
        connectionState = version.id >= ProtocolVersion.TLS10.id
                ? new ConnectionStateTls(ProtocolPolicy.getLevel())
                : new ConnectionStateLegacy(ProtocolPolicy.getLevel());
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        if (appInput == null) {
            appInput = new RecordInputStream(this);
        }
        return appInput;
    }

    boolean isInputClosed() {
        return inputClosed || isClosed();
    }

    /** Bytes received from the peer that no record has taken yet. */
    int pendingBytes() throws IOException {
        return super.getInputStream().available();
    }

    /**
     * Reads the next record into r, decrypts it and checks its MAC. A close_notify alert closes
     * the input; any other alert is refused.
     */
    void readRecord(InputRecord r) throws IOException, GeneralSecurityException {
        r.parseRecord(super.getInputStream(), super.getOutputStream());
        r.processHandshake(readMac, readCipher);
        if (r.getRecordType() == 21) {
            r.readCloseNotify();
            inputClosed = true;
        } else if (r.getRecordType() != 23) {
            r.skip(r.available());
        }
    }

    /** Closes the socket and rethrows the exception as an IOException. */
    void handleException(Exception e) throws IOException {
        try {
            close();
        } catch (IOException ignored) {
            // the exception being handled is the one reported
        }
        if (e instanceof IOException) {
            throw (IOException) e;
        }
        throw new SSLException(e);
    }
}
