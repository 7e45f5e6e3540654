/*
 * Tests CertificateHostnameMatcher in its two modes. Token mode accepts a wildcard in any label,
 * while prefix mode accepts one only in the first label. The shared cases check case-insensitive
 * DNS names, exact IP addresses, that DNS names override the subject CN, and that only the most
 * specific CN is used. An unknown mode byte is refused, and service principal names are matched on
 * their host part.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.jupiter.api.Test;

import com.ibm.jsse2.TestCerts;

class CertificateHostnameMatcherTest {

    private static final CertificateHostnameMatcher TOKEN =
            CertificateHostnameMatcher.forMode(CertificateHostnameMatcher.TOKEN_MODE);
    private static final CertificateHostnameMatcher PREFIX =
            CertificateHostnameMatcher.forMode(CertificateHostnameMatcher.PREFIX_MODE);

    /**
     * One EC key serves as both the subject key and the signing key; these tests never check
     * signatures.
     */
    private final KeyPair keys = TestCerts.ec("secp256r1");
    /** Subject alternative names, and a subject CN that they override. */
    private final X509Certificate withNames = cert("CN=subject.example.com",
            new GeneralName(GeneralName.dNSName, "www.example.com"),
            new GeneralName(GeneralName.dNSName, "*.example.org"),
            new GeneralName(GeneralName.dNSName, "mail.*.net"),
            new GeneralName(GeneralName.iPAddress, "192.0.2.7"));
    /** No alternative names: the most specific CN counts. */
    private final X509Certificate cnOnly = cert("CN=other.example.com, O=Example, CN=Host.Example.com");

    /**
     * Declared only so that the field initialisers may throw checked exceptions.
     */
    CertificateHostnameMatcherTest() throws Exception {
    }

    private X509Certificate cert(String subject, GeneralName... altNames) throws Exception {
        return TestCerts.cert(subject, keys.getPublic(), "CN=CA", keys.getPrivate(), "SHA256withECDSA", 30, false, altNames);
    }

    @Test
    void tokenModeMatchesNamesAddressesWildcardsInAnyLabelAndTheCn() {
        assertDoesNotThrow(() -> TOKEN.verify("www.example.com", withNames));
        // Host names are compared without regard to case.
        assertDoesNotThrow(() -> TOKEN.verify("WWW.Example.COM", withNames));
        assertDoesNotThrow(() -> TOKEN.verify("a.example.org", withNames));
        // In token mode the wildcard in "mail.*.net" stands for the middle label "x".
        assertDoesNotThrow(() -> TOKEN.verify("mail.x.net", withNames));
        // An address literal is matched against the iPAddress entry.
        assertDoesNotThrow(() -> TOKEN.verify("192.0.2.7", withNames));
        // With no alternative names the last CN, Host.Example.com, is used, matched without regard
        // to case.
        assertDoesNotThrow(() -> TOKEN.verify("host.example.com", cnOnly));
    }

    @Test
    void prefixModeMatchesWildcardsOnlyInTheFirstLabel() throws Exception {
        assertDoesNotThrow(() -> PREFIX.verify("www.example.com", withNames));
        assertDoesNotThrow(() -> PREFIX.verify("a.example.org", withNames));
        assertDoesNotThrow(() -> PREFIX.verify("192.0.2.7", withNames));
        assertDoesNotThrow(() -> PREFIX.verify("host.example.com", cnOnly));
        // Prefix mode rejects a wildcard that is not in the first label.
        assertThrows(CertificateException.class, () -> PREFIX.verify("mail.x.net", withNames));
        // Shows that the most specific CN is the last one in the subject, kept in its original
        // case.
        assertEquals("Host.Example.com", CertificateHostnameMatcher.toX500Name(cnOnly)
                .findMostSpecificAttribute(com.ibm.security.x509.X500Name.commonName_oid).getAsString());
    }

    @Test
    void mismatchesAreRefused() {
        for (CertificateHostnameMatcher matcher : new CertificateHostnameMatcher[] { TOKEN, PREFIX }) {
            // DNS names present: the subject CN is not consulted
            assertThrows(CertificateException.class, () -> matcher.verify("subject.example.com", withNames));
            // a wildcard stands for one label
            assertThrows(CertificateException.class, () -> matcher.verify("a.b.example.org", withNames));
            // The wildcard has no label to stand for in "example.org".
            assertThrows(CertificateException.class, () -> matcher.verify("example.org", withNames));
            // Addresses must match exactly.
            assertThrows(CertificateException.class, () -> matcher.verify("192.0.2.8", withNames));
            // an address is never matched against a CN or a DNS name
            assertThrows(CertificateException.class, () -> matcher.verify("192.0.2.7", cnOnly));
            // only the most specific CN counts
            assertThrows(CertificateException.class, () -> matcher.verify("other.example.com", cnOnly));
        }
        // Mode byte 3 is neither known mode.
        assertThrows(IllegalArgumentException.class, () -> CertificateHostnameMatcher.forMode((byte) 3));
    }

    @Test
    void principalNamesItsHost() {
        Principal service = () -> "HTTP/www.example.com@EXAMPLE.COM";
        Principal plain = () -> "www.example.com";
        // The host part between "/" and "@" of the principal name is what gets compared, without
        // regard to case. A plain principal name is compared whole.
        assertTrue(CertificateHostnameMatcher.matchesName("WWW.example.com", service));
        assertTrue(CertificateHostnameMatcher.matchesName("www.example.com", plain));
        assertFalse(CertificateHostnameMatcher.matchesName("example.com", service));
    }
}
