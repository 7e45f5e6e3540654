/*
 * Picks which private key and X.509 certificate chain from a key store a TLS connection presents.
 * The constructor copies each private-key entry whose chain starts with an X.509 certificate into
 * keyEntries, and afterwards the map is only read. The choose methods build a ConstraintsAdapter
 * and a security level from the socket or engine, call findAliases and return its first alias.
 * findAliases filters entries by key type, issuer key algorithm, policy mode or level, signature
 * constraints, curve and issuer names. Server choices with no issuers and default constraints are
 * cached per key type in aliasCache.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

import com.ibm.jsse2.util.ConstraintChecks;

/**
 * Key manager that picks aliases from a key store by key type, issuers
 * and algorithm constraints.
 */
final class CertAliasKeyManager extends X509ExtendedKeyManager {

    // Obfuscated message and option strings, decoded once at class load
    private static final String[] strings;

    static {
        // Each entry is passed through toChars and then decode once, here at class load. Later
        // code reads them only by index: 5 is the debug option tested before every trace, and the
        // others are message parts or algorithm names.
        strings = new String[] {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
        };
    }

    /**
     * Every use checks this for null first, so a null instance turns all tracing off.
     */
    static final private Debug debug =
            Debug.getInstance(decode(toChars("")));

    /**
     * Filled only by the constructor and only read afterwards, so the unsynchronized HashMap is
     * shared across lookups without locking. Its iteration order decides which matching alias
     * comes first.
     */
    private Map<String, KeyEntry> keyEntries = new HashMap<String, KeyEntry>();

    /*
     * Caches server aliases by key type for lookups where no list of
     * issuers is provided and the connection adds no algorithm constraints
     * of its own.
     */
    private Map<String, String[]> aliasCache = new ConcurrentHashMap<String, String[]>();

    /**
     * This shared, unmodifiable set is passed to every permits call, so signatures are the only
     * use checked against the constraints.
     */
    private static final Set<CryptoPrimitive> signaturePrimitives =
            Collections.unmodifiableSet(EnumSet.of(CryptoPrimitive.SIGNATURE));

    /**
     * Loads the private key entries with X.509 certificate chains from the key store.
     */
    CertAliasKeyManager(KeyStore ks, char[] pw) throws
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {

        // With no key store the map stays empty, so every lookup returns null.
        if (ks == null) {
            return;
        }

        // Errors from the key store, such as a wrong password in getKey, propagate out of the
        // constructor, and no manager is built.
        for (Enumeration<String> enum_ = ks.aliases(); enum_.hasMoreElements();) {
            String keyAlias = enum_.nextElement();
            KeyEntry tEntry;

            // Certificate-only entries are skipped because a client or server alias needs a
            // private key.
            if (!ks.isKeyEntry(keyAlias)) {
                continue;
            }
            // The same password is used for every entry.
            Key key = ks.getKey(keyAlias, pw);

            if (!(key instanceof PrivateKey)) {
                continue;
            }
            Certificate[] chain = ks.getCertificateChain(keyAlias);

            // A chain is required because findAliases reads chain[0] for the key algorithm without
            // any further null check.
            if (chain == null || chain.length == 0) {
                // In this case, keyEntry won't be created.
                continue;
            }
            if (!(chain[0] instanceof X509Certificate)) {
                // Only X.509 certificate chains are kept.
                continue;
            }
            // If the store returns a plain Certificate[], its elements are copied into a typed
            // array. Only chain[0] was checked, so a later non-X.509 element makes arraycopy throw
            // ArrayStoreException.
            if (chain instanceof X509Certificate[]) {
                tEntry = new KeyEntry((PrivateKey)key, (X509Certificate[])chain);
            } else {
                X509Certificate[] xchain = new X509Certificate[chain.length];
                System.arraycopy(chain, 0, xchain, 0, chain.length);
                tEntry = new KeyEntry((PrivateKey)key, xchain);
            }
            // A duplicate alias cannot occur here, because key store aliases are unique.
            keyEntries.put(keyAlias, tEntry);

            // When tracing is on, the alias and each chain element with its index are printed
            // between two separator lines.
            if (debug != null && Debug.isOn(strings[5])) {
                System.out.println(strings[13]);
                System.out.println(strings[14] + keyAlias);
                for (int i = 0; i < chain.length; i++) {
                    System.out.println(strings[16] + i + strings[15] + chain[i]);
                }
                System.out.println(strings[13]);
            }
        }
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // A null or unknown alias gives null rather than an exception.
        if (alias == null) {
            return null;
        }
        KeyEntry ke = keyEntries.get(alias);
        // The clone keeps callers from changing the stored chain that later findAliases calls
        // read.
        return (ke == null) ? null : ke.certChain.clone();
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        if (alias == null) {
            return null;
        }
        KeyEntry ke = keyEntries.get(alias);
        // The stored key object itself is returned, not a copy.
        return (ke == null) ? null : ke.privateKey;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {

        // Key types are tried in the caller's order, and the first type with any match wins. For
        // example, for {"RSA", "EC"} an EC alias is returned only when no RSA alias passes.
        if (keyType == null) {
            return null;
        }
        for (int i = 0; i < keyType.length; i++) {
            // Constraints and security level are recomputed for each key type, since the socket is
            // read again on each call.
            String alias[] = findAliases(keyType[i], issuers,
                    socketConstraints(socket), getSocketSecurityLevel(socket));
            if ((alias != null) && (alias.length > 0)) {
                return alias[0];
            }
        }
        return null;
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType,
            Principal[] issuers, SSLEngine engine) {

        if (keyType == null) {
            return null;
        }
        for (int i = 0; i < keyType.length; i++) {
            // Same as the socket variant, but the constraints and level come from the engine's
            // handshake session and state.
            String alias[] = findAliases(keyType[i], issuers,
                    engineConstraints(engine), getEngineSecurityLevel(engine));
            if ((alias != null) && (alias.length > 0)) {
                return alias[0];
            }
        }
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers,
            Socket socket) {

        // A null key type returns null before the constraints are built.
        if (keyType == null) {
            return null;
        }
        String alias[];
        ConstraintsAdapter constraints = socketConstraints(socket);
        // Caching is only done when the result cannot depend on this connection: with no issuers
        // and default constraints, the result depends on the key type alone.
        if ((issuers == null || issuers.length == 0) && constraints.isDefault()) {
            // We should do the normal processing which is to key off the algorithm
            alias = aliasCache.get(keyType);
            if (alias == null) {
                alias = findAliases(keyType, issuers,
                        constraints, getSocketSecurityLevel(socket));
                if (alias == null) {
                    // A miss is cached as the shared empty array, so later calls for that key type
                    // skip the search and still return null through the length test.
                    alias = emptyAliases;
                }
                // Two threads may both search and store the same result. ConcurrentHashMap makes
                // the last put win harmlessly, since keyEntries never changes.
                aliasCache.put(keyType, alias);
            }
        } else {
            // With issuers or connection-specific constraints, the search runs on every call.
            alias = findAliases(keyType, issuers,
                    constraints, getSocketSecurityLevel(socket));
        }
        if ((alias != null) && (alias.length > 0)) {
            return alias[0];
        }

        return null;
    }

    @Override
    public String chooseEngineServerAlias(String keyType,
            Principal[] issuers, SSLEngine engine) {

        if (keyType == null) {
            return null;
        }
        String alias[];
        ConstraintsAdapter constraints = engineConstraints(engine);
        // Same caching rule as chooseServerAlias, sharing one aliasCache for socket and engine
        // lookups.
        if ((issuers == null || issuers.length == 0) && constraints.isDefault()) {
            // We should do the normal processing which is to key off the algorithm
            alias = aliasCache.get(keyType);
            if (alias == null) {
                alias = findAliases(keyType, issuers,
                        constraints, getEngineSecurityLevel(engine));
                if (alias == null) {
                    alias = emptyAliases;
                }
                aliasCache.put(keyType, alias);
            }
        } else {
            alias = findAliases(keyType, issuers,
                    constraints, getEngineSecurityLevel(engine));
        }
        if ((alias != null) && (alias.length > 0)) {
            return alias[0];
        }

        return null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // Null constraints mean that no signature or curve constraint check rejects an entry here.
        return findAliases(keyType, issuers, null, -1);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        // Shares the client search: the same filters, with no connection constraints.
        return findAliases(keyType, issuers, null, -1);
    }

    // Returns null when keyType is null or no alias matches.
    private String[] findAliases(String keyType, Principal[] issuers,
            AlgorithmConstraints constraints, int securityLevel) {
        // Null also comes back when nothing matches, never an empty array, so the callers test for
        // both.
        if (keyType == null) {
            return null;
        }
        List<String> aliases = new ArrayList<String>();

        // This test must be here to avoid NPE in second if statement
        if (issuers == null) {
            issuers = new X500Principal[0];
        }
        // After conversion, issuers and x500issuers are the same array. If no principal could be
        // converted, the array is empty, and every entry is then accepted as if no issuers had
        // been given.
        if (!(issuers instanceof X500Principal[])) {
            issuers = toX500Principals(issuers);
        }
        X500Principal[] x500issuers = (X500Principal[])issuers;

        String keyTypeSuffix = null;

        // Only the first underscore splits the type. For example, "EC_RSA" gives the key type "EC"
        // and the suffix "RSA", and "RSA" alone gives no suffix.
        if (keyType.contains("_")) {
            int idx = keyType.indexOf("_");
            keyTypeSuffix = keyType.substring(idx + 1);
            keyType = keyType.substring(0, idx);
        }

        for (Map.Entry<String, KeyEntry> entry : keyEntries.entrySet()) {
            String alias = entry.getKey();
            KeyEntry entryValue = entry.getValue();
            X509Certificate[] chain = entryValue.certChain;

            // The leaf certificate's public key algorithm must equal the key type exactly, case
            // included.
            if (!keyType.equals(
                    chain[0].getPublicKey().getAlgorithm())) {
                continue;
            }

            /*
             * If keyTypeSuffix != null, match it against the issuer's key
             * algorithm, or for a single certificate against its signature
             * algorithm.
             */
            if (keyTypeSuffix != null) {
                boolean algoMatch;
                // With an issuer certificate present, "EC_RSA" needs chain[1]'s key algorithm to
                // be "RSA". A lone certificate needs its uppercased signature algorithm name to
                // contain strings[9] followed by "RSA".
                if (chain.length > 1) {
                    algoMatch = keyTypeSuffix.equals(chain[1].getPublicKey().getAlgorithm());
                } else { // Single cert
                    algoMatch = chain[0].getSigAlgName().toUpperCase(Locale.ENGLISH).contains(
                        strings[9] + keyTypeSuffix.toUpperCase(Locale.ENGLISH));
                }
                if (!algoMatch) {
                    continue;
                }
            }

            // A policy mode of 1 or 2 is checked and the level is ignored. The level switch runs
            // only when the mode is neither.
            if (ProtocolPolicy.getMode() == 1) {
                if (!ConstraintChecks.check(chain,
                                ConstraintChecks.ConstraintMode.SP800_131_STRICT, constraints)) {
                    if (debug != null && Debug.isOn(strings[5]))
                        debug.println(strings[2] + alias + strings[8] + strings[7]);
                    continue;
                }
            } else if (ProtocolPolicy.getMode() == 2) {
                if (!ConstraintChecks.check(chain,
                                ConstraintChecks.ConstraintMode.SP800_131_TRANS, constraints)) {
                    if (debug != null && Debug.isOn(strings[5]))
                        debug.println(strings[2] + alias + strings[8] + strings[1]);
                    continue;
                }
            } else if (ProtocolPolicy.getLevel() != 0) {
                switch (ProtocolPolicy.getLevel()) {
                    case 1:
                        // At level 1 a chain passes if either SUITEB_128 or SUITEB_192 accepts it.
                        // At level 2 only SUITEB_192 counts, and any other nonzero level adds no
                        // check here.
                        if (!(ConstraintChecks.check(chain,
                                ConstraintChecks.ConstraintMode.SUITEB_128, constraints)
                                || ConstraintChecks.check(chain,
                                ConstraintChecks.ConstraintMode.SUITEB_192, constraints))) {
                            if (debug != null && Debug.isOn(strings[5]))
                                debug.println(strings[2] + alias + strings[8] + strings[0]);
                            continue;
                        }
                        break;
                    case 2:
                        if (!ConstraintChecks.check(chain,
                                ConstraintChecks.ConstraintMode.SUITEB_192, constraints)) {
                            if (debug != null && Debug.isOn(strings[5]))
                                debug.println(strings[2] + alias + strings[8] + strings[11]);
                            continue;
                        }
                        break;
                    default:
                        break;
                }
            }

            // check if certificates use permitted signature algorithms
            boolean keyCheck = true;
            // Each certificate's signature algorithm must be permitted, including the root's own
            // signature. The first rejected certificate ends the loop, and the entry is dropped.
            for (X509Certificate cert : chain) {
                String sigAlgorithm = cert.getSigAlgName();

                if (constraints != null && !constraints.permits(
                        signaturePrimitives, sigAlgorithm, null)) {
                    keyCheck = false;
                }

                if (!keyCheck) {
                    // we don't have a suitable certificate chain
                    if (debug != null && Debug.isOn(strings[5])) {
                        debug.println(strings[2] + alias + strings[4] + strings[6]);
                    }
                    break;   // out of the certs loop
                }
            }
            if (!keyCheck) {
                continue;
            }

            // The curve check runs only when the policy level is nonzero, only for EC leaf keys
            // and only with constraints present. Curve id 23 is tested against strings[12] and id
            // 24 against strings[10].
            if (ProtocolPolicy.getLevel() != 0) {
                // Curve id check
                PublicKey key = chain[0].getPublicKey();
                if (key instanceof ECPublicKey) {
                    int id = CurveIds.idOf(((ECPublicKey)key).getParams());
                    // The expression relies on && binding tighter than ||, so it reads as two
                    // separate curve tests joined by or.
                    if (id == 23 &&
                            constraints != null &&
                            !constraints.permits(signaturePrimitives, strings[12], null) ||
                            id == 24 &&
                                    constraints != null &&
                                    !constraints.permits(signaturePrimitives, strings[10], null)) {
                        continue;
                    }
                }
            }

            // If no issuers were supplied, just accept the certificate
            if (issuers.length == 0) {
                aliases.add(alias);
                if (debug != null && Debug.isOn(strings[5]))
                    System.out.println(strings[3] + alias);
                continue;
            }

            // Otherwise, the certificate must be issued by someone
            // mentioned in the criteria

            Set<X500Principal> certIssuers = entryValue.getIssuers();

            // An alias is added at most once, on the first requested issuer found among the
            // issuers of its chain's certificates.
            for (int i = 0; i < x500issuers.length; i++) {
                if (certIssuers.contains(issuers[i])) {
                    aliases.add(alias);
                    if (debug != null && Debug.isOn(strings[5]))
                        System.out.println(strings[3] + alias);
                    break;
                }
            }
        }
        // The empty-array argument works because toArray allocates a right-sized array whenever
        // the list is not empty.
        String[] aliasStrings = aliases.toArray(emptyAliases);
        return aliasStrings.length == 0 ? null : aliasStrings;
    }

    private static final String[] emptyAliases = new String[0];

    /**
     * Convert the incoming Principals to X500 principals. Principals that
     * are not X500Principals are rebuilt from their name; those whose name
     * cannot be parsed are skipped.
     */
    private static X500Principal[] toX500Principals(Principal[] principals) {
        // Output order follows input order, and unparseable names are dropped. For example, three
        // principals with one bad name give an array of two.
        List<X500Principal> x500Principals = new ArrayList<X500Principal>(principals.length);
        for (int i = 0; i < principals.length; i++) {
            Principal p = principals[i];
            if (p instanceof X500Principal) {
                x500Principals.add((X500Principal)p);
            } else {
                try {
                    x500Principals.add(new X500Principal(p.getName()));
                } catch (IllegalArgumentException e) {
                    // ignore
                }
            }
        }
        return x500Principals.toArray(
                    new X500Principal[ x500Principals.size() ]);
    }

    /**
     * Obtain an AlgorithmConstraints object for the socket. When a handshake
     * session of a recent enough protocol version exists, the peer's
     * supported signature algorithms are passed on.
     */
    private ConstraintsAdapter socketConstraints(Socket socket) {

        // Only a connected SSLSocket contributes its handshake data. Any other socket, including
        // null, gets an adapter built with no socket.
        if (socket != null && socket.isConnected() &&
                socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket)socket;
            SSLSession session = sslSocket.getHandshakeSession();
            if (session != null) {
                // Peer signature schemes are passed on only for versions at or above
                // SIGNATURE_ALGORITHMS_VERSION. They stay null when the session is not an
                // ExtendedSSLSession.
                ProtocolVersion pv = ProtocolVersion.valueOf(session.getProtocol());
                if (pv.id >= ProtocolVersion.SIGNATURE_ALGORITHMS_VERSION.id) {
                    String[] sigSchemes = null;
                    if (session instanceof ExtendedSSLSession) {
                        ExtendedSSLSession extSession = (ExtendedSSLSession)session;
                        sigSchemes = extSession.getPeerSupportedSignatureAlgorithms();
                    }

                    return new ConstraintsAdapter(sslSocket, sigSchemes, true);
                }
            }
            // A connected SSLSocket with no handshake session, or with an older protocol, still
            // gets an adapter tied to it, just without peer schemes.
            return new ConstraintsAdapter(sslSocket, true);
        }

        // Unconnected or non-SSL socket
        return new ConstraintsAdapter((SSLSocket)null, true);
    }

    /**
     * Mirrors socketConstraints for engines. There is no connected test, and a null engine is
     * passed to the adapter as is.
     */
    private ConstraintsAdapter engineConstraints(SSLEngine engine) {

        if (engine != null) {
            SSLSession session = engine.getHandshakeSession();
            if (session != null) {
                ProtocolVersion pv = ProtocolVersion.valueOf(session.getProtocol());
                if (pv.id >= ProtocolVersion.SIGNATURE_ALGORITHMS_VERSION.id) {
                    String[] sigSchemes = null;
                    if (session instanceof ExtendedSSLSession) {
                        ExtendedSSLSession extSession = (ExtendedSSLSession)session;
                        sigSchemes = extSession.getPeerSupportedSignatureAlgorithms();
                    }

                    return new ConstraintsAdapter(engine, sigSchemes, true);
                }
            }
        }

        // no handshake session, or an older protocol version
        return new ConstraintsAdapter(engine, true);
    }

    private int getSocketSecurityLevel(Socket socket) {
        // The result is -1 when the policy level is 0 or the socket is not a connected
        // ConnectionSocket. Otherwise the level is read from its TLS or legacy connection state,
        // and any state that is not TLS is cast as legacy.
        return (ProtocolPolicy.getLevel() == 0 ||
                socket == null || !socket.isConnected() ||
                !(socket instanceof ConnectionSocket)) ?
                -1 : ((ConnectionSocket)socket).connectionState instanceof ConnectionStateTls ?
                        ((ConnectionStateTls)(((ConnectionSocket)socket).connectionState)).securityLevel :
                        ((ConnectionStateLegacy)(((ConnectionSocket)socket).connectionState)).securityLevel;
    }

    private int getEngineSecurityLevel(SSLEngine engine) {
        // The result is -1 when the policy level is 0 or the engine is not an SSLEngineImpl.
        // Otherwise the level is read from the engine's connection state, as for sockets.
        return (ProtocolPolicy.getLevel() == 0 ||
                engine == null || !(engine instanceof SSLEngineImpl)) ? -1 :
                ((SSLEngineImpl)engine).connectionState instanceof ConnectionStateTls ?
                        ((ConnectionStateTls)(((SSLEngineImpl)engine).connectionState)).securityLevel :
                        ((ConnectionStateLegacy)(((SSLEngineImpl)engine).connectionState)).securityLevel;
    }

    /*
     * Inner class holding one private key together with its
     * certificate chain and certificate issuers.
     */
    private static class KeyEntry {
        /**
         * privateKey and certChain are set once in the constructor and never reassigned
         * afterwards.
         */
        PrivateKey privateKey;
        X509Certificate[] certChain;

        /**
         * This stays null until the first issuer match needs it and is then kept for the life of
         * the entry.
         */
        private Set<X500Principal> issuerX500Principals;

        KeyEntry(PrivateKey privateKey, X509Certificate[] certChain) {
            this.privateKey = privateKey;
            this.certChain = certChain;
        }

        /**
         * Synchronized so that concurrent lookups build the set only once. It holds the issuer of
         * every certificate in the chain, so naming an intermediate or root issuer also matches.
         */
        synchronized Set<X500Principal> getIssuers() {
            if (issuerX500Principals == null) {
                issuerX500Principals = new HashSet<X500Principal>();
                for (int i = 0; i < certChain.length; i++) {
                    issuerX500Principals.add(
                        certChain[i].getIssuerX500Principal());
                }
            }
            return issuerX500Principals;
        }
    }

    // First stage of string decoding: a single character is masked on its own.
    private static char[] toChars(String str) {
        // Strings whose length is not 1 come back unchanged. The loop body runs once, because a
        // length of 1 fails the loop condition.
        char[] chars = str.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        // Only a one-character string gets this extra XOR before decode applies its own mask to
        // it.
        chars[0] ^= 0x6f;
        return chars;
    }

    // Second stage of string decoding: XOR with a five-value key cycle.
    private static String decode(char[] chars) {
        // The mask repeats every five characters. For example, index 7 gives 7 % 5 = 2, so mask
        // 13, and index 10 gives mask 33 again.
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 33;
                    break;
                case 1:
                    mask = 20;
                    break;
                case 2:
                    mask = 13;
                    break;
                case 3:
                    mask = 87;
                    break;
                default:
                    mask = 111;
                    break;
            }
            // XOR works in place on the array passed in, so the caller's array is changed.
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        // Interning shares one String instance for equal decoded values.
        return new String(chars).intern();
    }

}
