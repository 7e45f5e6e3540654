/*
 * Exercises SSLEngineImpl's record layer end to end with no handshake. pair() activates two
 * engines with the same AES-128-CBC key and IV and the same HMAC-SHA1 key, so one engine's write
 * side matches the other's read side. exchange() wraps and unwraps until all of the text is
 * through. The tests cover the 1/n-1 split at TLS 1.0, data spanning several fragments at TLS 1.2,
 * close_notify, refused record versions, a MAC mismatch, and the handling of SSLv2 hello messages.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class EngineRecordTest {

    /**
     * Both engines use this key in both directions, so each side's MAC checks out on the other.
     */
    private static final SecretKey MAC_KEY = new SecretKeySpec(new byte[20], "HmacSHA1");

    /** Two engines whose write state matches the other's read state. */
    private static SSLEngineImpl[] pair(ProtocolVersion version) throws Exception {
        SSLEngineImpl[] engines = { new SSLEngineImpl(), new SSLEngineImpl() };
        for (SSLEngineImpl engine : engines) {
            // The read cipher is built for decryption and the write cipher for encryption.
            engine.activate(version, cipher(version, false), new RecordMac("HmacSHA1", MAC_KEY, version),
                    cipher(version, true), new RecordMac("HmacSHA1", MAC_KEY, version));
        }
        return engines;
    }

    private static RecordCipher cipher(ProtocolVersion version, boolean encrypt) throws Exception {
        return RecordCipher.create(version, CipherSuites.AES_128_CBC, RecordCipherTest.AES_KEY,
                RecordCipherTest.IV, null, encrypt);
    }

    /** Wraps the text on one engine and unwraps all that it produced on the other. */
    private static String exchange(SSLEngineImpl from, SSLEngineImpl to, String text) throws Exception {
        ByteBuffer src = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
        // 17000 bytes hold one full 16384-byte fragment plus 202 bytes of overhead, 16586 in all,
        // so wrap's room check passes on every call.
        ByteBuffer net = ByteBuffer.allocate(17000);
        // The text here is ASCII, so its length in chars equals its length in bytes.
        ByteBuffer app = ByteBuffer.allocate(text.length() + 64);
        while (src.hasRemaining()) {
            // Each wrap takes at most one fragment of data, so large text needs several passes,
            // and the inner loop unwraps every record produced, including both halves of a split.
            assertEquals(Status.OK, from.wrap(src, net).getStatus());
            net.flip();
            while (net.hasRemaining()) {
                assertEquals(Status.OK, to.unwrap(net, app).getStatus());
            }
            net.clear();
        }
        app.flip();
        return StandardCharsets.UTF_8.decode(app).toString();
    }

    @Test
    void engineExchangeAtTls10SplitsCbcRecords() throws Exception {
        SSLEngineImpl[] engines = pair(ProtocolVersion.TLS10);
        ByteBuffer net = ByteBuffer.allocate(1000);
        engines[0].wrap(ByteBuffer.wrap("hello".getBytes(StandardCharsets.UTF_8)), net);
        // a one-byte record first: 5 + 1 + 20 bytes MAC, padded to 32
        assertEquals(23, net.get(0));
        assertEquals(32, net.get(4));
        // The second record starts right after the first, at 5 + 32 = 37.
        assertEquals(23, net.get(37));
        net.flip();
        ByteBuffer app = ByteBuffer.allocate(100);
        // One unwrap for each of the two records.
        engines[1].unwrap(net, app);
        engines[1].unwrap(net, app);
        assertEquals("hello", new String(app.array(), 0, app.position(), StandardCharsets.UTF_8));

        assertEquals("and back", exchange(engines[1], engines[0], "and back"));
    }

    @Test
    void engineExchangeAtTls12WithLargeData() throws Exception {
        SSLEngineImpl[] engines = pair(RecordCipherTest.TLS12);
        char[] big = new char[40000];
        Arrays.fill(big, 'x');
        String text = new String(big);
        // 40000 bytes need at least three wraps of 16384 bytes each.
        assertEquals(text, exchange(engines[0], engines[1], text));
        assertEquals("reply", exchange(engines[1], engines[0], "reply"));
    }

    @Test
    void closeOutboundSendsCloseNotifyAndEndsThePeersInbound() throws Exception {
        SSLEngineImpl[] engines = pair(RecordCipherTest.TLS12);
        assertEquals("before", exchange(engines[0], engines[1], "before"));
        engines[0].closeOutbound();
        ByteBuffer net = ByteBuffer.allocate(1000);
        // Wrapping nothing drains the queued close alert, which starts with type 21.
        SSLEngineResult sent = engines[0].wrap(ByteBuffer.allocate(0), net);
        assertTrue(sent.bytesProduced() > 0);
        assertEquals(21, net.get(0));
        // True only now that the queue has been drained.
        assertTrue(engines[0].isOutboundDone());
        net.flip();
        assertEquals(Status.CLOSED, engines[1].unwrap(net, ByteBuffer.allocate(100)).getStatus());
        assertTrue(engines[1].isInboundDone());
    }

    @Test
    void recordOfAnUnacceptableVersionIsRefused() throws Exception {
        SSLEngineImpl engine = pair(RecordCipherTest.TLS12)[1];
        ByteBuffer record = ByteBuffer.wrap(new byte[] { 23, 4, 0, 0, 1, 0 });
        // Each six-byte record is refused by unwrap with an SSLException.
        assertThrows(SSLException.class, () -> engine.unwrap(record, ByteBuffer.allocate(100)));
        ByteBuffer old = ByteBuffer.wrap(new byte[] { 23, 2, 0, 0, 1, 0 });
        assertThrows(SSLException.class, () -> engine.unwrap(old, ByteBuffer.allocate(100)));
    }

    @Test
    void recordWithAWrongMacIsRefused() throws Exception {
        ProtocolVersion tls12 = RecordCipherTest.TLS12;
        SSLEngineImpl[] engines = pair(tls12);
        RecordMac otherMac = new RecordMac("HmacSHA1", new SecretKeySpec(new byte[] { 1 }, "HmacSHA1"), tls12);
        // Engine 0 now checks with a different MAC key while engine 1 still sends with the shared
        // one, so the record engine 0 reads fails its check.
        engines[0].activate(tls12, cipher(tls12, false), otherMac, cipher(tls12, true), otherMac);
        ByteBuffer net = ByteBuffer.allocate(1000);
        engines[1].wrap(ByteBuffer.wrap("data".getBytes(StandardCharsets.UTF_8)), net);
        net.flip();
        SSLException e = assertThrows(SSLException.class, () -> engines[0].unwrap(net, ByteBuffer.allocate(100)));
        // unwrap keeps the BadPaddingException as the cause of the SSLException it throws.
        assertInstanceOf(BadPaddingException.class, e.getCause());
    }

    @Test
    void ssl2ClientHelloIsReadAsTheV3ClientHello() throws Exception {
        ByteArrayOutputStream v3 = new ByteArrayOutputStream();
        v3.write(new byte[] { 1, 0, 0, 41, 3, 1 });
        v3.write(new byte[32]);
        v3.write(new byte[] { 0, 0, 2, 0x00, 0x2F, 1, 0 });
        byte[] hello = v3.toByteArray();
        ByteBuffer v2 = ByteBuffer.wrap(new byte[] {
            (byte) 0x80, 44, 1, 3, 1, 0, 3, 0, 0, 0, 32, 0, 0x00, 0x2F });
        ByteBuffer wire = ByteBuffer.allocate(100);
        wire.put(v2).put(new byte[32]).flip();

        SSLEngineImpl engine = new SSLEngineImpl();
        SSLEngineResult result = engine.unwrap(wire, ByteBuffer.allocate(100));
        // 46 is the 14 bytes of the array above plus the 32 bytes appended after it.
        assertEquals(46, result.bytesConsumed());
        // The SSLv2 message is read as a handshake record, type 22, whose bytes equal the message
        // built above.
        assertEquals(22, engine.input.getRecordType());
        assertArrayEquals(hello, engine.input.readAllBytes());

        // any other SSLv2 message is answered with an SSLv2 error and refused
        SSLEngineImpl other = new SSLEngineImpl();
        ByteBuffer serverHello = ByteBuffer.wrap(new byte[] { (byte) 0x80, 9, 4, 3, 3, 0, 0, 0, 0, 0, 0 });
        assertThrows(SSLException.class, () -> other.unwrap(serverHello, ByteBuffer.allocate(100)));
        ByteBuffer answer = ByteBuffer.allocate(100);
        // Wrapping nothing after the refusal sends out the answer bytes compared below.
        other.wrap(ByteBuffer.allocate(0), answer);
        assertArrayEquals(new byte[] { (byte) 0x80, 3, 0, 0, 1 }, Arrays.copyOf(answer.array(), answer.position()));

        // bytes handed on from within an array go out as they stand there, from either record
        other.input.writeRecord(null, new byte[] { 9, 1, 2 }, 1, 2);
        new EncryptingOutputRecord((byte) 21, other).writeRecord(null, new byte[] { 9, 9, 3 }, 2, 1, 0);
        answer.clear();
        other.wrap(ByteBuffer.allocate(0), answer);
        assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOf(answer.array(), answer.position()));
    }
}
