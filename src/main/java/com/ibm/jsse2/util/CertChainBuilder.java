package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

/**
 * <p>A {@link
 * com.ibm.jsse2.util.CertificateChainValidator} based on {@link
 * java.security.cert.CertPathBuilder} and {@link
 * java.security.cert.CertPathValidator}.</p>
 */
public final class CertChainBuilder extends CertificateChainValidator {
    private static final boolean revocationEnabled;

    /**
     * The trusted certificates.
     */
    private final Set<X509Certificate> trustedCertificates;

    /**
     * The customized PKIXBuilderParameters.
     */
    private final PKIXBuilderParameters builderParameters;

    /**
     * The length of the chain last passed to certificate path
     * validation.
     */
    private int pathLength = -1;

    /**
     * Maps Subject X500Principal to authoritative key(s).
     */
    private final Map<X500Principal, List<PublicKey>> keysBySubject;

    /**
     * <p>The certificate factory used to create certificate paths
     * from certificate chains.</p>
     */
    private final CertificateFactory certificateFactory;

    private final boolean checkSignatures;

    /**
     * Create a new certificate chain builder with the specified
     * configuration options and trusted certificates.
     *
     * @param revocationOption the revocation option
     *
     * @param certs the trusted certificates
     */
    CertChainBuilder(
            String revocationOption,
            Collection<X509Certificate> certs) {

        super(strings[2], revocationOption);

        if (certs instanceof Set)
            trustedCertificates = (Set<X509Certificate>) certs;
        else
            trustedCertificates = new HashSet<X509Certificate>(certs);

        Set<TrustAnchor> trustedCerts = new HashSet<TrustAnchor>();
        for (X509Certificate trustedCert : certs)
            trustedCerts.add(new TrustAnchor(trustedCert, null));
        try {
            builderParameters =
                new PKIXBuilderParameters(trustedCerts, null);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(strings[9] + e.toString(), e);
        }
        configureRevocation(revocationOption);


        keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (X509Certificate cert : certs) {
            X500Principal p = cert.getSubjectX500Principal();
            List<PublicKey> l;
            if (keysBySubject.containsKey(p)) {
                l = keysBySubject.get(p);
            } else {
                l = new ArrayList<PublicKey>();
                keysBySubject.put(p, l);
            }
            l.add(cert.getPublicKey());
        }

        try {
            certificateFactory =
                CertificateFactory.getInstance(strings[6], strings[8]);
        } catch (CertificateException e) {
            throw new RuntimeException(strings[7], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[5], e);
        }

        checkSignatures = revocationOption.equals(strings[10]);
    }

    /**
     * Create a new certificate chain builder with the specified
     * configuration options and PKIX builder parameters.
     *
     * @param revocationOption the revocation option
     *
     * @param pkixBuilderParams the PKIX builder parameters
     */
    CertChainBuilder(
            String revocationOption,
            PKIXBuilderParameters pkixBuilderParams) {

        super(strings[2], revocationOption);

        this.trustedCertificates = new HashSet<X509Certificate>();
        Set<TrustAnchor> anchors = pkixBuilderParams.getTrustAnchors();
        for (TrustAnchor anchor : anchors) {
            X509Certificate trustedCert = anchor.getTrustedCert();
            if (trustedCert != null) trustedCertificates.add(trustedCert);
        }

        builderParameters = pkixBuilderParams;

        this.keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        Iterator<X509Certificate> certit =
            this.trustedCertificates.iterator();
        while (certit.hasNext()) {
            X509Certificate cert = certit.next();
            X500Principal p = cert.getSubjectX500Principal();
            List<PublicKey> l;
            if (keysBySubject.containsKey(p)) {
                l = keysBySubject.get(p);
            } else {
                l = new ArrayList<PublicKey>();
                keysBySubject.put(p, l);
            }
            l.add(cert.getPublicKey());
        }

        try {
            certificateFactory =
                CertificateFactory.getInstance(strings[6], strings[8]);
        } catch (CertificateException e) {
            throw new RuntimeException(strings[7], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[5], e);
        }

        checkSignatures = revocationOption.equals(strings[10]);
    }

    /**
     * Get the set of trusted certificates.
     *
     * @return Collection of trusted certificates.
     */
    @Override
    public Collection<X509Certificate> getTrustAnchors() {
        return trustedCertificates;
    }

    /**
     * Get the length of the chain last passed to certificate path
     * validation.
     *
     * @return Certificate path length
     */
    public int getPathLength() {
        return pathLength;
    }

    private void configureRevocation(String revocationOption) {
        if (revocationOption == strings[1] ||
            revocationOption == strings[0]) {

            // Only these two options follow the system property;
            // every other option turns revocation checking off.

            builderParameters.setRevocationEnabled(revocationEnabled);
        } else {
            builderParameters.setRevocationEnabled(false);
        }
    }

    /**
     * Get the builder parameters used when constructing and
     * validating certificate chains.
     *
     *
     * @return the PKIX builder parameters.
     */
    public PKIXBuilderParameters getBuilderParameters() {
        return builderParameters;
    }


    @Override
    X509Certificate[] validateChain(X509Certificate[] chain,
            Collection<X509Certificate> additionalTrustAnchors,
            AlgorithmConstraints constraints,
            Object validationTarget)
        throws CertificateException {

        // The received chain is scanned for certificates that are, or
        // share a subject and key with, a trusted certificate.  If one
        // is found the chain is cut off there and validated as-is;
        // otherwise a path is built from the received chain and the
        // additional certificates.

        if (chain == null || chain.length == 0)
            throw new CertificateException(strings[11]);

        PKIXBuilderParameters params =
            (PKIXBuilderParameters) builderParameters.clone();
        if (constraints != null) {
            AlgorithmChecker checker = new AlgorithmChecker(constraints);
            params.addCertPathChecker(checker);
        }

        X500Principal previousIssuer = null;
        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];
            X500Principal subject = cert.getSubjectX500Principal();
            if (i != 0 && !subject.equals(previousIssuer)) {
                return buildCertPathFromStores(
                        chain, additionalTrustAnchors, params);
            }
            if (trustedCertificates.contains(cert)
                || (keysBySubject.containsKey(subject) &&
                            keysBySubject.get(subject).contains(cert.getPublicKey()))) {

                // Found trust-anchor.  Cut received chain off at
                // point of certificate whose authority key is being
                // matched.

                if (i == 0) {
                    // We have reached the trust-anchor with no
                    // intermediate certificates.
                    return new X509Certificate[] {chain[0]};
                }

                X509Certificate[] truncatedChain = new X509Certificate[i];
                System.arraycopy(chain, 0, truncatedChain, 0, i);
                return validateCertPath(truncatedChain, params);
            }
            previousIssuer = cert.getIssuerX500Principal();
        }

        // Not the case that we received chain that terminates at a
        // trust-anchor we know about.  But if the issuer of the last
        // certificate in the chain is a subject we know about (and,
        // when signatures are checked, one of its keys verifies the
        // certificate), then we can validate the received chain as-is.

        X509Certificate last = chain[chain.length - 1];
        X500Principal lastIssuer = last.getIssuerX500Principal();
        if (keysBySubject.containsKey(lastIssuer)
            && verifyWithAnyKey(keysBySubject.get(lastIssuer), last))
            return validateCertPath(chain, params);

        if (checkSignatures) {

            if (chain.length > 1) {

                // Validate the chain without its last certificate,
                // using that certificate as the only trust-anchor.

                X509Certificate[] truncated =
                    new X509Certificate[chain.length - 1];
                System.arraycopy(chain, 0, truncated, 0, truncated.length);
                try {
                    params.setTrustAnchors(
                            Collections.singleton(
                                new TrustAnchor(
                                    chain[chain.length - 1], null)));
                } catch (InvalidAlgorithmParameterException e) {
                    throw new CertificateException(e);
                }
                validateCertPath(truncated, params);
            }
            throw new ChainException(ChainException.DEFAULT_MESSAGE);
        }

        // Build and then validate a path from the untruncated chain
        // and the additional certificates.

        return buildCertPathFromStores(
                chain, additionalTrustAnchors, params);
    }

    private boolean verifyWithAnyKey(List<PublicKey> keys, X509Certificate cert) {
        if (checkSignatures) {
            Iterator<PublicKey> keyit = keys.iterator();
            while (keyit.hasNext()) {
                PublicKey key = keyit.next();
                try {
                    cert.verify(key);
                    return true;
                } catch (Exception e) {
                    // Ignore
                }
            }
            return false;
        } else {
            return true;
        }
    }

    private static X509Certificate[] toCertificateArray(
            CertPath certPath, TrustAnchor trustAnchor)
        throws CertificateException
    {
        List<? extends Certificate> list = certPath.getCertificates();
        X509Certificate[] certArray = new X509Certificate[list.size() + 1];
        list.toArray(certArray);

        X509Certificate trustedCert = trustAnchor.getTrustedCert();
        if (trustedCert == null)
            throw new ChainException(strings[12]);

        // The trust-anchor certificate is placed last in the
        // returned chain.

        certArray[certArray.length - 1] = trustedCert;

        return certArray;
    }

    private void applyDate(PKIXBuilderParameters params) {
        Date validationDate = this.validationDate;
        if (validationDate != null)
            params.setDate(validationDate);
    }

    /**
     * Validate the given chain with the given parameters and return
     * it with the trust-anchor certificate appended.
     */
    private X509Certificate[] validateCertPath(
            X509Certificate[] chain, PKIXBuilderParameters params)
        throws CertificateException {

        try {
            applyDate(params);

            CertPathValidator validator =
                CertPathValidator.getInstance(strings[2], strings[4]);
            CertPath certPath = certificateFactory.generateCertPath(
                    Arrays.asList(chain));

            // The path length is updated before validation, so it is
            // set even if validation fails.
            pathLength = chain.length;

            PKIXCertPathValidatorResult result =
                (PKIXCertPathValidatorResult) validator.validate(
                        certPath, params);

            return toCertificateArray(certPath, result.getTrustAnchor());

        } catch (GeneralSecurityException e) {
            throw new ChainException(strings[3] + e.toString(), e);
        }
    }

    /**
     * Build a path to a trust-anchor for the first certificate of the
     * given chain, using the chain and the additional certificates as
     * a certificate store, and return it with the trust-anchor
     * certificate appended.
     */
    private X509Certificate[] buildCertPathFromStores(
            X509Certificate[] chain,
            Collection<X509Certificate> additionalTrustAnchors,
            PKIXBuilderParameters params)
    throws CertificateException {
        // Use CertPathBuilder

        try {

            applyDate(params);

            X509CertSelector target = new X509CertSelector();
            target.setCertificate(chain[0]);

            params.setTargetCertConstraints(target);

            Collection<Object> tmpl = new ArrayList<Object>();
            tmpl.addAll(Arrays.asList(chain));
            if (additionalTrustAnchors != null)
                tmpl.addAll(additionalTrustAnchors);

            CollectionCertStoreParameters ccsp =
                new CollectionCertStoreParameters(tmpl);
            CertStore tmplStore = CertStore.getInstance(
                    strings[13], ccsp, strings[4]);
            params.addCertStore(tmplStore);

            CertPathBuilder pathBuilder =
                CertPathBuilder.getInstance(strings[2], strings[4]);
            PKIXCertPathBuilderResult result =
                (PKIXCertPathBuilderResult) pathBuilder.build(params);
            return toCertificateArray(result.getCertPath(),
                                      result.getTrustAnchor());

        } catch (GeneralSecurityException e) {
           throw new ChainException(strings[14] + e.toString(), e);
        }
    }

    private static final String[] strings;
    static {
        // Decodes the string table.
        String[] q = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };

        strings = new String[q.length];
        for (int index = 0; index < q.length; index++) {
          char[] s = q[index].toCharArray();
          int len = s.length;
          for (int i = 0; len > i; i++) {
            int d = 0;
            switch (i % 5) {
              case 0:
                d = 0x29;
                break;
              case 1:
                d = 0x3b;
                break;
              case 2:
                d = 0x5b;
                break;
              case 3:
                d = 0x2a;
                break;
              default:
                d = 0xa;
            }

            s[i] = (char) (s[i] ^ d);
          }

          strings[index] = new String(s).intern();
        }

        revocationEnabled =
            AccessController.doPrivileged(new GetBooleanAction(strings[15]));
    }
}
