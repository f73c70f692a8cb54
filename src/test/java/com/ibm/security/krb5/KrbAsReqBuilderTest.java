/*
 * Runs AS exchanges against a live MIT KDC and checks four things: a password login to the TGS,
 * the error codes for failed logins, a keytab login, and that keys derived from a password equal
 * the ones the KDC stores. The KDC keeps its log and keytabs in the same directory as its
 * krb5.conf. asExchange is the common path: build with a client and password, set the target, then
 * call action(). action() returns the builder, so callers read credentials or keys from it
 * afterwards. errorOf turns a failed exchange into its return code.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.mech.krb5.Krb5Util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.security.auth.kerberos.KeyTab;

import org.junit.Test;

/**
 * The AS exchange against the project's MIT KDC (scripts/kdc.sh).
 */
public class KrbAsReqBuilderTest {
    /**
     * The KDC's files (kdc.log, host.keytab, alice.keytab) sit beside the krb5.conf named by the
     * system property. The property must be set before this class loads, or new File(null) throws.
     */
    static final String KDC_DIR = new File(System.getProperty("java.security.krb5.conf")).getParent();

    static KrbAsReqBuilder asExchange(String client, String password, String target) throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName(client), password.toCharArray());
        builder.setTarget(new PrincipalName(target));
        return builder.action();
    }

    /**
     * Returns the code of the KrbException the exchange must raise. A success fails the test, so
     * the trailing return 0 is never reached; it exists only to satisfy the compiler.
     */
    private static int errorOf(String client, String password) throws Exception {
        try {
            asExchange(client, password, "krbtgt/EXAMPLE.COM@EXAMPLE.COM");
        } catch (KrbException e) {
            return e.returnCode();
        }
        fail("no KrbException");
        return 0;
    }

    @Test
    public void passwordGivesTgt() throws Exception {
        Credentials creds = asExchange("alice", "alicepw", "krbtgt/EXAMPLE.COM@EXAMPLE.COM").getCreds();
        assertEquals("alice@EXAMPLE.COM", creds.getClient().toString());
        assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", creds.getServer().toString());
        // The session key must use one of the two AES enctypes: 18 (aes256-cts-hmac-sha1-96) or 17
        // (aes128-cts-hmac-sha1-96).
        assertTrue(creds.getSessionKey().getEType() == 18 || creds.getSessionKey().getEType() == 17);
        assertNotNull(creds.getTicket());
        // Reads the KDC's whole log and requires both an issue line and the entry naming this
        // client for this server.
        String log = new String(Files.readAllBytes(Paths.get(KDC_DIR, "kdc.log")));
        assertTrue(log.contains("ISSUE: authtime") && log.contains("alice@EXAMPLE.COM for krbtgt/EXAMPLE.COM@EXAMPLE.COM"));
    }

    @Test
    public void preauthRetryAndErrors() throws Exception {
        // bob's login is expected to succeed through the builder's retry after the KDC asks for
        // pre-authentication. A wrong password for bob then fails at the KDC with 24
        // (KDC_ERR_PREAUTH_FAILED). For alice it gives 31 (KRB_AP_ERR_BAD_INTEGRITY), because the
        // reply does not decrypt with the wrong key. An unknown client gives 6
        // (KDC_ERR_C_PRINCIPAL_UNKNOWN).
        assertNotNull(asExchange("bob", "bobpw", "krbtgt/EXAMPLE.COM@EXAMPLE.COM").getCreds());
        assertEquals(24, errorOf("bob", "wrong"));
        assertEquals(31, errorOf("alice", "wrong"));
        assertEquals(6, errorOf("nobody", "x"));
    }

    @Test
    public void keytabGivesCredentials() throws Exception {
        PrincipalName host = new PrincipalName("host/localhost@EXAMPLE.COM");
        // Keys come from the KDC's keytab for the host principal instead of a password, and the
        // client of the issued ticket must equal that principal.
        KrbAsReqBuilder builder = new KrbAsReqBuilder(host, KeyTab.getInstance(new File(KDC_DIR, "host.keytab")));
        builder.setTarget(new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM"));
        assertEquals(host, builder.action().getCreds().getClient());
    }

    @Test
    public void keysMatchTheKdcs() throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName("alice"), "alicepw".toCharArray());
        // getKeys must refuse with IllegalStateException until action() has run.
        try {
            builder.getKeys();
            fail("keys before action()");
        } catch (IllegalStateException expected) {
        }
        builder.setTarget(new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM"));
        EncryptionKey[] keys = builder.action().getKeys();
        // The keys derived from alice's password must match the KDC's keytab entries for alice.
        // Both the count and the bytes for each enctype must agree.
        EncryptionKey[] kdcKeys = Krb5Util.keysFromJavaxKeyTab(
                KeyTab.getInstance(new File(KDC_DIR, "alice.keytab")), new PrincipalName("alice@EXAMPLE.COM"));
        assertEquals(kdcKeys.length, keys.length);
        for (EncryptionKey key : keys) {
            assertArrayEquals(EncryptionKey.findKey(key.getEType(), kdcKeys).getBytes(), key.getBytes());
        }
    }
}
