// Stand-in for the platform's hex dump encoder, which is not available here: written from its
// callers, it writes each 16 bytes as an offset, their hex values and their printable characters.
package com.ibm.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        byte[] line = new byte[16];
        int offset = 0;
        int n;
        while ((n = in.readNBytes(line, 0, line.length)) > 0) {
            StringBuilder sb = new StringBuilder(String.format("%04X: ", offset));
            for (int i = 0; i < line.length; i++) {
                sb.append(i < n ? String.format("%02X ", line[i] & 0xFF) : "   ");
            }
            sb.append(' ');
            for (int i = 0; i < n; i++) {
                char c = (char) (line[i] & 0xFF);
                sb.append(c >= 0x20 && c < 0x7F ? c : '.');
            }
            out.write(sb.append('\n').toString().getBytes(StandardCharsets.US_ASCII));
            offset += n;
        }
    }

    public void encodeBuffer(byte[] buf, OutputStream out) throws IOException {
        encodeBuffer(new ByteArrayInputStream(buf), out);
    }

    /** Dumps the buffer's remaining bytes and consumes them. */
    public void encodeBuffer(ByteBuffer buf, OutputStream out) throws IOException {
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        encodeBuffer(bytes, out);
    }
}
