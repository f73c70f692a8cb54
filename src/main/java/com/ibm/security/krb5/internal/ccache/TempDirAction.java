package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * The directory for temporary files, from the system property java.io.tmpdir.
 */
class TempDirAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("java.io.tmpdir");
    }
}
