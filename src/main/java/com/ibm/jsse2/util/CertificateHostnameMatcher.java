package com.ibm.jsse2.util;

import com.ibm.jsse2.PrincipalFormatter;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

import sun.net.util.IPAddressUtil;

/**
 * Checks if a hostname matches the name(s) on a peer certificate.
 */
public class CertificateHostnameMatcher {

    /** Matcher behavior that compares the names token by token */
    public static final byte TOKEN_MODE = 1;

    /** CertificateHostnameMatcher instance for TOKEN_MODE */
    private static final CertificateHostnameMatcher TOKEN_MATCHER =
        new CertificateHostnameMatcher(TOKEN_MODE);

    /** Matcher behavior that compares the leading part and the remainder of the names */
    public static final byte PREFIX_MODE = 2;

    /** CertificateHostnameMatcher instance for PREFIX_MODE */
    private static final CertificateHostnameMatcher PREFIX_MATCHER =
        new CertificateHostnameMatcher(PREFIX_MODE);

    /** DNS name type in certificate SubjectAlternativeNames extension */
    private static final int DNS_NAME_TYPE = 2;

    /** IP Address type in certificate SubjectAlternativeNames extension */
    private static final int IP_ADDRESS_TYPE = 7;

    /** The fragment matching behavior */
    private final byte mode;

    /**
     * Get an matcher instance for one of the two modes.
     *
     * @param mode the matching behavior
     * @return the certificate matcher instance
     */
    public static CertificateHostnameMatcher forMode(byte mode) {
        if (mode == TOKEN_MODE) {
            return TOKEN_MATCHER;
        } else if (mode == PREFIX_MODE) {
            return PREFIX_MATCHER;
        } else {
            throw new IllegalArgumentException(messages[0] + mode);
        }
    }

    /**
     * Constructs a certificate hostname matcher with the given mode.
     *
     * @param mode the mode
     */
    private CertificateHostnameMatcher(byte mode) {
        this.mode = mode;
    }

    /**
     * Check if the given hostname is acceptable for use with the given
     * certificate.
     *
     * The hostname may be either an IP address or a DNS name.
     *
     * @param hostname the server hostname to use in the connection
     * @param certificate certificate to check.
     * @throws CertificateException if the hostname does not match a name given in
     * the peer certificate.
     */
    public void verify(String hostname,
            X509Certificate certificate) throws CertificateException
    {
        if (isIpAddress(hostname)) {
            matchIpAddressSan(hostname, certificate);
        } else {
            matchDnsName(hostname, certificate);
        }
    }

    /**
     * Tests whether provided principal matches the provided hostname.
     *
     * This is a convenience method that performs a formatted, case-insensitive
     * match.
     *
     * @param hostname the server hostname to use in the connection
     * @param principal subject or issuer principal to check.
     */
    public static boolean matchesName(String hostname, Principal principal) {
        return hostname.equalsIgnoreCase(formatPrincipal(principal));
    }

    /**
     * Gets the standard format for a Principal.
     *
     * @return the formatted String representation of the provided principal.
     */
    public static String formatPrincipal(Principal principal) {
        return PrincipalFormatter.format(principal);
    }

    /**
     * Checks whether a host is numeric.
     *
     * @param host a string representing the the host name.
     * @return true: the host is an IP address false: host is a DNS name.
     */
    private static boolean isIpAddress(String host) {
        return (IPAddressUtil.isIPv4LiteralAddress(host) || IPAddressUtil.isIPv6LiteralAddress(host));
    }

    /**
     * Check if the given server IP address matches the subjectAltName IP
     * addresses in the given certificate.
     *
     * @param hostname the server hostname to use in the connection
     * @param certificate certificate from the peer
     * @throws CertificateException if the certificate does not match the
     * IP address.
     */
    private static void matchIpAddressSan(String hostname,
            X509Certificate certificate) throws CertificateException 
    {
        Collection<List<?>> peerAltNames = certificate.getSubjectAlternativeNames();
        if (peerAltNames == null) {
            throw new CertificateException(messages[6]);
        }

        for (List<?> item : peerAltNames) {
            int f = ((Integer) item.get(0)).intValue();

            // Subject Alt Name type 7: IP Address
            if (f == IP_ADDRESS_TYPE) {
                String v = (String) item.get(1);
                if (hostname.equalsIgnoreCase(v)) {
                    return;
                }
            }
        }
        throw new CertificateException(messages[5] + hostname + messages[4]);
    }

    /**
     * Checks if a certificate is a valid recipient of a given DNS name.
     *
     * The hostname must match the DNS name given in the SubjectAlternativeName
     * extension, or the CN element of the subject if there is no SAN DNS name.
     *
     * @param hostname the server hostname to use in the connection
     * @param certificate certificate from the peer
     * @throws CertificateException if the certificate does not match the DNS
     * name.
     */
    private void matchDnsName(String hostname,
            X509Certificate certificate) throws CertificateException 
    {
        Collection<List<?>> peerAltNames = certificate.getSubjectAlternativeNames();

        // If the SubjectAltDNS name types are present, they will be used
        // exclusively for hostname matching.
        // For example, if www.example.com is a SubjectAltDNS type of a
        // certificate, and CN=badhost.example.com is the subject, the
        // hostname www.example.com will match the certificate, but
        // badhost.example.com will not.

        if (peerAltNames != null) {
            boolean dnsPresent = false;
            for (List<?> item : peerAltNames) {
                // SubjectAltName dNSName type
                if (((Integer) item.get(0)).intValue() == DNS_NAME_TYPE) {
                    dnsPresent = true;
                    String v = (String) item.get(1);
                    if (matchesPattern(hostname, v)) {
                        return;
                    }
                }
            }
            if (dnsPresent) {
                throw new CertificateException(messages[3] + hostname + messages[1]);
            }
        }

        X500Name x500Name = toX500Name(certificate);
        DerValue value = x500Name.findMostSpecificAttribute(X500Name.commonName_oid);

        if (value != null) {
            try {
                if (matchesPattern(hostname, value.getAsString())) {
                    return;
                }
            } catch (IOException ioe) {
                // Use generalized exception below
            }
        }

        throw new CertificateException(messages[2] + hostname + messages[4]);
    }

   /**
     * Convert the subject of this certificate into an X500Name
     *
     * @return an X500Name instance
     * @throws CertificateParsingException on invalid or unsupported X500Name
     */
    public static X500Name toX500Name(X509Certificate certificate)
        throws CertificateParsingException
    {
        try {
            Principal subject = certificate.getSubjectDN();
            if (subject instanceof X500Name) {
                return (X500Name) subject;
            } else {
                X500Principal x500Prin = certificate.getSubjectX500Principal();
                byte[] encoded = x500Prin.getEncoded();
                return new X500Name(encoded);
            }
        } catch (IOException ioe) {
            CertificateParsingException parseException = new CertificateParsingException();
            parseException.initCause(ioe);
            throw parseException;
        }
    }
    /**
     * Check whether the given hostname matches the given pattern.
     *
     * @param hostname the hostname
     * @param pattern the pattern
     * @return true if the hostname matches the patter, false otherwise
     */
    private boolean matchesPattern(String hostname, String pattern) {
        if (mode == TOKEN_MODE) {
            return matchTokens(hostname, pattern);
        } else if (mode == PREFIX_MODE) {
            return matchWildcard(hostname, pattern);
        }
        return false; // should not occur
    }

    /**
     * Matches the actual name against the reference name token by token.
     * Both names must have the same number of tokens.
     *
     * @param hostname  The name to match
     * @param reference the reference name
     * @return true if the actual name matches; false otherwise.
     */
    private static boolean matchTokens(String hostname, String reference) {
        String actualLower = hostname.toLowerCase();
        String referenceLower = reference.toLowerCase();

        StringTokenizer actualTok = new StringTokenizer(actualLower, ".");
        StringTokenizer referenceTok = new StringTokenizer(referenceLower, ".");

        if (actualTok.countTokens() != referenceTok.countTokens()) {
            return false;
        }

        while (actualTok.hasMoreTokens()) {
            String actualToken = actualTok.nextToken();
            String referenceToken = referenceTok.nextToken();
            if (!matchFragments(actualToken, referenceToken)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches the leading parts of both names as fragments and requires
     * the remaining parts to be equal.
     *
     * @param actual  The name to match
     * @param referenceWithWildcard the reference name
     * @return true if the actual name matches the reference name; false otherwise.
     */
    private static boolean matchWildcard(String actual,
            String referenceWithWildcard) {
        String hostLabel = actual.toLowerCase();
        String referenceLabel = referenceWithWildcard.toLowerCase();

        int patternLabelEnd = referenceLabel.indexOf(".");
        int hostLabelEnd = hostLabel.indexOf(".");

        if (patternLabelEnd == -1) {
            patternLabelEnd = referenceLabel.length();
        }
        if (hostLabelEnd == -1) {
            hostLabelEnd = hostLabel.length();
        }

        if (!matchFragments(hostLabel.substring(0, hostLabelEnd),
                referenceLabel.substring(0, patternLabelEnd))) {
            return false;
        }

        // The rest of both names must be equal.
        String patternSuffix = referenceLabel.substring(patternLabelEnd);
        String hostSuffix = hostLabel.substring(hostLabelEnd);
        return patternSuffix.equals(hostSuffix);
    }

    /**
     * Match within the same label.
     *
     * @param actual  The name to match
     * @param pattern the reference name
     * @return <code>true</code> if the actual name matches;
     *         <code>false</code> otherwise.
     */
    private static boolean matchFragments(String actual, String pattern) {
        // No wildcard at all
        int patternWildcard = pattern.indexOf("*");
        if (patternWildcard == -1) {
            return actual.equals(pattern);
        }

        // Check series of wildcards
        int offset = 0;
        boolean firstPiece = true;
        String tail = "";

        while (patternWildcard != -1) {
            String piece = pattern.substring(0, patternWildcard);
            pattern = pattern.substring(patternWildcard + 1);
            int index = actual.indexOf(piece);
            if (index == -1) {
                return false;
            }
            // The first piece must be found at the start of the name
            if (firstPiece && index != 0) {
                return false;
            }
            firstPiece = false;
            offset = index + piece.length();
            actual = actual.substring(offset);
            tail = pattern;
            patternWildcard = pattern.indexOf("*");
        }
        return actual.endsWith(tail);
    }

    /** Decodes a string hidden with a repeating five-value XOR key. */
    private static String decode(String encoded) {
        int[] key = {17, 46, 12, 65, 34};
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ key[index % 5]);
        }
        return new String(chars).intern();
    }

    /** Messages used in exceptions */
    private static final String[] messages = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
}
