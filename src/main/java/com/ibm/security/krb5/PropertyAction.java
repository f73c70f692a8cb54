package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the system property that chooses the Kerberos debug levels.
 */
class PropertyAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("com.ibm.security.krb5.Krb5Debug");
    }
}
