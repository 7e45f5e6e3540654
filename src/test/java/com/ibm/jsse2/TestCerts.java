/*
 * Test helpers that generate RSA and EC key pairs and build X.509 v3 certificates with Bouncy
 * Castle. A certificate gets issuer and subject names, a serial from a shared counter and a
 * validity window around the current time. When requested it also gets a critical CA
 * basic-constraints extension and a non-critical subject alternative name extension, and it is
 * signed with the given private key and algorithm.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Makes keys and certificates for the tests. */
public final class TestCerts {

    /**
     * Kept as a long so that days * DAY is computed in long arithmetic. Thirty days is
     * 2,592,000,000 ms, which would overflow an int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * The atomic counter gives every certificate made in this JVM a distinct serial, even across
     * threads.
     */
    private static final AtomicLong SERIAL = new AtomicLong(1);

    private TestCerts() {
    }

    public static KeyPair rsa(int bits) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(bits);
        return kpg.generateKeyPair();
    }

    public static KeyPair ec(String curve) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec(curve));
        return kpg.generateKeyPair();
    }

    /** A certificate valid from ten days ago until {@code days} from now (negative: expired). */
    public static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signer,
            String sigAlg, int days, boolean ca, GeneralName... altNames) throws Exception {
        long now = System.currentTimeMillis();
        // Validity starts ten days in the past so a fresh certificate is never not-yet-valid. A
        // negative days value puts the end in the past; for example, -1 means it expired a day
        // ago.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(SERIAL.getAndIncrement()), new Date(now - 10 * DAY),
                new Date(now + days * DAY), new X500Name(subject), key);
        if (ca) {
            // Only CA certificates get the critical basicConstraints extension; others carry none
            // at all.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        if (altNames.length > 0) {
            // The SAN extension is added only when names are passed, so a certificate without
            // names falls back to its subject CN in the matcher tests.
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(altNames));
        }
        // Passing the subject's own private key as signer, with the same issuer and subject name,
        // yields a self-signed certificate.
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder(sigAlg).build(signer)));
    }
}
