package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * The user's name, from the system property user.name.
 */
class UserNameAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("user.name");
    }
}
