/*
 * Tests CertificateChainValidator on a three-certificate RSA chain from root through intermediate
 * to leaf. The validator trusts either a KeyStore holding only the root or an explicit collection.
 * The tests check that a chain is completed from the trusted certificates and that the trust
 * anchors are reported. They also check refusal of an unknown purpose type, an untrusted root, a
 * broken signature, a non-CA issuer, an expired certificate and a future validation date.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.ibm.jsse2.TestCerts;

class CertificateChainValidatorTest {

    /**
     * JUnit creates a new instance for each test, so every test gets freshly generated keys and
     * certificates.
     */
    private final KeyPair rootKeys = TestCerts.rsa(2048);
    private final KeyPair interKeys = TestCerts.rsa(2048);
    private final KeyPair leafKeys = TestCerts.rsa(2048);
    private final X509Certificate root = TestCerts.cert("CN=Root", rootKeys.getPublic(), "CN=Root",
            rootKeys.getPrivate(), "SHA256withRSA", 30, true);
    private final X509Certificate inter = TestCerts.cert("CN=Intermediate", interKeys.getPublic(), "CN=Root",
            rootKeys.getPrivate(), "SHA256withRSA", 30, true);
    private final X509Certificate leaf = TestCerts.cert("CN=Leaf", leafKeys.getPublic(), "CN=Intermediate",
            interKeys.getPrivate(), "SHA256withRSA", 30, false);

    /**
     * Declared only so that the field initialisers may throw the checked exceptions from
     * TestCerts.
     */
    CertificateChainValidatorTest() throws Exception {
    }

    private CertificateChainValidator fromStore(String type) throws Exception {
        // Loading with null creates an empty in-memory store, so the root is the only trusted
        // entry.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("root", root);
        return CertificateChainValidator.getInstance(CertificateChainValidator.TYPE_COLLECTION, type, store);
    }

    @Test
    void chainOfThreeIsValidatedAgainstAKeyStore() throws Exception {
        CertificateChainValidator validator = fromStore("");
        X509Certificate[] chain = { leaf, inter, root };
        assertArrayEquals(chain, validator.validate(chain));
        // without the root, the chain is completed from the trusted certificates
        assertArrayEquals(chain, validator.validate(new X509Certificate[] { leaf, inter }));
        assertEquals(Collections.singleton(root), Set.copyOf(validator.getTrustAnchors()));
        // the purpose names are hidden: any other purpose type is refused
        assertThrows(CertificateException.class, () -> fromStore("tls").validate(chain));
    }

    @Test
    void untrustedRootIsRefused() throws Exception {
        KeyPair otherKeys = TestCerts.rsa(2048);
        // The certificate carries the same subject name as the real root but a different key, so
        // the intermediate's signature does not verify under it.
        X509Certificate other = TestCerts.cert("CN=Root", otherKeys.getPublic(), "CN=Root",
                otherKeys.getPrivate(), "SHA256withRSA", 30, true);
        CertificateChainValidator validator = CertificateChainValidator.getInstance(
                CertificateChainValidator.TYPE_COLLECTION, "", List.of(other));
        assertThrows(ChainException.class, () -> validator.validate(new X509Certificate[] { leaf, inter, root }));
        // a certificate handed in with the call is trusted for it
        assertEquals(3, validator.validate(new X509Certificate[] { leaf, inter }, List.of(root)).length);
    }

    @Test
    void brokenSignatureOrNonCaIssuerIsRefused() throws Exception {
        // The issuer name is right, but the certificate is signed with the leaf's own key instead
        // of the intermediate's, so the signature check fails.
        X509Certificate forged = TestCerts.cert("CN=Leaf", leafKeys.getPublic(), "CN=Intermediate",
                leafKeys.getPrivate(), "SHA256withRSA", 30, false);
        assertThrows(ChainException.class, () -> fromStore("").validate(new X509Certificate[] { forged, inter, root }));
        // Claims Root as issuer but is signed with its own key.
        X509Certificate forgedInter = TestCerts.cert("CN=Intermediate", interKeys.getPublic(), "CN=Root",
                interKeys.getPrivate(), "SHA256withRSA", 30, true);
        assertThrows(ChainException.class, () -> fromStore("").validate(new X509Certificate[] { leaf, forgedInter }));
        // a certificate signed by the leaf, which is no CA
        X509Certificate sub = TestCerts.cert("CN=Sub", TestCerts.rsa(2048).getPublic(), "CN=Leaf",
                leafKeys.getPrivate(), "SHA256withRSA", 30, false);
        // The leaf was made without basicConstraints, so it cannot act as an issuer.
        assertThrows(ChainException.class, () -> fromStore("").validate(new X509Certificate[] { sub, leaf, inter, root }));
    }

    @Test
    void certificateOutsideItsValidityIsRefused() throws Exception {
        // Its validity ended a day ago.
        X509Certificate expired = TestCerts.cert("CN=Leaf", leafKeys.getPublic(), "CN=Intermediate",
                interKeys.getPrivate(), "SHA256withRSA", -1, false);
        assertThrows(CertificateExpiredException.class,
                () -> fromStore("").validate(new X509Certificate[] { expired, inter, root }));
        // at a validation date in the future the good chain has expired too
        CertificateChainValidator validator = fromStore("");
        // Sixty days ahead lies past the 30-day validity of every certificate in the good chain.
        validator.setValidationDate(new Date(System.currentTimeMillis() + 60L * 24 * 60 * 60 * 1000));
        assertThrows(CertificateExpiredException.class, () -> validator.validate(new X509Certificate[] { leaf, inter, root }));
    }
}
