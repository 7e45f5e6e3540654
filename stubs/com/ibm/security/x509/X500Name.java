// Stand-in for the platform's X.500 name class, which is not available here: parses the DER
// encoding of a distinguished name and finds its attributes by OID.
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class X500Name {
    public static final String commonName_oid = "2.5.4.3";

    private static final int SEQUENCE = 0x30;
    private static final int SET = 0x31;
    private static final int OID = 0x06;

    /** The name's attributes as OID and value, most significant first as in the encoding. */
    private final List<String> oids = new ArrayList<String>();
    private final List<DerValue> values = new ArrayList<DerValue>();

    private byte[] der;
    private int pos;

    public X500Name(byte[] der) throws IOException {
        this.der = der;
        int end = enter(SEQUENCE, der.length);
        while (pos < end) {
            int setEnd = enter(SET, end);
            while (pos < setEnd) {
                int avaEnd = enter(SEQUENCE, setEnd);
                int oidEnd = enter(OID, avaEnd);
                byte[] oid = Arrays.copyOfRange(der, pos, oidEnd);
                pos = oidEnd;
                int tag = der[pos] & 0xFF;
                int valueEnd = enter(tag, avaEnd);
                oids.add(oidString(oid));
                values.add(new DerValue(tag, Arrays.copyOfRange(der, pos, valueEnd)));
                pos = avaEnd;
            }
        }
        this.der = null;
    }

    /** The value of the last (most specific) attribute of the given type, or null. */
    public DerValue findMostSpecificAttribute(String oid) {
        for (int i = oids.size() - 1; i >= 0; i--) {
            if (oids.get(i).equals(oid)) {
                return values.get(i);
            }
        }
        return null;
    }

    /** Reads the tag and length of a value, leaves pos at its content and returns its end. */
    private int enter(int tag, int limit) throws IOException {
        if (pos + 2 > limit || (der[pos] & 0xFF) != tag) {
            throw new IOException("Invalid X.500 name encoding at offset " + pos);
        }
        pos++;
        int length = der[pos++] & 0xFF;
        if (length > 0x80) {
            int octets = length - 0x80;
            length = 0;
            for (int i = 0; i < octets && pos < limit; i++) {
                length = (length << 8) | (der[pos++] & 0xFF);
            }
        }
        if (length < 0 || pos + length > limit) {
            throw new IOException("Invalid X.500 name length at offset " + pos);
        }
        return pos + length;
    }

    private static String oidString(byte[] oid) {
        StringBuilder sb = new StringBuilder();
        long value = 0;
        for (int i = 0; i < oid.length; i++) {
            value = (value << 7) | (oid[i] & 0x7F);
            if ((oid[i] & 0x80) == 0) {
                if (sb.length() == 0) {
                    int first = (int) Math.min(value / 40, 2);
                    sb.append(first).append('.').append(value - 40L * first);
                } else {
                    sb.append('.').append(value);
                }
                value = 0;
            }
        }
        return sb.toString();
    }
}
