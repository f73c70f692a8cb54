/*
 * Runs the Kinit tool in a separate JVM with the password on standard input. A wrong password must
 * exit 1 and leave no cache file; the right one must exit 0 and write a cache that MIT's klist
 * lists.
 */
package com.ibm.security.krb5.internal.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.security.krb5.internal.ccache.FileCredentialsCacheTest;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The kinit command run as a program, the password on standard input: the ticket
 * MIT's klist lists, or a refusal, a non-zero exit and no cache.
 */
public class KinitTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private int kinit(File cache, String password) throws Exception {
        // The child JVM uses the same krb5.conf and the compiled classes from target/classes, a
        // path relative to the working directory. KRB5CCNAME tells it where to write the cache.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.security.krb5.conf=" + System.getProperty("java.security.krb5.conf"),
                "-cp", "target/classes", Kinit.class.getName(), "alice", "krbtgt/EXAMPLE.COM@EXAMPLE.COM");
        pb.environment().put("KRB5CCNAME", cache.getPath());
        // Output goes to a file, so the child cannot block on a full pipe.
        Process p = pb.redirectErrorStream(true).redirectOutput(new File(dir.getRoot(), "out")).start();
        p.getOutputStream().write((password + "\n").getBytes());
        p.getOutputStream().close();
        return p.waitFor();
    }

    @Test
    public void storesTheTicketOrRefuses() throws Exception {
        File cache = new File(dir.getRoot(), "cc");
        // The failed attempt runs first, so the absent file shows that a refusal writes nothing.
        assertEquals(1, kinit(cache, "wrong"));
        assertFalse(cache.exists());
        assertEquals(0, kinit(cache, "alicepw"));
        String list = FileCredentialsCacheTest.mit("", "klist", "-c", cache.getPath());
        assertTrue(list, list.contains("Default principal: alice@EXAMPLE.COM")
                && list.contains("krbtgt/EXAMPLE.COM@EXAMPLE.COM"));
    }
}
