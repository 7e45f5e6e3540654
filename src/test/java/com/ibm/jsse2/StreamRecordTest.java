/*
 * Runs record reading over a real loopback TCP connection. A ConnectionSocket is activated with a
 * TLS 1.2 AES-CBC and HMAC-SHA256 read state, and the raw accepted socket is fed records built by
 * OutputRecord with a matching write state. The tests read application data across record
 * boundaries, see a close_notify alert end the stream, and see a tampered record surface as an
 * IOException that closes the socket. One test checks that a first ClientHello is laid out in the
 * SSLv2 form and that only its message bytes are hashed.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StreamRecordTest {

    private static final ProtocolVersion TLS12 = RecordCipherTest.TLS12;
    private static final SecretKey MAC_KEY = new SecretKeySpec(new byte[32], "HmacSHA256");

    private ServerSocket server;
    private ConnectionSocket reader;
    private Socket writer;
    private RecordMac writeMac;
    private RecordCipher writeCipher;

    @BeforeEach
    void connect() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks a free port, with a backlog of 1 on loopback only. The reader connects
        // before accept is called, so accept returns that one connection.
        server = new ServerSocket(0, 1, loopback);
        reader = new ConnectionSocket(loopback, server.getLocalPort());
        writer = server.accept();
        // The reader gets a null IV because at TLS 1.2 each CBC record carries its own explicit
        // IV. Its read state must be activated before any record is read.
        reader.activate(TLS12, RecordCipher.create(TLS12, CipherSuites.AES_128_CBC, RecordCipherTest.AES_KEY, null, null, false),
                new RecordMac("HmacSHA256", MAC_KEY, TLS12));
        // The write state is built separately with the same key and version, so both sides start
        // at the same sequence number.
        writeMac = new RecordMac("HmacSHA256", MAC_KEY, TLS12);
        writeCipher = RecordCipher.create(TLS12, CipherSuites.AES_128_CBC, RecordCipherTest.AES_KEY, null, null, true);
    }

    @AfterEach
    void close() throws IOException {
        writer.close();
        reader.close();
        server.close();
    }

    /** Writes each payload as one record with the write state that matches the reader's. */
    private void send(OutputStream out, byte type, byte[]... payloads) throws Exception {
        // One OutputRecord is reused for every payload. Each pass writes, computes the MAC, then
        // applies the cipher before flushing, so the MAC covers the plaintext and is encrypted
        // with it.
        OutputRecord record = new OutputRecord(type);
        record.setVersion(TLS12);
        for (byte[] payload : payloads) {
            record.write(payload);
            record.encrypt(writeMac);
            record.applyCipher(writeCipher);
            record.flushRecord(out, false, null);
        }
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void recordsWrittenByOutputRecordAreReadBackThroughTheSocket() throws Exception {
        send(writer.getOutputStream(), (byte) 23, utf8("first record, "), utf8("second, "), utf8("third"));
        InputStream in = reader.getInputStream();
        assertEquals('f', in.read());
        // Reads 'f' and skips "irst", so the remaining 22 characters span all three records and
        // readFully must cross record boundaries.
        assertEquals(4, in.skip(4));
        byte[] rest = new byte[" record, second, third".length()];
        new DataInputStream(in).readFully(rest);
        assertEquals(" record, second, third", new String(rest, StandardCharsets.UTF_8));
    }

    @Test
    void closeNotifyEndsTheStream() throws Exception {
        send(writer.getOutputStream(), (byte) 23, utf8("data"));
        // Type 21 is an alert; the bytes 1 and 0 are a warning-level close_notify.
        send(writer.getOutputStream(), (byte) 21, new byte[] { 1, 0 });
        InputStream in = reader.getInputStream();
        // Asks for 8 bytes but gets 4, because the record that follows the data is the alert that
        // ends the stream.
        assertEquals(4, in.read(new byte[8], 0, 8));
        assertEquals(-1, in.read());
        assertEquals(0, in.available());
    }

    @Test
    void tamperedRecordReachesTheReaderAsAnIOException() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        send(bytes, (byte) 23, utf8("a record long enough to span several cipher blocks"));
        byte[] record = bytes.toByteArray();
        // The 5 skips the record header of type, version and length, so the flipped bit lies at
        // byte 20 of the encrypted fragment and corrupts the decrypted data.
        record[5 + 20] ^= 1; // inside the second block of the ciphertext
        writer.getOutputStream().write(record);
        InputStream in = reader.getInputStream();
        assertThrows(IOException.class, () -> in.read());
        // The fatal read error leaves the reader closed.
        assertTrue(reader.isClosed());
    }

    @Test
    void firstClientHelloGoesOutInTheSsl2Layout() throws Exception {
        byte[] random = new byte[32];
        Arrays.fill(random, (byte) 7);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Builds a ClientHello body: version 3.1, a 32-byte random, an empty session id, a 4-byte
        // list of two suites, and one compression method, 0. That makes 2+32+1+6+2 = 43 bytes.
        body.write(new byte[] { 3, 1 });
        body.write(random);
        body.write(0); // no session id
        body.write(new byte[] { 0, 4, 0x00, 0x04, 0x00, 0x2F }); // RC4_128_MD5, AES_128_CBC_SHA
        body.write(new byte[] { 1, 0 });
        byte[] hello = body.toByteArray();

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        OutputRecord record = new OutputRecord((byte) 22);
        // Allowing V2_HELLO as the minimum version makes the record emit the hello in the
        // SSLv2-compatible layout.
        record.setMinVersion(ProtocolVersion.V2_HELLO);
        record.setTransport(new HandshakeDigest(md));
        // Handshake header: type 1 and a 3-byte length. The 43-byte body fits in the last byte.
        record.write(new byte[] { 1, 0, 0, (byte) hello.length });
        record.write(hello);
        record.encrypt(RecordMac.NULL_MAC);
        record.applyCipher(RecordCipher.NULL_CIPHER);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        record.flushRecord(out, false, null);

        ByteArrayOutputStream v2 = new ByteArrayOutputStream();
        // The SSLv2 message header is 9 bytes: type, version, cipher-spec length 9, session-id
        // length 0 and challenge length 32.
        v2.write(new byte[] { 1, 3, 1, 0, 9, 0, 0, 0, 32 }); // type, version, specs, session, challenge
        // Three 3-byte cipher specs, 9 bytes in all: the two suites widened to three bytes, with
        // one more spec between them.
        v2.write(new byte[] { 0, 0x00, 0x04, 1, 0, (byte) 0x80, 0, 0x00, 0x2F });
        v2.write(random);
        byte[] message = v2.toByteArray();
        byte[] expected = new byte[message.length + 2];
        // The message is 9+9+32 = 50 bytes. It is prefixed by a two-byte header whose first byte
        // has the high bit set and whose second byte holds the length.
        expected[0] = (byte) 0x80;
        expected[1] = (byte) message.length;
        System.arraycopy(message, 0, expected, 2, message.length);
        assertArrayEquals(expected, out.toByteArray());
        // The handshake digest must cover the SSLv2 message alone, without its two-byte record
        // header.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(message), md.digest());
    }
}
