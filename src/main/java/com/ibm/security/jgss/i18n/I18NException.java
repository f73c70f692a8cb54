/*
 * Raises GSSException, IllegalArgumentException, UnsupportedOperationException or RuntimeException
 * with a message looked up by key in the exception bundle, formatted when arguments are given.
 * Every throw method ends by throwing and never returns normally.
 */
package com.ibm.security.jgss.i18n;

import org.ietf.jgss.GSSException;

/**
 * Throws the exceptions of the library with their texts taken from the
 * exception bundle.
 */
public final class I18NException {

    private I18NException() {
    }

    private static String text(String key, Object[] args) {
        PropertyResource pr = PropertyResource.getExceptionInstance();
        // Null args means a plain lookup; with args the text goes through MessageFormat, so {0}
        // style placeholders are filled in.
        return args == null ? pr.getString(key) : pr.getFormattedString(key, args);
    }

    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] args) throws GSSException {
        throw new GSSException(major, minor, text(key, args));
    }

    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(text(key, args));
    }

    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(text(key, null));
    }

    public static void throwRuntimeException(String key) {
        throw new RuntimeException(text(key, null));
    }
}
