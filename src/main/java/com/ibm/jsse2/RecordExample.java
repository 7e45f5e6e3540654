/*
 * Sends one application-data record over a loopback connection and reads its text back. The writer
 * side builds, MACs, encrypts and flushes an OutputRecord. The reader side decrypts and checks the
 * record through the state that activate puts in force before any reading.
 */
package com.ibm.jsse2;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Example: an application-data record written by OutputRecord with AES-CBC and HMAC-SHA256 at
 * TLS 1.2 over a loopback socket, read back through the RecordInputStream of a ConnectionSocket
 * that holds the matching read state. The keys stand for those a handshake would agree on.
 */
public final class RecordExample {

    private RecordExample() {
    }

    public static void main(String[] args) throws Exception {
        String text = args.length > 0 ? String.join(" ", args) : "Hello through the record layer";
        byte[] sent = text.getBytes(StandardCharsets.UTF_8);

        SecureRandom random = new SecureRandom();
        byte[] keyBytes = new byte[16];
        byte[] macKeyBytes = new byte[32];
        random.nextBytes(keyBytes);
        random.nextBytes(macKeyBytes);
        SecretKey key = new SecretKeySpec(keyBytes, "AES");
        SecretKey macKey = new SecretKeySpec(macKeyBytes, "HmacSHA256");
        ProtocolVersion version = ProtocolVersion.valueOf("TLSv1.2");

        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 takes any free port; the reader's connect completes through the backlog before
        // accept is called, and the resources close in reverse order.
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
                ConnectionSocket reader = new ConnectionSocket(loopback, server.getLocalPort());
                Socket writer = server.accept()) {
            // Reader and writer use the same keys but separate RecordMac instances, each with its
            // own sequence number, so both sides count this record alike.
            reader.activate(version,
                    RecordCipher.create(version, CipherSuites.AES_128_CBC, key, null, null, false),
                    new RecordMac("HmacSHA256", macKey, version));

            OutputRecord record = new OutputRecord((byte) 23);
            record.setVersion(version);
            record.write(sent);
            // The MAC goes on before the cipher, the order that InputRecord.processHandshake
            // undoes by decrypting first and then checking the MAC.
            record.encrypt(new RecordMac("HmacSHA256", macKey, version));
            record.applyCipher(RecordCipher.create(version, CipherSuites.AES_128_CBC, key, null, random, true));
            record.flushRecord(writer.getOutputStream(), false, null);

            byte[] received = new byte[sent.length];
            new DataInputStream(reader.getInputStream()).readFully(received);
            System.out.println("Read back: " + new String(received, StandardCharsets.UTF_8));
        }
    }
}
