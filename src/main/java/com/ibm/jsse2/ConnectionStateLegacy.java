package com.ibm.jsse2;

/**
 * The state of a connection at a version before TLS 1.0.
 */
final class ConnectionStateLegacy {

    /** The ProtocolPolicy level (Suite B) in force when the state was made. */
    final int securityLevel;

    ConnectionStateLegacy(int securityLevel) {
        this.securityLevel = securityLevel;
    }
}
