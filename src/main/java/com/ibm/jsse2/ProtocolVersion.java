package com.ibm.jsse2;

/**
 * An SSL/TLS protocol version. {@code id} is (major << 8) | minor; {@code rank} is the major
 * version, which decides whether a record's version can be read at all.
 */
final class ProtocolVersion {

    static final ProtocolVersion UNKNOWN = new ProtocolVersion(0, 0, "NONE");
    static final ProtocolVersion V2_HELLO = new ProtocolVersion(0, 2, "SSLv2Hello");
    private static final ProtocolVersion SSL30 = new ProtocolVersion(3, 0, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(3, 1, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(3, 2, "TLSv1.1");
    private static final ProtocolVersion TLS12 = new ProtocolVersion(3, 3, "TLSv1.2");

    /** The oldest version whose records are read. */
    static final ProtocolVersion MINIMUM = SSL30;
    /** The newest version; a record of a later major version is refused. */
    static final ProtocolVersion MAXIMUM = TLS12;
    /** The version written by default. */
    static final ProtocolVersion DEFAULT = TLS12;
    /** The lowest version enabled by default. */
    static final ProtocolVersion DEFAULT_MIN = TLS10;
    /** The first version that negotiates signature algorithms. */
    static final ProtocolVersion SIGNATURE_ALGORITHMS_VERSION = TLS12;

    private static final ProtocolVersion[] KNOWN = { V2_HELLO, SSL30, TLS10, TLS11, TLS12 };

    final byte major;
    final byte minor;
    final int id;
    final int rank;
    private final String name;

    private ProtocolVersion(int major, int minor, String name) {
        this.major = (byte) major;
        this.minor = (byte) minor;
        this.id = ((major & 0xFF) << 8) | (minor & 0xFF);
        this.rank = major & 0xFF;
        this.name = name;
    }

    static ProtocolVersion of(byte major, byte minor) {
        int id = ((major & 0xFF) << 8) | (minor & 0xFF);
        for (ProtocolVersion v : KNOWN) {
            if (v.id == id) {
                return v;
            }
        }
        return new ProtocolVersion(major, minor, "Unknown-" + (major & 0xFF) + "." + (minor & 0xFF));
    }

    /** The version of a protocol name such as a session's getProtocol(). */
    static ProtocolVersion valueOf(String name) {
        for (ProtocolVersion v : KNOWN) {
            if (v.name.equals(name)) {
                return v;
            }
        }
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    @Override
    public String toString() {
        return name;
    }
}
