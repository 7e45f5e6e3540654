package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A certificate chain that could not be validated.
 */
public class ChainException extends CertificateException {

    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_MESSAGE = "No trusted certificate found";

    /** Reason: a certificate may not be used for the purpose checked. */
    public static final int INVALID_USAGE = 1;

    /** The reason, 0 when none is given. */
    final int reason;
    /** The certificate that failed, or null. */
    final transient X509Certificate certificate;

    public ChainException(String message) {
        this(message, 0, null);
    }

    public ChainException(String message, Throwable cause) {
        super(message, cause);
        this.reason = 0;
        this.certificate = null;
    }

    public ChainException(String message, int reason, X509Certificate certificate) {
        super(message);
        this.reason = reason;
        this.certificate = certificate;
    }
}
