/*
 * Checks each certificate of a chain against one of four modes and optional algorithm constraints.
 * It returns false at the first certificate whose key is refused by the constraints, whose key
 * size is too small for the mode, or whose signature algorithm name the mode bars. An empty chain
 * returns true.
 */
package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Checks a certificate chain's key sizes and signature algorithms against NIST SP 800-131A
 * (strict or transition) or Suite B (128 or 192 bit security).
 */
public final class ConstraintChecks {

    public enum ConstraintMode { SP800_131_STRICT, SP800_131_TRANS, SUITEB_128, SUITEB_192 }

    private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);

    private ConstraintChecks() {
    }

    /** Whether every certificate's key and signature meet the mode and the constraints. */
    public static boolean check(X509Certificate[] chain, ConstraintMode mode, AlgorithmConstraints constraints) {
        for (X509Certificate cert : chain) {
            PublicKey key = cert.getPublicKey();
            if (constraints != null && !constraints.permits(SIGNATURE, key)) {
                return false;
            }
            // The name is upper-cased with a fixed locale before comparison, so "SHA256withECDSA"
            // matches "SHA256WITHECDSA" whatever the default locale is.
            if (!keyAllowed(key, mode) || !signatureAllowed(cert.getSigAlgName().toUpperCase(Locale.ENGLISH), mode)) {
                return false;
            }
        }
        return true;
    }

    /**
     * For example, a 1024-bit RSA key fails strict mode but passes transition mode, and under
     * either Suite B mode any key that is not EC fails.
     */
    private static boolean keyAllowed(PublicKey key, ConstraintMode mode) {
        int size = KeyUtil.getKeySize(key);
        boolean ec = key instanceof ECPublicKey;
        switch (mode) {
            case SP800_131_STRICT:
                return ec ? size >= 224 : size >= 2048;
            case SP800_131_TRANS:
                return ec ? size >= 160 : size >= 1024;
            case SUITEB_128:
                return ec && (size == 256 || size == 384);
            default:
                // SUITEB_192 is the only mode left for default, and it takes P-384 sized EC keys
                // alone.
                return ec && size == 384;
        }
    }

    private static boolean signatureAllowed(String algorithm, ConstraintMode mode) {
        switch (mode) {
            case SP800_131_STRICT:
                // The SP 800-131 modes match by prefix, and the Suite B modes match exact names.
                return !algorithm.startsWith("MD") && !algorithm.startsWith("SHA1");
            case SP800_131_TRANS:
                return !algorithm.startsWith("MD");
            case SUITEB_128:
                return algorithm.equals("SHA256WITHECDSA") || algorithm.equals("SHA384WITHECDSA");
            default:
                return algorithm.equals("SHA384WITHECDSA");
        }
    }
}
