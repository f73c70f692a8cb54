/*
 * Checks that the Debug and Krb5Debug tracers each print a message, tagged with the calling
 * thread's name, for a set category and print nothing once it is unset; output is caught by
 * swapping System.out around a thread that does the tracing.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.security.krb5.Krb5Debug;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The JGSS and Kerberos tracers print a set category's line and nothing for an unset one.
 */
public class TracingTest {

    /** What the action prints to System.out, run on a thread named "tracer-7". */
    private static String capture(Runnable action) throws Exception {
        // System.out is restored in the finally block so a failing action cannot leave later tests
        // writing into this buffer; join makes sure all output is written before it is read.
        PrintStream saved = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            Thread t = new Thread(action, "tracer-7");
            t.start();
            t.join();
        } finally {
            System.setOut(saved);
        }
        return bytes.toString();
    }

    @Test
    public void jgssDebugPrintsOnlySetCategories() throws Exception {
        Debug debug = new Debug();
        debug.set(Debug.OPTS_CAT_WRAP);
        String line = capture(() -> debug.out(Debug.OPTS_CAT_WRAP, "wrapped 5 bytes"));
        assertTrue(line, line.contains("tracer-7") && line.contains("wrapped 5 bytes"));
        debug.unset(Debug.OPTS_CAT_WRAP);
        assertEquals("", capture(() -> debug.out(Debug.OPTS_CAT_WRAP, "wrapped 5 bytes")));
    }

    @Test
    public void krb5DebugPrintsOnlySetCategories() throws Exception {
        Krb5Debug debug = new Krb5Debug();
        debug.set(Krb5Debug.TGS);
        // The category is unset in finally so it is cleared even when the assertion fails.
        try {
            String line = capture(() -> debug.out(Krb5Debug.TGS, "ticket requested"));
            assertTrue(line, line.contains("tracer-7") && line.contains("ticket requested"));
        } finally {
            debug.unset(Krb5Debug.TGS);
        }
        assertEquals("", capture(() -> debug.out(Krb5Debug.TGS, "ticket requested")));
    }
}
