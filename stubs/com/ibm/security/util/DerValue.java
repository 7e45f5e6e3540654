// Stand-in for the platform's DER value class, which is not available here: one DER-encoded value
// (its tag and content octets), with the string types of X.500 names read by getAsString().
package com.ibm.security.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class DerValue {
    private final int tag;
    private final byte[] content;

    public DerValue(int tag, byte[] content) {
        this.tag = tag;
        this.content = content.clone();
    }

    /** The value as a string, or null when its type is not a string type. */
    public String getAsString() throws IOException {
        Charset charset;
        switch (tag) {
            case 0x0C: // UTF8String
                charset = StandardCharsets.UTF_8;
                break;
            case 0x13: // PrintableString
            case 0x14: // T61String
            case 0x16: // IA5String
                charset = StandardCharsets.ISO_8859_1;
                break;
            case 0x1E: // BMPString
                charset = StandardCharsets.UTF_16BE;
                break;
            case 0x1C: // UniversalString
                charset = Charset.forName("UTF-32BE");
                break;
            default:
                return null;
        }
        return new String(content, charset);
    }
}
