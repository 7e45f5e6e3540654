package com.ibm.jsse2;

/**
 * The security policy in force, read from system properties: {@code tls.policy.mode} 0 (none),
 * 1 (SP 800-131A strict) or 2 (SP 800-131A transition), and {@code tls.policy.level} 0 (none),
 * 1 (Suite B 128) or 2 (Suite B 192).
 */
final class ProtocolPolicy {

    private ProtocolPolicy() {
    }

    static int getMode() {
        return Integer.getInteger("tls.policy.mode", 0);
    }

    static int getLevel() {
        return Integer.getInteger("tls.policy.level", 0);
    }
}
