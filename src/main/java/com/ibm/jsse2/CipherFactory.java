/*
 * Hands out JCA engines through the standard getInstance lookups, and fresh SecureRandom
 * instances, as static calls on a class that cannot be instantiated. CipherSuites calls getCipher
 * to test whether a transformation is offered, so any exception thrown here marks that suite
 * disabled.
 */
package com.ibm.jsse2;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;

/**
 * Obtains the JCA engines that the provider uses.
 */
final class CipherFactory {

    private CipherFactory() {
    }

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation);
    }

    /**
     * Each call makes a new generator, so callers never share one.
     */
    static SecureRandom newRandom() {
        return new SecureRandom();
    }

    static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        return KeyPairGenerator.getInstance(algorithm);
    }

    static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        return KeyFactory.getInstance(algorithm);
    }

    static KeyAgreement getKeyAgreement(String algorithm) throws NoSuchAlgorithmException {
        return KeyAgreement.getInstance(algorithm);
    }
}
