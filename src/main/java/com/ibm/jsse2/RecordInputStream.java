/*
 * Exposes a ConnectionSocket's decrypted application data as an InputStream. Each read drains the
 * current InputRecord. When the record is empty, it asks the socket for the next one, looping past
 * records that yield no bytes. Closed input gives -1, and any exception during reading goes to the
 * socket's handleException, after which the read returns -1. A static flag, set once from a system
 * property when the class loads, decides whether available() also counts the socket's pending
 * bytes.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

class RecordInputStream extends InputStream {
   private ConnectionSocket source;
   /**
    * One record object is reused for every record, and readRecord refills it.
    */
   InputRecord plaintext = new InputRecord();
   private final byte[] singleByte = new byte[1];
   /**
    * Shared by all instances; its contents are never read, since skip only discards into it.
    */
   private static final byte[] skipBuffer = new byte[1024];
   private static final Debug debug;
   private static boolean remainderEnabled;
   private static final String[] STRINGS;

   RecordInputStream(ConnectionSocket source) {
      this.source = source;
   }

   @Override
   public int available() throws IOException {
      // Returns 0 when input is closed or no valid record is held. Otherwise it returns the bytes
      // left in the current record, plus the socket's pending bytes when remainderEnabled is set.
      return !this.source.isInputClosed() && this.plaintext.isValid() ? this.plaintext.available() + (remainderEnabled ? this.source.pendingBytes() : 0) : 0;
   }

   @Override
   public synchronized int read() throws IOException {
      // A result of 0 or -1 maps to end of stream. A byte is masked into 0 to 255.
      return this.read(this.singleByte, 0, 1) <= 0 ? -1 : this.singleByte[0] & 255;
   }

   @Override
   public synchronized int read(byte[] b, int off, int len) throws IOException {
      if (b == null) {
         throw new NullPointerException();
      } else if (off >= 0 && len >= 0 && len <= b.length - off) {
         if (this.source.isInputClosed()) {
            return -1;
         } else {
            try {
               while(true) {
                  // An exhausted record triggers a blocking read of the next one. Closed input
                  // after that read ends the stream.
                  if (this.plaintext.available() == 0) {
                     this.source.readRecord(this.plaintext);
                     if (this.source.isInputClosed()) {
                        return -1;
                     }
                  } else {
                     int howmuch = Math.min(len, this.plaintext.available());
                     int amountRead = this.plaintext.read(b, off, howmuch);
                     // A zero-length request returns 0, but only once a record with data is
                     // present.
                     if (len == 0 && amountRead == 0) {
                        return 0;
                     }

                     if (amountRead == 0 && debug != null && Debug.isOn(STRINGS[1])) {
                        System.out.println(STRINGS[0]);
                     }

                     // Zero bytes from a non-empty record loops back rather than returning 0.
                     if (amountRead != 0) {
                        return amountRead;
                     }
                  }
               }
            } catch (Exception e) {
               // If handleException returns normally, the read reports end of stream.
               this.source.handleException(e);
               return -1;
            }
         }
      } else {
         throw new IndexOutOfBoundsException();
      }
   }

   @Override
   public synchronized long skip(long n) throws IOException {
      long skipLen;
      int len;
      // Reads at most 1024 bytes per pass until n is used up or a read returns nothing. For
      // example, n=2500 reads 1024, 1024, then 452. When n is 0 or less, skip returns 0.
      for(skipLen = 0L; n > 0L; skipLen += len) {
         len = (int)Math.min(n, skipBuffer.length);
         len = this.read(skipBuffer, 0, len);
         if (len <= 0) {
            break;
         }

         n -= len;
      }

      return skipLen;
   }

   @Override
   public void close() throws IOException {
      // Closes the whole connection, not just the input side.
      this.source.close();
   }

   static {
      String[] table = new String[2];
      String[] target = table;
      int index = 0;
      String encoded = "";
      int state = -1;

      decoding:
      while(true) {
         String decoded = decodeString(decodeChars(encoded));
         switch(state) {
         case 0: {
            target[index] = decoded;
            STRINGS = table;
            debug = Debug.getInstance(decodeString(decodeChars("")));
            // The property is read inside doPrivileged, so the lookup runs with this class's
            // permissions.
            String setting = AccessController.doPrivileged(new PropertyAction());
            // a matching system property adds the socket's pending bytes to available()
            if (decodeString(decodeChars("")).equalsIgnoreCase(setting)) {
               if (debug != null && Debug.isOn(STRINGS[1])) {
                  System.out.println(decodeString(decodeChars("")));
               }

               remainderEnabled = true;
            } else {
               remainderEnabled = false;
            }

            break decoding;
         }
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
         chars[0] ^= 119;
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
               current[position] = (char)(current[position] ^ (index % 5 == 0 ? 31 : (index % 5 == 1 ? 52 : (index % 5 == 2 ? 26 : (index % 5 == 3 ? 55 : 119)))));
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

   // Reads a system property with a default value.
   private static final class PropertyAction implements PrivilegedAction<String> {
      private static final String[] STRINGS;

      static {
         String[] table = new String[2];
         String[] target = table;
         int index = 0;
         String encoded = "";
         int state = -1;

         decoding:
         while(true) {
            String decoded = decode(encoded.toCharArray());
            switch(state) {
            case 0:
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

      @Override
      public String run() {
         // Returns the named property, or the table's second entry when the property is unset.
         return System.getProperties().getProperty(STRINGS[0], STRINGS[1]);
      }

      private static String decode(char[] chars) {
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
                  current[position] = (char)(current[position] ^ (index % 5 == 0 ? 32 : (index % 5 == 1 ? 96 : (index % 5 == 2 ? 75 : (index % 5 == 3 ? 32 : 119)))));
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
}
