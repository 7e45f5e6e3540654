package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * A class that abstracts out certain kinds of arrays of bytes,
 * providing common, built-in operations for manipulating and managing these
 * objects.
 */
final class OpaqueBytes {

    private byte[] bytes;
    private static final String separator;

    // decode the obfuscated separator used by toString
    static {
        char[] chars = "".toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 68;
                    break;
                case 1:
                    mask = 40;
                    break;
                case 2:
                    mask = 126;
                    break;
                case 3:
                    mask = 39;
                    break;
                default:
                    mask = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        separator = new String(chars).intern();
    }

    // called to instantiate a random byte[]
    OpaqueBytes(boolean generateRandom, SecureRandom generator) {
        if (generateRandom) {
            bytes = new RandomBytesGenerator(generator).bytes;
        } else
            bytes = new byte[0];
    }

    // called to instantiate an existing byte[]
    OpaqueBytes(byte[] b) {
        bytes = b;
    }

    int size() {
        return bytes.length;
    }

    // Returns a copy of the underlying bytes
    byte[] getBytes() {
        return bytes.clone();
    }

    public String toString() {
        int max = bytes.length;
        StringBuffer sb = new StringBuffer(2 * max + 10);

        sb.append("{");
        for (int i = 0; i < max; i++) {
            sb.append(0xFF & bytes[i]);
            if (i != max - 1)
                sb.append(separator);
        }
        sb.append("}");
        return sb.toString();
    }

    // Add the byte values (bytes are signed)
    public int hashCode() {
        int retval = 0;
        for (int i = 0; i < bytes.length; i++) {
            retval += bytes[i];
        }
        return retval;
     }

    public boolean equals(Object obj) {

        if (!(obj instanceof OpaqueBytes))
            return false;

        byte[] otherbytes = ((OpaqueBytes)obj).getBytes();

        if (otherbytes.length != bytes.length)
            return false;

        for (int i = 0; i < bytes.length; i++)
            if (otherbytes[i] != bytes[i])
                return false;

        return true;
    }
}
