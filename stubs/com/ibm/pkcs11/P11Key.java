// Stand-in for a key held on a PKCS#11 token (a device, not rebuilt here): it holds the key's
// value in memory, and rm() removes it from the "token", after which it has no value.
package com.ibm.pkcs11;

import java.util.Arrays;

import javax.crypto.SecretKey;

public class P11Key implements SecretKey {
    private static final long serialVersionUID = 1L;

    private final String algorithm;
    private byte[] value;

    public P11Key(String algorithm, byte[] value) {
        this.algorithm = algorithm;
        this.value = value.clone();
    }

    /** Removes the key from the token. */
    public void rm() {
        if (value != null) {
            Arrays.fill(value, (byte) 0);
            value = null;
        }
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return value == null ? null : value.clone();
    }
}
