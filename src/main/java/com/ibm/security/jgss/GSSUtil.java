package com.ibm.security.jgss;

/**
 * Switches of the GSS-API layer, read from boolean system properties.
 */
public final class GSSUtil {

    private GSSUtil() {
    }

    /** Whether SPNEGO tokens follow Microsoft's interoperability rules. */
    public static boolean useMSInterop() {
        return Boolean.getBoolean("com.ibm.security.jgss.useMSInterop");
    }

    /** Whether tokens follow RFC 2478 rather than its successors. */
    public static boolean is2478Behavior() {
        return Boolean.getBoolean("com.ibm.security.jgss.rfc2478");
    }
}
