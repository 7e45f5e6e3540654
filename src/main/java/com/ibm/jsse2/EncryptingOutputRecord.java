/*
 * Builds outgoing TLS records for an SSLEngine connection. Each finished record is copied into a
 * new ByteBuffer and queued on the engine's writer instead of being written to a stream.
 * Change-cipher-spec, alert and handshake content collects in the inherited byte array and goes
 * out through sendRecord, which uses the OutputRecord steps to MAC, encrypt and frame it.
 * Application data is framed in place inside a caller's FragmentBuffer by writeFragments and
 * writeFragment: they reserve a 5-byte header, gather the payload, append the MAC, encrypt, then
 * fill in the header. The pending flag is set by markPending and cleared only by flush.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class EncryptingOutputRecord extends OutputRecord {
   /**
    * Writer that receives every finished record. It is taken from the engine at construction.
    */
   private RecordWriter connection;
   private SSLEngineImpl connContext;
   private boolean pending = false;
   private static final String[] STRINGS;

   EncryptingOutputRecord(byte contentType, SSLEngineImpl cc) {
      // payloadLimit runs before the superclass constructor, so an unknown content type throws
      // before any buffer is allocated.
      super(contentType, payloadLimit(contentType));
      this.connection = cc.writer;
      this.connContext = cc;
   }

   /**
    * Initial buffer size per content type. It is 539 for change-cipher-spec (20) and alert (21),
    * and 16921 for handshake (22). It is 0 for application data (23), whose records are built in a
    * FragmentBuffer by writeFragments. Any other type throws.
    */
   private static int payloadLimit(byte type) {
      switch (type) {
         case 20:
         case 21:
            return 539;
         case 22:
            return 16921;
         case 23:
            return 0;
         default:
            throw new RuntimeException(STRINGS[5] + type);
      }
   }

   void markPending() {
      this.pending = true;
   }

   /**
    * Nothing is written here, because records are already queued when writeRecord runs. Flushing
    * only clears the pending mark.
    */
   @Override
   public void flush() throws IOException {
      this.pending = false;
   }

   boolean isPending() {
      return this.pending;
   }

   /**
    * On entry, position..limit is the payload. With a MAC, the limit grows by the MAC length and
    * the MAC bytes are put at the current position. With a zero-size MAC, the position jumps to
    * the limit. In both branches the position ends after the last byte to encrypt, and
    * writeFragment turns that position into the new limit.
    */
   private void appendMac(RecordMac ofc, ByteBuffer bb) throws IOException {
      if (ofc.size() != 0) {
         byte[] buffer = ofc.computeBuffer(this.getContentType(), bb, false);
         bb.limit(bb.limit() + buffer.length);
         bb.put(buffer);
      } else {
         bb.position(bb.limit());
      }

   }

   void applyCipherTo(RecordCipher secretCipher, ByteBuffer bb) {
      secretCipher.encryptBuffer(bb, this.contentType);
   }

   @Override
   void writeRecord(OutputStream output, byte[] b, int off, int len, int start) throws IOException {
      // ByteBuffer.allocate plus put copies the bytes. Later resets of the inherited array
      // therefore cannot alter the queued record. The copy is flipped so the writer reads it from
      // index 0.
      ByteBuffer bb = ByteBuffer.allocate(len).put(b, off, len).flip();
      this.connection.enqueue(bb);
   }

   /**
    * Only types 20 to 22 are sent this way. A record holding just the reserved header sends
    * nothing. Order matters: encrypt appends the MAC (and first feeds handshake bytes to the
    * digest), applyCipher encrypts in place, and flushRecord writes the header and passes the
    * bytes to writeRecord. The null stream is fine because writeRecord here queues on the writer.
    */
   void sendRecord(RecordMac ofc, RecordCipher secretCipher) throws IOException {
      switch (this.getContentType()) {
         case 20:
         case 21:
         case 22:
            if (!this.isEmptyRecord()) {
               this.encrypt(ofc);
               this.applyCipher(secretCipher);
               this.flushRecord(null, false, null);
            }
            break;
         default:
            throw new RuntimeException(STRINGS[0]);
      }

   }

   void writeFragments(FragmentBuffer fb, RecordMac ofc, RecordCipher secretCipher) throws IOException {
      assert this.getContentType() == 23;

      // An empty fragment buffer produces no record, not even the split byte.
      if (fb.remaining() == 0) {
         return;
      }

      int howmuch;
      // a one byte fragment goes first when the context asks for split records
      if (this.connContext.needsSplit(secretCipher, this.version)) {
         this.writeFragment(fb, ofc, secretCipher, 1);
         fb.refresh();
         // After the one-byte record, the next record is capped at 15846 bytes rather than the
         // usual 16384.
         howmuch = Math.min(fb.remaining(), 15846);
      } else {
         howmuch = Math.min(fb.remaining(), 16384);
      }

      // When the split record took the only byte, no second record is written.
      if (howmuch > 0) {
         this.writeFragment(fb, ofc, secretCipher, howmuch);
      }
   }

   /**
    * Frames one record starting at the buffer's current position p. Content starts at p+5, then
    * howmuch bytes are gathered, the MAC is appended, and the cipher runs from p+5. The payload
    * length is read from the limit after encryption, so cipher expansion is counted. For example,
    * with p=0, howmuch=100 and a 20-byte MAC, the limit is 125 before encryption; if it stays 125,
    * the length bytes are 0x00 0x78. The original limit is restored at the end.
    */
   void writeFragment(FragmentBuffer fb, RecordMac ofc, RecordCipher secretCipher, int howmuch) throws IOException {
      ByteBuffer bb = fb.buffer;
      int beginHeaderPos = bb.position();
      int endOfBuffer = bb.limit();
      int contentBegins = beginHeaderPos + 5;
      bb.position(contentBegins);
      fb.gather(howmuch);
      bb.limit(bb.position());
      bb.position(contentBegins);
      this.appendMac(ofc, bb);
      bb.limit(bb.position());
      bb.position(contentBegins);
      this.applyCipherTo(secretCipher, bb);
      if (debug != null && (Debug.isOn(STRINGS[2]) || Debug.isOn(STRINGS[4])) && (debug != null && Debug.isOn(STRINGS[2]) || this.getContentType() == 20)) {
         System.out.println(Thread.currentThread().getName() + STRINGS[1] + this.version + " " + InputRecord.contentName(this.getContentType()) + STRINGS[3] + howmuch);
      }

      int payloadLength = bb.limit() - contentBegins;
      // Absolute puts fill the header without moving the position left by encryption.
      bb.put(beginHeaderPos, this.getContentType());
      bb.put(beginHeaderPos + 1, this.version.major);
      bb.put(beginHeaderPos + 2, this.version.minor);
      // The record length is stored big-endian across two bytes.
      bb.put(beginHeaderPos + 3, (byte)(payloadLength >> 8));
      bb.put(beginHeaderPos + 4, (byte)payloadLength);
      bb.limit(endOfBuffer);
   }

   static {
      String[] table = new String[6];
      String[] target = table;
      int index = 0;
      String encoded = "";
      int state = -1;

      decoding:
      while(true) {
         String decoded = decodeString(encoded.toCharArray());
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
            STRINGS = table;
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
               current[position] = (char)(current[position] ^ (index % 5 == 0 ? 67 : (index % 5 == 1 ? 85 : (index % 5 == 2 ? 47 : (index % 5 == 3 ? 32 : 8)))));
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
