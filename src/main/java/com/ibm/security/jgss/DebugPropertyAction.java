package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the system property that chooses the JGSS debug categories.
 */
class DebugPropertyAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("com.ibm.security.jgss.debug");
    }
}
