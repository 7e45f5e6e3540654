package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Static utility class for validating keys.
 */
public final class KeyUtil {
    
    /**
     * Gets the key size for a key object.
     *
     * A key that reports its own size is asked first. Otherwise the size of
     * secret keys is taken from the encoded key, and the size of RSA, EC, DSA
     * and DH keys from their modulus, order or prime.
     * 
     * @return the key size in bits, or -1 if it can not be determined.
     */
    public static final int getKeySize(Key key) {
        int keySize = -1;
        
        if (key instanceof KeySizeSource) {
            try {
                keySize = ((KeySizeSource) key).getKeySize();
            } catch (UnsupportedOperationException e) {
                // No information available from this knowledge source
            }
            if (keySize >= 0) {
                return keySize;
            }
        }
        
        if (key instanceof SecretKey) {
            SecretKey s = (SecretKey) key;
            String format =  s.getFormat();
            if (messages[0].equals(format) &&
                    (s.getEncoded() != null)) {
                keySize = (s.getEncoded().length * 8);
            }
        }        
        else if (key instanceof RSAKey) {
            RSAKey r = (RSAKey) key;
            
            try {
                keySize = r.getModulus().bitLength();
            } catch (UnsupportedOperationException e) {}
        } else if (key instanceof ECKey) {
            keySize = ((ECKey) key).getParams().getOrder().bitLength();
        } else if (key instanceof DSAKey) {
            keySize = ((DSAKey) key).getParams().getP().bitLength();
        } else if (key instanceof DHKey) {
            keySize = ((DHKey) key).getParams().getP().bitLength();
        }
        
        return keySize;
    }
    
    /**
     * Validate a public key.
     *
     * @param key the key object
     * @throws InvalidKeyException if the key was invalid.
     */
    public static final void validateKey(Key key)
            throws InvalidKeyException
    {
        if (key == null) {
            throw new NullPointerException(messages[2]);
        }

        if (key instanceof DHPublicKey) {
            validateDhKey((DHPublicKey) key);
        }
    }

    /**
     * Validate a public key specification.
     *
     * @param spec the key specification
     * @throws InvalidKeyException if the key was invalid.
     */
    public static final void validateKeySpec(KeySpec spec)
            throws InvalidKeyException
    {
        if (spec == null) {
            throw new NullPointerException(messages[1]);
        }

        if (spec instanceof DHPublicKeySpec) {
            validateDhKeySpec((DHPublicKeySpec) spec);
        }
    }

    /**
     * Validate a Diffie-Hellman key.
     *
     * @param key the diffie-hellman key to be validated
     * @throws InvalidKeyException if the key was invalid.
     */
    private static void validateDhKey(DHPublicKey key)
            throws InvalidKeyException
    {
        DHParameterSpec params = key.getParams();
        validateDhValues(params.getP(), params.getG(), key.getY());
    }

    /**
     * Validate a Diffie-Hellman key specification.
     */
    private static void validateDhKeySpec(DHPublicKeySpec spec)
            throws InvalidKeyException
    {
        validateDhValues(spec.getP(), spec.getG(), spec.getY());
    }

    /**
     * Validate Diffie-Hellman values.
     *
     * Checks that 1 < y < (p-1).
     */
    private static void validateDhValues(BigInteger p, BigInteger g, BigInteger y)
            throws InvalidKeyException
    {
        BigInteger one = BigInteger.ONE;
        BigInteger pMinus1 = p.subtract(one);

        // 1 < y
        if (y.compareTo(one) <= 0) {
            throw new InvalidKeyException(messages[4]);
        }
        // y < (p-1)
        if (y.compareTo(pMinus1) >= 0) {
            throw new InvalidKeyException(messages[3]);
        }
    }

    /** Decodes a string hidden with a repeating five-value XOR key. */
    private static String decode(String encoded) {
        int[] key = {121, 57, 101, 40, 14};
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ key[index % 5]);
        }
        return new String(chars).intern();
    }

    /** Strings used in checks and exceptions */
    private static final String[] messages = {
            decode(""), decode(""), decode(""), decode(""), decode("")
    };
}
