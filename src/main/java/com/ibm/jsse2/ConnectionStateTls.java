package com.ibm.jsse2;

/**
 * The state of a connection at TLS 1.0 or later.
 */
final class ConnectionStateTls {

    /** The ProtocolPolicy level (Suite B) in force when the state was made. */
    final int securityLevel;

    ConnectionStateTls(int securityLevel) {
        this.securityLevel = securityLevel;
    }
}
