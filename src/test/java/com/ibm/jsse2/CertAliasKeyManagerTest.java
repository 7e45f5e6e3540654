/*
 * Tests how CertAliasKeyManager picks aliases from an in-memory PKCS12 store. Each test adds key
 * entries whose two-certificate chains are issued by an RSA CA or an EC CA, then builds a manager
 * and checks the chosen aliases by key type, issuer names, per-connection algorithm constraints
 * and the tls.policy.mode and tls.policy.level properties. The properties are cleared after every
 * test so that a setting cannot carry over into the next one.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CertAliasKeyManagerTest {

    /**
     * The same password protects each key entry and opens the store in manager().
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final KeyStore store;
    private final KeyPair rsaCa;
    private final KeyPair ecCa;

    CertAliasKeyManagerTest() throws Exception {
        store = KeyStore.getInstance("PKCS12");
        // Loading with null arguments gives an empty store, ready for entries.
        store.load(null, null);
        // The CA key pairs are made per test instance and are used for every chain that instance
        // adds.
        rsaCa = TestCerts.rsa(2048);
        ecCa = TestCerts.ec("secp384r1");
    }

    @AfterEach
    void clearPolicy() {
        System.clearProperty("tls.policy.mode");
        System.clearProperty("tls.policy.level");
    }

    /** Adds a key entry whose certificate is issued by the RSA CA or by the EC CA. */
    private X509Certificate add(String alias, KeyPair keys, boolean byEcCa) throws Exception {
        // Builds a self-signed root and a leaf under the same CA name and signature algorithm, and
        // stores them as leaf then root.
        KeyPair ca = byEcCa ? ecCa : rsaCa;
        String caName = byEcCa ? "CN=EC CA" : "CN=RSA CA";
        String sigAlg = byEcCa ? "SHA384withECDSA" : "SHA256withRSA";
        X509Certificate root = TestCerts.cert(caName, ca.getPublic(), caName, ca.getPrivate(), sigAlg, 30, true);
        X509Certificate leaf = TestCerts.cert("CN=" + alias, keys.getPublic(), caName, ca.getPrivate(), sigAlg, 30, false);
        store.setKeyEntry(alias, keys.getPrivate(), PASSWORD, new X509Certificate[] { leaf, root });
        return leaf;
    }

    /**
     * Tests call this again after adding entries or changing properties, rather than reusing an
     * older manager.
     */
    private CertAliasKeyManager manager() throws Exception {
        return new CertAliasKeyManager(store, PASSWORD);
    }

    private static Principal[] issuer(String name) {
        return new Principal[] { new X500Principal(name) };
    }

    @Test
    void issuersAndKeyTypePickTheAlias() throws Exception {
        KeyPair byRsa = TestCerts.rsa(2048);
        X509Certificate leaf = add("rsa-by-rsa", byRsa, false);
        add("rsa-by-ec", TestCerts.rsa(2048), true);
        add("ec-by-ec", TestCerts.ec("secp256r1"), true);
        CertAliasKeyManager km = manager();

        assertEquals("rsa-by-rsa", km.chooseServerAlias("RSA", issuer("CN=RSA CA"), null));
        assertEquals("rsa-by-ec", km.chooseServerAlias("RSA", issuer("CN=EC CA"), null));
        assertEquals("ec-by-ec", km.chooseServerAlias("EC", issuer("CN=EC CA"), null));
        // the suffix of the key type names the issuer's key algorithm
        assertEquals("rsa-by-ec", km.chooseServerAlias("RSA_EC", null, null));
        assertEquals("rsa-by-rsa", km.chooseServerAlias("RSA_RSA", null, null));
        assertEquals("rsa-by-rsa", km.chooseEngineServerAlias("RSA", issuer("CN=RSA CA"), new SSLEngineImpl()));
        assertEquals("ec-by-ec", km.chooseClientAlias(new String[] { "DSA", "EC" }, null, null));
        assertEquals("rsa-by-ec", km.chooseEngineClientAlias(new String[] { "RSA" }, issuer("CN=EC CA"), null));
        // Neither an issuer that no chain names nor a null key type yields an alias.
        assertNull(km.chooseServerAlias("RSA", issuer("CN=Nobody"), null));
        assertNull(km.chooseServerAlias(null, null, null));
        assertNull(km.chooseEngineClientAlias(null, null, null));

        String[] rsaAliases = km.getServerAliases("RSA", null);
        // The order of getServerAliases is not relied on, so the result is sorted before
        // comparing.
        Arrays.sort(rsaAliases);
        assertArrayEquals(new String[] { "rsa-by-ec", "rsa-by-rsa" }, rsaAliases);
        assertArrayEquals(new String[] { "ec-by-ec" }, km.getClientAliases("EC", null));
        assertEquals(leaf, km.getCertificateChain("rsa-by-rsa")[0]);
        assertEquals(byRsa.getPrivate(), km.getPrivateKey("rsa-by-rsa"));
        // An alias absent from the store gives a null key.
        assertNull(km.getPrivateKey("missing"));
    }

    @Test
    void serverAliasFollowsEachConnectionsConstraints() throws Exception {
        add("rsa", TestCerts.rsa(2048), false);
        CertAliasKeyManager km = manager();
        // The server never accepts; a backlog of 2 lets both connections complete, and no
        // handshake starts because nothing is read or written.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
                SSLSocket open = connect(server); SSLSocket refusing = connect(server)) {
            SSLParameters params = refusing.getSSLParameters();
            // Refuses SHA256withRSA, the signature algorithm of every chain the RSA CA issues, for
            // this socket only.
            params.setAlgorithmConstraints(new AlgorithmConstraints() {
                public boolean permits(Set<CryptoPrimitive> p, String algorithm, AlgorithmParameters a) {
                    return !algorithm.equalsIgnoreCase("SHA256withRSA");
                }
                public boolean permits(Set<CryptoPrimitive> p, Key key) {
                    return true;
                }
                public boolean permits(Set<CryptoPrimitive> p, String algorithm, Key key, AlgorithmParameters a) {
                    return permits(p, algorithm, a);
                }
            });
            refusing.setSSLParameters(params);
            assertEquals("rsa", km.chooseServerAlias("RSA", null, open));
            // The same manager answers differently for the two sockets, so constraints are read
            // from each connection.
            assertNull(km.chooseServerAlias("RSA", null, refusing));
        }
    }

    private static SSLSocket connect(ServerSocket server) throws Exception {
        return (SSLSocket) SSLContext.getDefault().getSocketFactory()
                .createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort());
    }

    @Test
    void strictSp800131ModeSkipsA1024BitKey() throws Exception {
        add("weak", TestCerts.rsa(1024), false);
        // Per the test's name this value selects the strict mode, which turns away the 1024-bit
        // key; a fresh manager is needed to see each property change.
        System.setProperty("tls.policy.mode", "1");
        assertNull(manager().chooseServerAlias("RSA", null, null));
        add("strong", TestCerts.rsa(2048), false);
        assertEquals("strong", manager().chooseServerAlias("RSA", null, null));
        // the transition mode still takes 1024 bits
        System.setProperty("tls.policy.mode", "2");
        String[] both = manager().getServerAliases("RSA", null);
        assertEquals(2, both.length);
    }

    @Test
    void suiteB128TakesOnlyP256OrP384Keys() throws Exception {
        // Neither the RSA key nor the P-521 key is acceptable here, even though both chains come
        // from the EC CA.
        add("rsa", TestCerts.rsa(2048), true);
        add("p521", TestCerts.ec("secp521r1"), true);
        System.setProperty("tls.policy.level", "1");
        CertAliasKeyManager km = manager();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                ConnectionSocket socket = new ConnectionSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            assertNull(km.chooseServerAlias("EC", null, socket));
            assertNull(km.chooseServerAlias("RSA", null, socket));
            add("p256", TestCerts.ec("secp256r1"), true);
            // Once a P-256 entry exists, it is the one chosen for the socket, and below for an
            // engine too.
            assertEquals("p256", manager().chooseServerAlias("EC", null, socket));
        }
        assertEquals("p256", manager().chooseEngineClientAlias(new String[] { "EC" }, null, new SSLEngineImpl()));
        // Suite B 192 takes P-384 alone
        System.setProperty("tls.policy.level", "2");
        // No entry holds a P-384 key, so no alias is left under this level.
        assertNull(manager().chooseEngineServerAlias("EC", null, new SSLEngineImpl()));
    }
}
