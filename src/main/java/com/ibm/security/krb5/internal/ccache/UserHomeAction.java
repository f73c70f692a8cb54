package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * The user's home directory, from the system property user.home.
 */
class UserHomeAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("user.home");
    }
}
