package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A Class containing all the logic for bespoke checks for particular Certificate
 * Purposes.
 */
class CertificatePurposeChecker {
    private final String name;
    private final String purposeType;

    static {
        serverAuthOid = decodeToString(prepareChars(""));
        timeStampingOid = decodeToString(prepareChars(""));
        ignoredExtensionOid = decodeToString(prepareChars(""));
        clientAuthOid = decodeToString(prepareChars(""));
        emailProtectionOid = decodeToString(prepareChars(""));
        keyCertSignUsageOid = decodeToString(prepareChars(""));
        anyExtendedKeyUsageOid = decodeToString(prepareChars(""));
        ocspSigningOid = decodeToString(prepareChars(""));
        codeSigningOid = decodeToString(prepareChars(""));
        keyAgreementOid = decodeToString(prepareChars(""));
        keyEnciphermentUsageOid = decodeToString(prepareChars(""));
        digitalSignatureUsageOid = decodeToString(prepareChars(""));
        singleValueTypes = Arrays.asList(decodeToString(prepareChars("")), decodeToString(prepareChars("")), decodeToString(prepareChars("")), decodeToString(prepareChars("")), decodeToString(prepareChars("")), decodeToString(prepareChars("")));
        keyEnciphermentTypes = Arrays.asList(decodeToString(prepareChars("")));
        keyAgreementTypes = Arrays.asList(decodeToString(prepareChars("")), decodeToString(prepareChars("")), decodeToString(prepareChars("")), decodeToString(prepareChars("")));
    }

    private CertificatePurposeChecker(String name, String purposeType) {
        this.name = name;
        this.purposeType = purposeType;
    }

    static CertificatePurposeChecker create(String name, String purposeType) {
        return new CertificatePurposeChecker(name, purposeType);
    }

    /**
     * Check, as best we can, if the Certificate purpose is correct.
     *
     * @param certificate The Certificate we need to check
     * @param authType    The value handed on to the typed check
     * @throws java.security.cert.CertificateException If the requirements of the purpose are not met
     */
    void verify(X509Certificate certificate, Object authType) throws CertificateException {
        if (purposeType.equals(decodedStrings[10])) {
            return;
        }
        if (purposeType.equals(decodedStrings[6])) {
            checkTypedCert(certificate, (String) authType);
        } else if (purposeType.equals(decodedStrings[7])) {
            checkSigningCert(certificate);
        } else if (purposeType.equals(decodedStrings[5])) {
            checkCaCert(certificate);
        } else if (purposeType.equals(decodedStrings[12])) {
            checkCaCert(certificate);
        } else if (purposeType.equals(decodedStrings[9])) {
            checkCaCert(certificate);
        } else if (purposeType.equals(decodedStrings[11])) {
            checkCodeSigningCert(certificate);
        } else {
            throw new CertificateException(decodedStrings[8] + purposeType);
        }
    }

    /**
     * Return the set of critical extension OIDs found in the certificate.  The JRE may return null here
     * but making this convenient here helps simplify the callers.
     *
     * @param cert the X509 Certificate instance.
     *
     * @return the Set containing the critical extension OIDs to be found in the certificate.
     *         This set may be empty, never null.
     */
    private Set<String> getCriticalExtensions(X509Certificate cert) {
        Set<String> criticalExtensions = cert.getCriticalExtensionOIDs();
        if (criticalExtensions == null)
            criticalExtensions = Collections.emptySet();
        return criticalExtensions;
    }

    /**
     * Remove the critical extensions that are accepted from the set; any other that remains is refused.
     *
     * @param criticalExtensions The set of critical extensions prior to removal.
     * @throws java.security.cert.CertificateException If a critical extension that is not understood remains
     */
    private void removeAllowedExtensions(Set<String> criticalExtensions) throws CertificateException {
        criticalExtensions.remove(ignoredExtensionOid);
        if (!criticalExtensions.isEmpty()) {
            throw new CertificateException(decodedStrings[13] + criticalExtensions);
        }
    }

    /**
     * This method verifies that the ExtendedKeyUsage extension, if present, contains the appropriate values.
     *
     * @param cert                     the X509 instance of the certificate under inspection
     * @param criticalExtensions the Set which is the collection of critical extension OIDs found on the certificate
     * @param oid                      the OID we are interested in
     *
     * @return true if the ExtendedKeyUsage is not present or if it is permitted, it false otherwise
     * @throws java.security.cert.CertificateException If the extension was not understood for the certificate.
     */
    private boolean hasExtendedKeyUsage(X509Certificate cert, Set<String> criticalExtensions, String oid) throws CertificateException {
        List<String> ekuUsage = cert.getExtendedKeyUsage();
        if (ekuUsage == null) {
            return true;
        }
        return ekuUsage.contains(oid) || ekuUsage.contains(anyExtendedKeyUsageOid);
    }

    /**
     * This method verifies that a particular key usage bit is set in the &quot;keyUsage&quot; extension.
     *
     * @param cert                 the X509 instance of the certificate under inspection
     * @param keyUsageIndex the index of the key usage bit in the keyUsage extension which is of interest
     *
     * @return true if the extension is absent or if the bit is set, false otherwise
     */
    private boolean hasKeyUsageBit(X509Certificate cert, int keyUsageIndex) throws CertificateException {
        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage == null) {
            return true;
        }
        if (keyUsage.length <= keyUsageIndex) {
            return false;
        }
        return keyUsage[keyUsageIndex];
    }

    /**
     * check if the certificate can be used for signing.
     *
     * @param certificate The Certificate being checked
     * @throws java.security.cert.CertificateException Thrown if the certificate cannot be used for signing
     */
    private void checkSigningCert(X509Certificate certificate) throws CertificateException {

        Set<String> criticalExtensions = getCriticalExtensions(certificate);

        if (!hasKeyUsageBit(certificate, digitalSignatureBit)) {
            throw new ChainException(decodedStrings[4], ChainException.INVALID_USAGE, certificate);
        }

        if (!hasExtendedKeyUsage(certificate, criticalExtensions, codeSigningOid)) {
            throw new ChainException(decodedStrings[3], ChainException.INVALID_USAGE, certificate);
        }

        if (!CertificateUtil.hasUsage(certificate, digitalSignatureUsageOid)) {
            throw new ChainException(decodedStrings[2], ChainException.INVALID_USAGE, certificate);
        }

        criticalExtensions.remove(decodedStrings[1]);
        criticalExtensions.remove(ignoredExtensionOid);
        criticalExtensions.remove(decodedStrings[0]);
        removeAllowedExtensions(criticalExtensions);
    }

    /**
     * check if the certificate match the purpose type.
     *
     * @param certificate The certificate being checked
     * @param authType    The type matched against the known key usage groups
     * @throws java.security.cert.CertificateException Thrown if the certificate cannot be used for the purpose type
     */
    private void checkTypedCert(X509Certificate certificate, String authType) throws CertificateException {

        Set<String> criticalExtensions = getCriticalExtensions(certificate);

        if (keyEnciphermentTypes.contains(authType)) {
            if (!hasKeyUsageBit(certificate, keyEnciphermentBit)) {
                throw new ChainException(decodedStrings[16], ChainException.INVALID_USAGE, certificate);
            }
        } else if (singleValueTypes.contains(authType)) {
            if (!hasKeyUsageBit(certificate, digitalSignatureBit)) {
                throw new ChainException(decodedStrings[4], ChainException.INVALID_USAGE, certificate);
            }
        } else if (keyAgreementTypes.contains(authType)) {
            if (!hasKeyUsageBit(certificate, keyAgreementBit)) {
                throw new ChainException(decodedStrings[18], ChainException.INVALID_USAGE, certificate);
            }
        } else {
            throw new CertificateException(decodedStrings[14] + authType);
        }
        if (hasExtendedKeyUsage(certificate, criticalExtensions, serverAuthOid)
                || hasExtendedKeyUsage(certificate, criticalExtensions, timeStampingOid)
                || hasExtendedKeyUsage(certificate, criticalExtensions, clientAuthOid)) {
            // at least one accepted extended key usage is present
        } else {
            throw new ChainException(decodedStrings[17], ChainException.INVALID_USAGE, certificate);
        }

        if (keyEnciphermentTypes.contains(authType) && !CertificateUtil.hasUsage(certificate, keyEnciphermentUsageOid)) {
            throw new ChainException(decodedStrings[15], ChainException.INVALID_USAGE, certificate);
        }
        criticalExtensions.remove(decodedStrings[1]);
        criticalExtensions.remove(ignoredExtensionOid);
        criticalExtensions.remove(decodedStrings[0]);
        removeAllowedExtensions(criticalExtensions);
    }

    /**
     * check if a certificate can be used as a certificate authority.
     *
     * @param certificate The certificate being checked
     * @throws java.security.cert.CertificateException Thrown if the certificate cannot be used as a certificate authority
     */
    private void checkCaCert(X509Certificate certificate) throws CertificateException {

        Set<String> criticalExtensions = getCriticalExtensions(certificate);

        if (!hasKeyUsageBit(certificate, keyCertSignBit)) {
            throw new ChainException(decodedStrings[4], ChainException.INVALID_USAGE, certificate);
        }

        if (!hasExtendedKeyUsage(certificate, criticalExtensions, emailProtectionOid)) {
            throw new ChainException(decodedStrings[22], ChainException.INVALID_USAGE, certificate);
        }

        if (!purposeType.equals(decodedStrings[12])) {
            if (!CertificateUtil.hasUsage(certificate, keyCertSignUsageOid)) {
                throw new ChainException(decodedStrings[21], ChainException.INVALID_USAGE, certificate);
            }
            criticalExtensions.remove(decodedStrings[0]);
        }
        criticalExtensions.remove(decodedStrings[1]);
        criticalExtensions.remove(ignoredExtensionOid);

        removeAllowedExtensions(criticalExtensions);
    }

    /**
     * check if a certificate can be used to sign code.
     *
     * @param certificate The certificate being checked
     * @throws java.security.cert.CertificateException Thrown if the certificate cannot be used to sign code
     */
    private void checkCodeSigningCert(X509Certificate certificate) throws CertificateException {

        Set<String> criticalExtensions = getCriticalExtensions(certificate);

        if (!hasKeyUsageBit(certificate, digitalSignatureBit)) {
            throw new ChainException(decodedStrings[4], ChainException.INVALID_USAGE, certificate);
        }

        if (certificate.getExtendedKeyUsage() == null) {
            throw new ChainException(decodedStrings[19], ChainException.INVALID_USAGE, certificate);
        }

        if (!hasExtendedKeyUsage(certificate, criticalExtensions, codeSigningOid)) {
            throw new ChainException(decodedStrings[20], ChainException.INVALID_USAGE, certificate);
        }
        criticalExtensions.remove(decodedStrings[1]);
        criticalExtensions.remove(ignoredExtensionOid);
        removeAllowedExtensions(criticalExtensions);
    }

    private static final String[] decodedStrings;

    private static final int digitalSignatureBit = 0;
    private static final int keyEnciphermentBit = 2;
    private static final int keyAgreementBit = 4;
    private static final int keyCertSignBit = 5;

    private static final Collection<String> singleValueTypes;
    private static final Collection<String> keyEnciphermentTypes;

    private static final String serverAuthOid;
    private static final String timeStampingOid;
    private static final String ignoredExtensionOid;
    private static final String clientAuthOid;
    private static final String emailProtectionOid;
    private static final String keyCertSignUsageOid;
    private static final String anyExtendedKeyUsageOid;
    private static final String ocspSigningOid;
    private static final String codeSigningOid;
    private static final String keyAgreementOid;
    private static final String keyEnciphermentUsageOid;

    private static final String digitalSignatureUsageOid;

    private static final Collection<String> keyAgreementTypes;

    private static String decodeToString(char[] chars) {

        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 0x7d;
                    break;
                case 1:
                    mask = 0x7d;
                    break;
                case 2:
                    mask = 0x2d;
                    break;
                case 3:
                    mask = 0x7a;
                    break;
                case 4:
                default:
                    mask = 0x68;
                    break;
            }

            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }

        return new String(chars).intern();
    }

    private static char[] prepareChars(String value) {

        char[] bytes = value.toCharArray();
        int length;
        // strings of other than one character are returned unchanged
        do {
            length = bytes.length;
            if (length != 1) {
                return bytes;
            }
        } while (length == 0);
        bytes[0] ^= 0x68;
        return bytes;
    }

    static {
        decodedStrings = new String[23];
        decodedStrings[0] = decodeToString(prepareChars(""));
        decodedStrings[1] = decodeToString(prepareChars(""));
        decodedStrings[2] = decodeToString(prepareChars(""));
        decodedStrings[3] = decodeToString(prepareChars(""));
        decodedStrings[4] = decodeToString(prepareChars(""));
        decodedStrings[5] = decodeToString(prepareChars(""));
        decodedStrings[6] = decodeToString(prepareChars(""));
        decodedStrings[7] = decodeToString(prepareChars(""));
        decodedStrings[8] = decodeToString(prepareChars(""));
        decodedStrings[9] = decodeToString(prepareChars(""));
        decodedStrings[10] = decodeToString(prepareChars(""));
        decodedStrings[11] = decodeToString(prepareChars(""));
        decodedStrings[12] = decodeToString(prepareChars(""));
        decodedStrings[13] = decodeToString(prepareChars(""));
        decodedStrings[14] = decodeToString(prepareChars(""));
        decodedStrings[15] = decodeToString(prepareChars(""));
        decodedStrings[16] = decodeToString(prepareChars(""));
        decodedStrings[17] = decodeToString(prepareChars(""));
        decodedStrings[18] = decodeToString(prepareChars(""));
        decodedStrings[19] = decodeToString(prepareChars(""));
        decodedStrings[20] = decodeToString(prepareChars(""));
        decodedStrings[21] = decodeToString(prepareChars(""));
        decodedStrings[22] = decodeToString(prepareChars(""));
    }
}
