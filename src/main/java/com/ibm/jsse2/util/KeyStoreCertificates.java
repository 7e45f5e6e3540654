/*
 * Gathers the X.509 certificates of a key store's trusted-certificate entries into a set. Key
 * entries and certificates of other types are skipped, and equal certificates appear once.
 */
package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the trusted certificates of a key store.
 */
final class KeyStoreCertificates {

    private KeyStoreCertificates() {
    }

    /** The X.509 certificates of the store's trusted certificate entries. */
    static Set<X509Certificate> getCertificates(KeyStore store) {
        Set<X509Certificate> certificates = new HashSet<X509Certificate>();
        try {
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                if (store.isCertificateEntry(alias)) {
                    Certificate cert = store.getCertificate(alias);
                    if (cert instanceof X509Certificate) {
                        certificates.add((X509Certificate) cert);
                    }
                }
            }
        } catch (KeyStoreException e) {
            // A KeyStoreException from reading the aliases or entries is rethrown unchecked, with
            // the original as cause.
            throw new IllegalArgumentException("Key store not loaded", e);
        }
        return certificates;
    }
}
