/*
 * Tests the file credentials cache against MIT's klist and kinit, and tests its own rules. mit
 * runs an MIT tool under the same krb5.conf as the JVM and returns the tool's output.
 * savedCacheIsListedByKlistAndLoadsBack gets a TGT by password and saves it under each file format
 * version from 0x0501 to 0x0504, checking that klist and a load by this code agree. Other tests
 * load a cache written by kinit and look up credentials in it. They also check that adding a
 * credential for a service already held keeps the one ending later, and cover default naming, a
 * missing file, create, save and destroy.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.LoginOptions;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The cache file against MIT's klist and kinit (versions 0x0501 to 0x0504), and its rules.
 */
public class FileCredentialsCacheTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Runs an MIT tool with the project's krb5.conf and input; its output, after it succeeded. */
    public static String mit(String input, String... command) throws Exception {
        // Standard error is merged into the output, so a failure message shows everything the tool
        // printed.
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        // KRB5_CONFIG makes the MIT tool use the same configuration, and so the same KDC and
        // realm, as this JVM.
        pb.environment().put("KRB5_CONFIG", System.getProperty("java.security.krb5.conf"));
        Process p = pb.start();
        // The input, such as a password for kinit, is written and the stream closed, so the tool
        // sees end of input instead of waiting for more.
        p.getOutputStream().write(input.getBytes());
        p.getOutputStream().close();
        // All output is read before waitFor, so a tool that fills the pipe cannot block. The exit
        // code must be 0, and the output serves as the assertion message.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    private String file(String name) {
        return new File(dir.getRoot(), name).getPath();
    }

    @Test
    public void savedCacheIsListedByKlistAndLoadsBack() throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName("alice"), "alicepw".toCharArray());
        builder.setTarget(new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM"));
        Credentials2 c = builder.action().getCCreds();
        String file = file("cc");
        CredentialsCache cache = CredentialsCache.create(new PrincipalName("alice"), file);
        cache.addCredential(c);
        // The one cache is saved under each version in turn by setting fileVersion before save.
        // klist and load must both accept every version, and load must report the version that was
        // written.
        for (int version = 0x0501; version <= 0x0504; version++) {
            cache.fileVersion = version;
            cache.save();
            String list = mit("", "klist", "-c", file);
            assertTrue(list, list.contains("Default principal: alice@EXAMPLE.COM")
                    && list.contains("krbtgt/EXAMPLE.COM@EXAMPLE.COM"));
            CredentialsCache back = FileCredentialsCache.load(null, file);
            assertEquals(version, back.fileVersion);
            assertEquals("alice@EXAMPLE.COM", back.getPrincipal().toString());
            // The loaded credential is a new object, so fields compares it with the original by
            // value, including the key bytes and the ticket encoding.
            assertArrayEquals(fields(c), fields(back.getCredentials()[0]));
        }
    }

    private static Object[] fields(Credentials2 c) {
        // Flags are compared as an int and the key by etype and bytes; assertArrayEquals compares
        // the nested byte arrays element by element.
        return new Object[] {c.clientName, c.credentialsName, c.authTime, c.startTime, c.endTime, c.renewTill,
            c.flags.toInt(), c.key.getEType(), c.key.getBytes(), c.ticket.asn1Encode()};
    }

    @Test
    public void kinitCacheLoadsAndFinds() throws Exception {
        String file = file("mit");
        // kinit reads the password from standard input and writes the cache, which this code must
        // then load as version 0x0504.
        mit("alicepw\n", "kinit", "-c", file, "alice");
        CredentialsCache cache = FileCredentialsCache.load(null, file);
        assertEquals(0x0504, cache.fileVersion);
        PrincipalName krbtgt = new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM");
        Credentials2 tgt = cache.findTgt();
        assertNotNull(tgt);
        // Looking up krbtgt by name must give the very object findTgt returned.
        assertSame(tgt, cache.findCredential(krbtgt, krbtgt.getRealm()));
        LoginOptions options = new LoginOptions();
        // With options, the requested flags must be on the ticket. The AS ticket has INITIAL, so
        // it is found. The test expects it to lack FORWARDABLE, so requiring that flag too finds
        // nothing.
        options.set(TicketFlags.INITIAL, true);
        assertSame(tgt, cache.findCredential(options, krbtgt, krbtgt.getRealm()));
        options.set(TicketFlags.FORWARDABLE, true);
        assertNull(cache.findCredential(options, krbtgt, krbtgt.getRealm()));
    }

    private static Credentials2 cred(String service, long end) throws Exception {
        // Only the service name and end time are set, which is enough for the replacement test
        // below.
        Credentials2 c = new Credentials2();
        c.credentialsName = new PrincipalName(service);
        c.endTime = new KerberosTime(end);
        return c;
    }

    @Test
    public void onlyALaterCredentialReplaces() throws Exception {
        CredentialsCache cache = CredentialsCache.create(new PrincipalName("alice"), file("add"));
        Credentials2 first = cred("host/a@EXAMPLE.COM", 2000000);
        cache.addCredential(first);
        // A credential for the same service with an earlier end time (1000000 against 2000000) is
        // dropped, leaving only first.
        cache.addCredential(cred("host/a@EXAMPLE.COM", 1000000));
        assertArrayEquals(new Credentials2[] {first}, cache.getCredentials());
        Credentials2 later = cred("host/a@EXAMPLE.COM", 3000000);
        Credentials2 other = cred("host/b@EXAMPLE.COM", 1000);
        cache.addCredential(later);
        cache.addCredential(other);
        // later (end time 3000000) takes first's place at the same position. The new service is
        // appended even though it ends earliest.
        assertArrayEquals(new Credentials2[] {later, other}, cache.getCredentials());
    }

    @Test
    public void defaultNameMissingFileAndDestroy() throws Exception {
        // surefire sets KRB5CCNAME=FILE:<target>/krb5cc_test
        assertEquals(new File("target", "krb5cc_test").getCanonicalPath(), FileCredentialsCache.getDefaultCacheName());
        // Loading a file that does not exist gives null rather than an exception.
        assertNull(FileCredentialsCache.load(null, file("none")));
        CredentialsCache cache = CredentialsCache.create(new PrincipalName("alice"), file("gone"));
        // create writes the file at once, before any save.
        assertTrue(new File(file("gone")).exists());
        CredentialsCache.create(new PrincipalName("bob"), file("other"));
        // Saving alice's cache writes only its own file, so the bob cache in other keeps its
        // principal.
        cache.save();
        assertEquals("bob@EXAMPLE.COM", FileCredentialsCache.load(null, file("other")).getPrincipal().toString());
        // destroy deletes only this cache's file.
        cache.destroy();
        assertFalse(new File(file("gone")).exists());
        assertTrue(new File(file("other")).exists());
    }
}
