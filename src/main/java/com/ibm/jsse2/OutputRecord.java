/*
 * Buffers one TLS record of a single content type in the ByteArrayOutputStream array. The first
 * five bytes are kept for the header, so count starts and resets at 5. Callers write the payload;
 * encrypt then appends a MAC, feeding handshake bytes to the HandshakeDigest first through
 * flushBuffered. applyCipher encrypts the payload in place, and flushRecord fills the header,
 * hands the bytes to writeRecord and resets. flushedCount tracks how far the digest has read. When
 * the minimum version is V2_HELLO, a first-record ClientHello is rewritten into the SSLv2 hello
 * layout before it is sent.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLException;

class OutputRecord extends ByteArrayOutputStream implements SSLRecord {
   private HandshakeDigest transport;
   /**
    * Index in buf up to which bytes have gone to the handshake digest. It starts equal to count
    * (5), so header bytes are never digested.
    */
   private int flushedCount;
   /**
    * True until the first non-empty flushRecord. Only that record can be rewritten as an SSLv2
    * hello.
    */
   private boolean firstRecord;
   protected byte contentType;
   ProtocolVersion version;
   private ProtocolVersion minVersion;
   static final Debug debug;
   private static int[] v2CipherKinds;
   private static int[] v2CipherKeyBits;
   private static final String[] STRINGS;

   OutputRecord(byte contentType, int size) {
      super(size);
      this.version = ProtocolVersion.DEFAULT;
      this.minVersion = ProtocolVersion.DEFAULT_MIN;
      this.firstRecord = true;
      // room for the five byte record header
      this.count = 5;
      this.contentType = contentType;
      this.flushedCount = this.count;
   }

   OutputRecord(byte contentType) {
      this(contentType, initialSize(contentType));
   }

   /**
    * 539 bytes for change-cipher-spec and alert records, 16921 for all other types.
    */
   private static int initialSize(byte contentType) {
      return contentType != 20 && contentType != 21 ? 16921 : 539;
   }

   synchronized void setVersion(ProtocolVersion version) {
      this.version = version;
   }

   synchronized void setMinVersion(ProtocolVersion minVersion) {
      this.minVersion = minVersion;
   }

   @Override
   public synchronized void reset() {
      // super.reset sets count to 0. Restoring 5 keeps the header space reserved, and flushedCount
      // follows so the digest skips the header.
      super.reset();
      this.count = 5;
      this.flushedCount = this.count;
   }

   void setTransport(HandshakeDigest t) {
      // Only handshake records feed a digest. encrypt and flushRecord call transport without a
      // null check.
      assert this.contentType == 22;
      this.transport = t;
   }

   void flushBuffered() {
      // Sends buf[flushedCount..count) to the digest. For example, flushedCount 5 and count 45
      // send 40 bytes. Calling it again with no new writes sends nothing.
      int len = this.count - this.flushedCount;
      if (len > 0) {
         this.writeToTransport(this.buf, this.flushedCount, len);
         this.flushedCount = this.count;
      }
   }

   // Hands the bytes written since the last flush to the handshake digest.
   private void writeToTransport(byte[] buf, int off, int len) {
      if (debug != null && Debug.isOn(STRINGS[2])) {
         try {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(STRINGS[1] + len);
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            hd.encodeBuffer(new ByteArrayInputStream(buf, this.flushedCount, len), bOut);
            System.out.println(bOut.toString(STRINGS[0]));
         } catch (IOException e) {
         }
      }

      // Reads from this.flushedCount, which is the off value flushBuffered passes.
      this.transport.update(buf, this.flushedCount, len);
      this.flushedCount = this.count;
   }

   boolean isEmptyRecord() {
      return this.count == 5;
   }

   /**
    * True when the record is type 21 and holds at least two payload bytes, with the second payload
    * byte (buf[6]) equal to type.
    */
   boolean hasHandshakeType(byte type) {
      return this.count > 6 && this.contentType == 21 && this.buf[6] == type;
   }

   void encrypt(RecordMac ofc) throws IOException {
      // Handshake payload is digested before the MAC is appended, so MAC bytes never reach the
      // digest.
      if (this.contentType == 22) {
         this.flushBuffered();
      }

      if (ofc.size() != 0) {
         // The MAC covers buf[5..count), and write appends it, raising count.
         byte[] buffer = ofc.compute(this.contentType, this.buf, 5, this.count - 5, false);
         this.write(buffer);
      }

   }

   void applyCipher(RecordCipher secretCipher) {
      int payloadlen = this.count - 5;
      // encryptInPlace returns the new payload length, which may differ from the input length. If
      // it returns 128 for a 120-byte payload, count becomes 133.
      int fragmentSize = secretCipher.encryptInPlace(this.buf, 5, payloadlen, this.contentType);
      this.count = 5 + fragmentSize;
   }

   final int available() {
      // Room left under the 16384-byte payload cap. For example, count 1029 leaves 15360.
      return 16384 - (this.count - 5);
   }

   private void ensureCapacity(int newcount) {
      // Grows the array only when needed, keeping existing bytes. flushRecord uses it to prepend
      // queued bytes.
      if (newcount > this.buf.length) {
         this.buf = Arrays.copyOf(this.buf, newcount);
      }
   }

   final byte getContentType() {
      return this.contentType;
   }

   void flushRecord(OutputStream output, boolean backlog, ByteArrayOutputStream outBB) throws IOException {
      // A record with only the reserved header is not sent, and firstRecord stays set.
      if (this.count != 5) {
         int i = this.count - 5;
         if (i < 0) {
            throw new SSLException(STRINGS[10] + i);
         } else {
            if (debug != null && (Debug.isOn(STRINGS[8]) || Debug.isOn(STRINGS[5])) && (debug != null && Debug.isOn(STRINGS[8]) || this.getContentType() == 20)) {
               System.out.println(Thread.currentThread().getName() + STRINGS[6] + this.version + " " + InputRecord.contentName(this.getContentType()) + STRINGS[9] + i);
            }

            if (this.firstRecord && this.isClientHello()) {
               // Skips the 5-byte record header and 4-byte handshake header. shortBuffer[0..1] is
               // the client version, [2..33] the random, and [34] the session-id length.
               byte[] shortBuffer = new byte[i - 4];
               System.arraycopy(this.buf, 9, shortBuffer, 0, shortBuffer.length);
               this.convertClientHello(shortBuffer);
               // The digest is reset and refed from byte 2, so it sees the rewritten hello without
               // its two length bytes.
               this.transport.reset();
               this.flushedCount = 2;
               this.flushBuffered();
               if (debug != null && Debug.isOn(STRINGS[8])) {
                  System.out.println(Thread.currentThread().getName() + STRINGS[7] + STRINGS[9] + (this.count - 2));
               }
            } else {
               // Normal header: type, version, and payload length big-endian.
               this.buf[0] = this.contentType;
               this.buf[1] = this.version.major;
               this.buf[2] = this.version.minor;
               this.buf[3] = (byte)(i >> 8);
               this.buf[4] = (byte)i;
            }

            this.firstRecord = false;
            // Count of leading bytes that belong to queued data rather than this record.
            // writeRecord uses it only to choose which bytes to dump.
            int start = 0;
            if (backlog) {
               // In backlog mode the record is appended to outBB for later, not written to output.
               this.writeRecord(outBB, this.buf, 0, this.count, start);
            } else {
               // queued bytes go out in front of this record
               if (outBB != null && outBB.size() > 0) {
                  int bbSize = outBB.size();
                  this.ensureCapacity(this.count + bbSize);
                  // Shifts the record right by bbSize, then copies the queued bytes in front. For
                  // example, 10 queued bytes and a 50-byte record give count 60 and start 10.
                  System.arraycopy(this.buf, 0, this.buf, bbSize, this.count);
                  System.arraycopy(outBB.toByteArray(), 0, this.buf, 0, bbSize);
                  this.count += bbSize;
                  start = bbSize;
                  outBB.reset();
               }

               this.writeRecord(output, this.buf, 0, this.count, start);
            }

            // Clears the buffer for the next record of this type.
            this.reset();
         }
      }
   }

   void writeRecord(OutputStream output, byte[] b, int off, int len, int start) throws IOException {
      output.write(b, off, len);
      output.flush();
      if (debug != null && Debug.isOn(STRINGS[3])) {
         try {
            HexDumpEncoder hd = new HexDumpEncoder();
            // The dump skips the first start bytes, so only this record is shown.
            ByteBuffer bb = ByteBuffer.wrap(b, off + start, len - start);
            System.out.println(STRINGS[4] + bb.remaining());
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            hd.encodeBuffer(bb, bOut);
            System.out.println(bOut.toString(STRINGS[0]));
         } catch (IOException e) {
         }
      }

   }

   private boolean isClientHello() {
      // buf[5]==1 is the ClientHello handshake type. buf[43] is shortBuffer[34], the session-id
      // length, so only hellos with no session id are converted.
      return this.firstRecord && this.minVersion == ProtocolVersion.V2_HELLO && this.contentType == 22 && this.buf[5] == 1 && this.buf[43] == 0;
   }

   // Rebuilds the buffered ClientHello in the SSLv2 hello layout.
   private void convertClientHello(byte[] shortBuffer) throws SSLException {
      // Because the session id is empty, the cipher-suite length sits at positions 35-36 and the
      // suites follow. Specs are written from buf[11].
      int pos = 34;
      int sessIdLen = shortBuffer[pos];
      pos += sessIdLen + 1;
      int suitesLen = (shortBuffer[pos++] & 255) << 8;
      suitesLen += shortBuffer[pos++] & 255;
      int numCipherSuites = suitesLen / 2;
      int cipherSpecsLen = 0;
      this.count = 11;

      for(int i = 0; i < numCipherSuites; ++i) {
         cipherSpecsLen += this.writeCipherSpec(shortBuffer[pos++], shortBuffer[pos++]);
      }

      // SSLv2 hello fields: message type 1, version, cipher-spec length, a zero session-id length,
      // and a challenge length of 32 filled from the client random.
      this.buf[2] = 1;
      this.buf[3] = shortBuffer[0];
      this.buf[4] = shortBuffer[1];
      this.buf[5] = (byte)(cipherSpecsLen >>> 8);
      this.buf[6] = (byte)cipherSpecsLen;
      this.buf[7] = 0;
      this.buf[8] = 0;
      this.buf[9] = 0;
      this.buf[10] = 32;
      System.arraycopy(shortBuffer, 2, this.buf, this.count, 32);
      this.count += 32;
      // The SSLv2 length excludes its own two bytes. For example, two suites with one mapped give
      // specs of 9 bytes: count 11+9+32=52, length 50, header bytes 0x80 0x32, and count back to
      // 52.
      this.count -= 2;
      // two byte SSLv2 length with the high bit set
      this.buf[0] = (byte)(this.count >>> 8);
      this.buf[0] |= 0x80;
      this.buf[1] = (byte)this.count;
      this.count += 2;
   }

   // Writes a cipher suite as a three byte spec, plus a mapped spec where the tables have one.
   private int writeCipherSpec(byte t1, byte t2) {
      // Returns the bytes written. The mapping is looked up by the second suite byte alone. For
      // example, t2=3 writes 00 t1 03 followed by 02 00 80 and returns 6.
      this.buf[this.count++] = 0;
      this.buf[this.count++] = t1;
      this.buf[this.count++] = t2;
      if ((t2 & 255) <= 10 && v2CipherKinds[t2] != -1) {
         this.buf[this.count++] = (byte)v2CipherKinds[t2];
         this.buf[this.count++] = 0;
         this.buf[this.count++] = (byte)v2CipherKeyBits[t2];
         return 6;
      } else {
         return 3;
      }
   }

   static {
      String[] table = new String[11];
      String[] target = table;
      int index = 0;
      String encoded = "";
      int state = -1;

      decoding:
      while(true) {
         String decoded = decodeString(decodeChars(encoded));
         switch(state) {
         case 0:
            target[index] = decoded;
            target = table;
            index = 2;
            encoded = "";
            state = 1;
            break;
         case 1:
            target[index] = decoded;
            target = table;
            index = 3;
            encoded = "";
            state = 2;
            break;
         case 2:
            target[index] = decoded;
            target = table;
            index = 4;
            encoded = "";
            state = 3;
            break;
         case 3:
            target[index] = decoded;
            target = table;
            index = 5;
            encoded = "";
            state = 4;
            break;
         case 4:
            target[index] = decoded;
            target = table;
            index = 6;
            encoded = "";
            state = 5;
            break;
         case 5:
            target[index] = decoded;
            target = table;
            index = 7;
            encoded = "";
            state = 6;
            break;
         case 6:
            target[index] = decoded;
            target = table;
            index = 8;
            encoded = "";
            state = 7;
            break;
         case 7:
            target[index] = decoded;
            target = table;
            index = 9;
            encoded = "";
            state = 8;
            break;
         case 8:
            target[index] = decoded;
            target = table;
            index = 10;
            encoded = "";
            state = 9;
            break;
         case 9:
            target[index] = decoded;
            STRINGS = table;
            debug = Debug.getInstance(decodeString(decodeChars("")));
            // Both tables are indexed by the second cipher-suite byte, 0 to 10. A value of -1
            // means no SSLv2 spec is added.
            v2CipherKinds = new int[]{-1, -1, -1, 2, 1, -1, 4, 5, -1, 6, 7};
            v2CipherKeyBits = new int[]{-1, -1, -1, 128, 128, -1, 128, 128, -1, 64, 192};
            break decoding;
         default:
            target[index] = decoded;
            target = table;
            index = 1;
            encoded = "";
            state = 0;
         }
      }
   }

   private static char[] decodeChars(String text) {
      char[] chars = text.toCharArray();
      if (chars.length == 1) {
         chars[0] ^= 37;
         return chars;
      } else {
         return chars;
      }
   }

   private static String decodeString(char[] chars) {
      int index = 0;
      char[] target = chars;
      int flag;
      if (chars.length == 1) {
         flag = 0;
      } else {
         flag = 1;
      }

      while(true) {
         if (flag == 0) {
            char[] current = target;
            int position = index;

            while(true) {
               current[position] = (char)(current[position] ^ (index % 5 == 0 ? 81 : (index % 5 == 1 ? 125 : (index % 5 == 2 ? 123 : (index % 5 == 3 ? 14 : 37)))));
               ++index;
               if ((flag = chars.length) != 0) {
                  flag = 1;
                  break;
               }

               current = target;
               position = flag;
            }
         }

         if ((flag = chars.length) <= index) {
            return (new String(target)).intern();
         }

         flag = 0;
      }
   }
}
