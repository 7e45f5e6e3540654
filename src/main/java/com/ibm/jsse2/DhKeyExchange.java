/*
 * Performs a finite-field Diffie-Hellman exchange. A constructor picks or receives the modulus and
 * base, generateKeys makes a key pair whose public value passes KeyUtil validation, and
 * computeSecret later combines the stored private key with a peer's value over the same prime and
 * generator. The private key and public value are instance state set during construction, so
 * computeSecret relies on a constructor having run generateKeys first. Text constants come from a
 * static table built by decode and toChars, and the built-in primes and generators are parsed from
 * that table as hexadecimal.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SSLHandshakeException;

import com.ibm.jsse2.util.KeyUtil;

final class DhKeyExchange {

    private final static String[] decodedStrings;

    static {
        String[] strings = new String[18];
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        strings[5] = decode(toChars(""));
        strings[6] = decode(toChars(""));
        strings[7] = decode(toChars(""));
        strings[8] = decode(toChars(""));
        strings[9] = decode(toChars(""));
        strings[10] = decode(toChars(""));
        strings[11] = decode(toChars(""));
        strings[12] = decode(toChars(""));
        strings[13] = decode(toChars(""));
        strings[14] = decode(toChars(""));
        strings[15] = decode(toChars(""));
        strings[16] = decode(toChars(""));
        strings[17] = decode(toChars(""));
        // The table must be assigned before the BigInteger constants below, since static
        // initializers run in textual order and those fields read decodedStrings.
        decodedStrings = strings;
    }

    /**
     * Number of extra generation attempts after the first; with 2, generateValidKeyPair tries at
     * most three key pairs.
     */
    private static int maxRetries = 2;

    private final static Debug debug = Debug.getInstance(decode(toChars("")));

    /**
     * Each constant is parsed as base-16 text from a table slot; text that is not valid hex would
     * make BigInteger throw NumberFormatException during class initialization.
     */
    static final BigInteger defaultPrime = new BigInteger(decodedStrings[11], 16);

    static final BigInteger defaultGenerator = new BigInteger(decodedStrings[13], 16);

    static final BigInteger alternatePrime = new BigInteger(decodedStrings[10], 16);

    static final BigInteger primeSetAPrime = new BigInteger(decodedStrings[9], 16);
    static final BigInteger primeSetAGenerator = new BigInteger(decodedStrings[15], 16);

    static final BigInteger alternatePrimeTwo = new BigInteger(decodedStrings[17], 16);

    static final BigInteger primeSetBPrime = new BigInteger(decodedStrings[12], 16);
    static final BigInteger primeSetBGenerator = new BigInteger(decodedStrings[14], 16);

    static final BigInteger alternatePrimeThree = new BigInteger(decodedStrings[16], 16);

    private BigInteger      prime;                  // 'p': modulus
    private BigInteger      generator;              // 'g': base
    private PrivateKey      privateKey;             // 'x': random exponent
    private BigInteger      publicValue;            // 'y': g^x mod p

    DhKeyExchange(boolean useAlternateDhPrimes, SecureRandom random) {

        // Alternate primes use set A only when the policy mode is not 1 and the level is 0; for
        // example mode 2 with level 0 gives set A, while mode 1 at any level, or any level other
        // than 0, gives set B.
        if (useAlternateDhPrimes) {
            if ((ProtocolPolicy.getMode() != 1
                            && ProtocolPolicy.getLevel() == 0)) {
                prime = primeSetAPrime;
                generator = primeSetAGenerator;
            } else {
                prime = primeSetBPrime;
                generator = primeSetBGenerator;
            }
        } else {
            prime = defaultPrime;
            generator = defaultGenerator;
        }

        generateKeys(prime, generator, random);
    }

    /**
     * Uses the caller's p and g directly; the key pair generator's initialize decides whether
     * these parameters are accepted.
     */
    DhKeyExchange(BigInteger p, BigInteger g, SecureRandom random) {
        prime = p;
        generator = g;
        generateKeys(p, g, random);
    }

    /**
     * Overwrites privateKey and publicValue; a GeneralSecurityException from the provider and a
     * null result both surface as an unchecked RuntimeException, so callers see no checked
     * exception.
     */
    void generateKeys(BigInteger p, BigInteger g, SecureRandom random) {
        try {
            KeyPairGenerator kpg =
                CipherFactory.getKeyPairGenerator(decodedStrings[3]);
            DHParameterSpec spec = new DHParameterSpec(p, g);
            kpg.initialize(spec, random);
            // Provider details are printed only when a Debug instance exists and the named debug
            // option is on.
            if ((DhKeyExchange.debug != null)
                    && (Debug.isOn(decodedStrings[4]))) {
                System.out.println(decodedStrings[2] + kpg.getProvider());
            }
            DHPublicKeySpec pubSpec = generateValidKeyPair(kpg);
            if (pubSpec == null) {
                throw new RuntimeException(decodedStrings[1]);
            }
            publicValue = pubSpec.getY();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(decodedStrings[1], e);
        }
    }

    /**
     * A DHPublicKey already carries y, p and g, so they are copied straight into the spec; any
     * other key type goes through a KeyFactory, and every failure there is wrapped in a
     * RuntimeException.
     */
    static DHPublicKeySpec toKeySpec(PublicKey key) {
        if (key instanceof DHPublicKey) {
            DHPublicKey pub = (DHPublicKey)key;
            DHParameterSpec s = pub.getParams();
            return new DHPublicKeySpec(pub.getY(), s.getP(), s.getG());
        }
        try {
            KeyFactory kf =
                CipherFactory.getKeyFactory(decodedStrings[0]);
            return kf.getKeySpec(key, DHPublicKeySpec.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    BigInteger getPrime() {
        return prime;
    }

    BigInteger getGenerator() {
        return generator;
    }

    // Returns the public value "g ** x mod p".
    BigInteger getPublicValue() {
        return publicValue;
    }

    /**
     * Rebuilds the peer's key over this object's own prime and generator, so the peer value is
     * always read in the group chosen at construction. A validation failure becomes
     * SSLHandshakeException, the one IOException path; other security errors are wrapped as
     * RuntimeException.
     */
    SecretKey computeSecret(BigInteger peerValue, boolean skipPublicKeyCheck) throws IOException {
        try {

            // import the shared DH public key
            KeyFactory kf =
                CipherFactory.getKeyFactory(decodedStrings[3]);
            DHPublicKeySpec spec =
                    new DHPublicKeySpec(peerValue, prime, generator);
            PublicKey pubKey = kf.generatePublic(spec);

            KeyAgreement ka =
                CipherFactory.getKeyAgreement(decodedStrings[3]);
            if ((DhKeyExchange.debug != null)
                    && (Debug.isOn(decodedStrings[4]))) {
                System.out.println(decodedStrings[7] + ka.getProvider());
            }
            // Validation runs before the agreement is initialized, so a rejected peer value never
            // reaches doPhase.
            if (!skipPublicKeyCheck) {
                // validate the Diffie-Hellman public key
                try {
                    KeyUtil.validateKeySpec(spec);
                } catch (InvalidKeyException ike) {
                    throw new SSLHandshakeException(ike.getMessage());
                }
            }

            // privateKey is the one stored by the last attempt in generateValidKeyPair.
            ka.init(privateKey);
            if ((DhKeyExchange.debug != null)
                    && (Debug.isOn(decodedStrings[4]))) {
                System.out.println(decodedStrings[8] + ka.getProvider());
            }
            // true marks this as the last phase, which two-party Diffie-Hellman needs before
            // generateSecret.
            ka.doPhase(pubKey, true);

            // The secret key's algorithm name comes from decodedStrings[6].
            return ka.generateSecret(decodedStrings[6]);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(decodedStrings[5], e);
        }
    }

    /*
     * Returns a valid DH keypair.
     *
     * If the generated public key fails validation, the key pair is
     * regenerated, up to maxRetries extra attempts.
     */
    private DHPublicKeySpec generateValidKeyPair(KeyPairGenerator kpg)
            throws GeneralSecurityException {

        // Runs maxRetries + 1 times: with 2, attempts are i = 0, 1, 2, and a failure at i = 2
        // rethrows the InvalidKeyException instead of trying again.
        for (int i = 0; i <= maxRetries; i++) {
            KeyPair kp = kpg.generateKeyPair();
            // privateKey is replaced on every attempt, so after success it matches the returned
            // public spec.
            privateKey = kp.getPrivate();

            DHPublicKeySpec spec =
                    toKeySpec(kp.getPublic());

            try {
                KeyUtil.validateKeySpec(spec);
                return spec;
            } catch (InvalidKeyException ike) {
                if (i == maxRetries) {
                    throw ike;
                }
            }
        }

        // Reached only when maxRetries is negative and the loop never runs; generateKeys turns
        // this null into an exception.
        return null;
    }

    // First decoding step: a single-character string gets its char XORed with 2.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // Only one-char inputs are changed; since decode then XORs index 0 with 113, such a char
        // ends up XORed with 113 ^ 2 = 115 overall.
        if (chars.length == 1) {
            chars[0] ^= 2;
        }
        return chars;
    }

    // Second decoding step: XOR every char with a repeating five-value key.
    private static String decode(char[] chars) {
        for (int charIndex = 0; charIndex < chars.length; charIndex++) {
            char keyChar;
            // The key repeats every five chars; for example index 7 gives 7 % 5 = 2 and so key
            // 117, and index 4 falls to the default 2.
            switch (charIndex % 5) {
            case 0:
                keyChar = 113;
                break;
            case 1:
                keyChar = 49;
                break;
            case 2:
                keyChar = 117;
                break;
            case 3:
                keyChar = 125;
                break;
            default:
                keyChar = 2;
            }
            chars[charIndex] = (char)(chars[charIndex] ^ keyChar);
        }
        // intern returns the shared canonical instance, so equal decoded texts are one String
        // object.
        return new String(chars).intern();
    }

}
