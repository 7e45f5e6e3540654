/*
 * Decides whether an algorithm or key may be used on a connection by running three checks in turn:
 * the constraints from the socket's or engine's SSLParameters, then the peer's signature
 * algorithms, then each name part against the disabled list. The public constructors only pull the
 * SSLParameters constraints (null when there is no socket or engine) and pass them on to the
 * private one, so all state is fixed at construction. Each permits method returns false at the
 * first check that refuses.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

/**
 * The algorithm constraints of a connection: those of its socket's or engine's SSLParameters,
 * the peer's supported signature algorithms when known, and, with the flag, the certificate
 * path algorithms that the security property jdk.certpath.disabledAlgorithms disables outright.
 */
final class ConstraintsAdapter implements AlgorithmConstraints {

    private final AlgorithmConstraints userConstraints;
    /**
     * Null means the peer's list is not known, which skips the peer check; an empty array refuses
     * every signature algorithm whose name contains WITH.
     */
    private final String[] peerAlgorithms;
    /** With the flag, the algorithms that the platform's defaults disable; else empty. */
    private final List<String> disabled;

    ConstraintsAdapter(SSLSocket socket, boolean withDefaults) {
        this(socket, null, withDefaults);
    }

    ConstraintsAdapter(SSLSocket socket, String[] peerAlgorithms, boolean withDefaults) {
        this(socket == null ? null : socket.getSSLParameters().getAlgorithmConstraints(),
                peerAlgorithms, withDefaults);
    }

    ConstraintsAdapter(SSLEngine engine, boolean withDefaults) {
        this(engine, null, withDefaults);
    }

    ConstraintsAdapter(SSLEngine engine, String[] peerAlgorithms, boolean withDefaults) {
        this(engine == null ? null : engine.getSSLParameters().getAlgorithmConstraints(),
                peerAlgorithms, withDefaults);
    }

    private ConstraintsAdapter(AlgorithmConstraints userConstraints, String[] peerAlgorithms,
            boolean withDefaults) {
        this.userConstraints = userConstraints;
        this.peerAlgorithms = peerAlgorithms;
        this.disabled = withDefaults ? disabledAlgorithms() : new ArrayList<String>();
    }

    /** Whether neither the connection nor its peer adds constraints to the platform's. */
    boolean isDefault() {
        return userConstraints == null && peerAlgorithms == null;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        if (userConstraints != null && !userConstraints.permits(primitives, algorithm, parameters)) {
            return false;
        }
        return permitsByName(primitives, algorithm);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        if (userConstraints != null && !userConstraints.permits(primitives, key)) {
            return false;
        }
        return permitsByName(primitives, key.getAlgorithm());
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
            AlgorithmParameters parameters) {
        if (userConstraints != null && !userConstraints.permits(primitives, algorithm, key, parameters)) {
            return false;
        }
        // Both the named algorithm and the key's own algorithm must pass the name checks.
        return permitsByName(primitives, algorithm) && permitsByName(primitives, key.getAlgorithm());
    }

    private boolean permitsByName(Set<CryptoPrimitive> primitives, String algorithm) {
        // Only signature names of the form digestWITHkey are matched against the peer's list,
        // ignoring case: with a peer list of {SHA256withRSA}, SHA1withRSA is refused, while a bare
        // RSA goes straight on to the disabled check.
        if (peerAlgorithms != null && primitives.contains(CryptoPrimitive.SIGNATURE)
                && algorithm.toUpperCase().contains("WITH")) {
            boolean offered = false;
            for (String peer : peerAlgorithms) {
                offered |= peer.equalsIgnoreCase(algorithm);
            }
            if (!offered) {
                return false;
            }
        }
        // Splits on with, and, or slash in any case, so MD5withRSA yields MD5 and RSA; if MD5 is
        // disabled, the whole name is refused.
        for (String part : algorithm.split("(?i)with|and|/")) {
            if (disabled.contains(part.toUpperCase())) {
                return false;
            }
        }
        return true;
    }

    /** The entries of jdk.certpath.disabledAlgorithms that disable an algorithm outright. */
    private static List<String> disabledAlgorithms() {
        List<String> names = new ArrayList<String>();
        String property = Security.getProperty("jdk.certpath.disabledAlgorithms");
        if (property != null) {
            for (String entry : property.split(",")) {
                String name = entry.trim();
                // Entries with a space carry a condition, such as a key-size limit, and are left
                // out: "MD2, MD5, RSA keySize < 1024" gives [MD2, MD5].
                if (!name.isEmpty() && !name.contains(" ")) {
                    names.add(name.toUpperCase());
                }
            }
        }
        return names;
    }
}
