package com.ibm.security.krb5.internal.util;

import java.nio.charset.Charset;

/**
 * Tells whether the platform's default charset is EBCDIC based, where
 * protocol strings need an explicit ASCII encoding.
 */
public final class PlatformCheck {

    private PlatformCheck() {
    }

    public static boolean matchesPlatform() {
        byte[] a = "A".getBytes(Charset.defaultCharset());
        return a.length == 1 && a[0] != 0x41;
    }
}
