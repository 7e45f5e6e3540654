/*
 * Validates X.509 certificate chains through one entry point, while subclasses supply the
 * chain-checking algorithm through validateChain. The static getInstance factories choose a
 * subclass by comparing a variant string. A collection of anchors, given directly or read from a
 * key store, suits either variant, while PKIX builder parameters suit only the PKIX variant. The
 * constructor stores the variant and builds a purpose checker from the identity type and variant.
 * Every validate overload ends in the four-argument form, which runs validateChain and then
 * applies the purpose checker to the end certificate.
 */
package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Certificate chain validator abstraction.
 */
public abstract class CertificateChainValidator {

    /** Variant backed by a collection of trusted certificates */
    public static final String TYPE_COLLECTION = decode("");

    /**
     * Set once by the constructor from the value each subclass passes in.
     */
    final String variant;

    /** Check applied to the end certificate of a validated chain */
    final CertificatePurposeChecker validator;

    /**
     * The returned array is what validate hands back, and validate treats its index 0 as the end
     * certificate; the overloads may pass null for the anchors, the constraints and the context.
     */
    abstract X509Certificate[] validateChain(X509Certificate[] unverifiedChain,
        Collection<X509Certificate> anchoredCerts,
        AlgorithmConstraints constraints,
        Object ioContext)
    throws CertificateException;

    /**
     * A zero-length array holds no state that could change, so a single shared instance can be
     * reused.
     */
    static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];

    public static CertificateChainValidator getInstance(String variant,
                                                        String idType,
                                                        KeyStore truststore)
    {
        // Reduces the key store to a certificate collection so that both factory paths share the
        // same variant dispatch below.
        Collection<X509Certificate> anchors =
            KeyStoreCertificates.getCertificates(truststore);
        return getInstance(variant, idType, anchors);
    }

    public static CertificateChainValidator getInstance(String variant,
                                                        String idType,
                                                    Collection<X509Certificate> anchors)
    {
        // The variant is the receiver of equals, so a null variant raises NullPointerException
        // instead of IllegalArgumentException; the collection variant is tested before PKIX.
        if (variant.equals(TYPE_COLLECTION)) {
            return new CertificateUtil(idType, anchors);
        } else if (variant.equals(TYPE_PKIX)) {
            return new CertChainBuilder(idType, anchors);
        } else {
            throw new IllegalArgumentException(messages[1] + variant);
        }
    }

    public static CertificateChainValidator getInstance(String variant,
                                                    String idType,
                                                    PKIXBuilderParameters params)
    {
        // Builder parameters are accepted only for the PKIX variant; any other variant is rejected
        // before a subclass is constructed.
        if (!variant.equals(TYPE_PKIX)) {
            throw new IllegalArgumentException(messages[0]);
        }
        return new CertChainBuilder(idType, params);
    }

    CertificateChainValidator(String idType, String variant) {
        this.variant = variant;
        // Built once per instance, so every validate call reuses the same checker for this
        // identity type and variant.
        this.validator = CertificatePurposeChecker.create(idType, variant);
    }

    public final X509Certificate[] validate(
                                        X509Certificate[] unverifiedChain)
    throws CertificateException
    {
        return validate(unverifiedChain, null, null);
    }

    public final X509Certificate[] validate(
                                        X509Certificate[] unverifiedChain,
                                        Collection<X509Certificate> anchorCerts)
    throws CertificateException
    {
        return validate(unverifiedChain, anchorCerts, null);
    }

    public final X509Certificate[] validate(
                                        X509Certificate[] unverifiedChain,
                                        Collection<X509Certificate> anchorCerts,
                                        Object ioContext)
    throws CertificateException
    {
        // Passes null constraints on, so the subclass receives no algorithm constraints on this
        // path.
        return validate(unverifiedChain, anchorCerts, null, ioContext);
    }

    public final X509Certificate[] validate(
                                        X509Certificate[] unverifiedChain,
                                        Collection<X509Certificate> anchorCerts,
                                        AlgorithmConstraints constraints,
                                        Object ioContext)
    throws CertificateException
    {
        X509Certificate[] verifiedChain =
            validateChain(unverifiedChain, anchorCerts, constraints, ioContext);

        // The purpose check runs only for chains longer than one: a three-certificate result calls
        // verify on element 0, while a one-element result is returned without it.
        if (verifiedChain.length > 1) {
            validator.verify(verifiedChain[0], ioContext);
        }
        return verifiedChain;
    }

    /**
     * Get the trusted certs used in this instances for validation.
     *
     * @return a collection of X509Certificates.
     */
    public abstract Collection<X509Certificate> getTrustAnchors();

    /**
     * Validation date.
     */
    @Deprecated
    volatile Date validationDate;

    @Deprecated
    public void setValidationDate(Date validationDate) {
        // The field is volatile, so a date written here by one thread is visible to validations
        // running on another.
        this.validationDate = validationDate;
    }

    /** Variant backed by PKIX builder parameters */
    public static final String TYPE_PKIX = decode("");

    public static final String ALGORITHM_NAME = decode("");

    public static final String PROPERTY_NAME = decode("");

    public static final String OPTION_NAME = decode("");

    public static final String SECURITY_PROPERTY = decode("");

    public static final String CONFIG_PATH = decode("");

    public static final String DEFAULT_PROVIDER = decode("");

    static public final String FALLBACK_NAME = decode("");

    /** Decodes a string hidden with a repeating five-value XOR key. */
    private static String decode(String encoded) {
        // Each character is XORed with key[index % 5], so the key repeats every five characters;
        // index 7, for example, uses key[2], which is 72. The result is interned, so equal decoded
        // strings share one pooled instance.
        int[] key = {39, 75, 72, 37, 3};
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ key[index % 5]);
        }
        return new String(chars).intern();
    }

    /** Messages used in exceptions */
    private static final String[] messages = {
            decode(""), decode("")
    };
}
