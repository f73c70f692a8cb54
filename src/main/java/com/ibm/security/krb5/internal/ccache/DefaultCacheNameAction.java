package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * The cache file the KRB5CCNAME environment variable names, without its FILE: prefix.
 */
class DefaultCacheNameAction implements PrivilegedAction<String> {

    public String run() {
        String name = System.getenv("KRB5CCNAME");
        return name != null && name.regionMatches(true, 0, "FILE:", 0, 5) ? name.substring(5) : name;
    }
}
