/*
 * Validates a presented chain against a collection of trusted certificates. It walks the chain
 * from index 0, checking each certificate's validity at the validation date and its signature
 * algorithm and key against the constraints. It stops when a certificate is itself an anchor, or
 * when an anchor whose subject matches its issuer verifies its signature. Otherwise it requires
 * each certificate to be signed by the next one, and that next one to be a CA. The path returned
 * ends with the anchor that was reached.
 */
package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The collection variant of CertificateChainValidator: a chain is followed, certificate by
 * certificate, until it reaches one of the trusted certificates.
 */
final class CertificateUtil extends CertificateChainValidator {

    private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);

    /**
     * Returned as is by getTrustAnchors; validateChain copies it into a new set on each call.
     */
    private final Collection<X509Certificate> trusted;

    CertificateUtil(String idType, Collection<X509Certificate> trusted) {
        super(TYPE_COLLECTION, idType);
        this.trusted = trusted;
    }

    @Override
    public Collection<X509Certificate> getTrustAnchors() {
        return trusted;
    }

    /**
     * Returns the chain up to and with its trusted certificate, having checked each
     * certificate's signature, validity and algorithms.
     */
    @Override
    X509Certificate[] validateChain(X509Certificate[] chain, Collection<X509Certificate> anchoredCerts,
            AlgorithmConstraints constraints, Object ioContext) throws CertificateException {
        // Null and empty chains are both refused before any certificate is looked at.
        if (chain == null || chain.length == 0) {
            throw new ChainException("Empty certificate chain");
        }
        // Extra anchors passed in apply to this call only and do not change trusted.
        Set<X509Certificate> anchors = new HashSet<X509Certificate>(trusted);
        if (anchoredCerts != null) {
            anchors.addAll(anchoredCerts);
        }
        // validationDate comes from the superclass; when it is null, the current time is used.
        Date date = validationDate != null ? validationDate : new Date();
        List<X509Certificate> path = new ArrayList<X509Certificate>();
        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];
            cert.checkValidity(date);
            checkAlgorithms(cert, constraints);
            path.add(cert);
            // A certificate that is itself trusted ends the path with itself, and the rest of the
            // chain is not read.
            if (anchors.contains(cert)) {
                return path.toArray(EMPTY_CHAIN);
            }
            // The anchor must both name the certificate's issuer as its subject and verify its
            // signature; the anchor's own validity is then checked at the same date.
            for (X509Certificate anchor : anchors) {
                if (anchor.getSubjectX500Principal().equals(cert.getIssuerX500Principal())
                        && signedBy(cert, anchor)) {
                    anchor.checkValidity(date);
                    path.add(anchor);
                    return path.toArray(EMPTY_CHAIN);
                }
            }
            // Without an anchor, the next certificate in the array must have signed this one and
            // must be a CA, since getBasicConstraints returns -1 for a certificate that is not a
            // CA.
            if (i + 1 < chain.length && !signedBy(cert, chain[i + 1])) {
                throw new ChainException("Signature check failed: " + cert.getSubjectX500Principal());
            }
            if (i + 1 < chain.length && chain[i + 1].getBasicConstraints() == -1) {
                throw new ChainException("Issuer is not a CA: " + chain[i + 1].getSubjectX500Principal());
            }
        }
        // Reached when the chain ends without meeting an anchor.
        throw new ChainException(ChainException.DEFAULT_MESSAGE);
    }

    /**
     * Any GeneralSecurityException gives false, so a wrong key and a broken signature are treated
     * alike.
     */
    private static boolean signedBy(X509Certificate cert, X509Certificate issuer) {
        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static void checkAlgorithms(X509Certificate cert, AlgorithmConstraints constraints)
            throws ChainException {
        // Null constraints skip the check; otherwise both the signature algorithm name and the
        // public key must be permitted.
        if (constraints != null && (!constraints.permits(SIGNATURE, cert.getSigAlgName(), null)
                || !constraints.permits(SIGNATURE, cert.getPublicKey()))) {
            throw new ChainException("Algorithm not permitted: " + cert.getSigAlgName());
        }
    }

    /** Whether the certificate may be used for the extended key usage with the given OID. */
    static boolean hasUsage(X509Certificate cert, String usageOid) throws CertificateParsingException {
        List<String> usages = cert.getExtendedKeyUsage();
        // getExtendedKeyUsage returns null when the extension is absent, and then any usage is
        // allowed.
        return usages == null || usages.contains(usageOid);
    }
}
