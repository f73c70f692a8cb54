package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Names the file of a cache that is being destroyed.
 */
class DestroyFileAction implements PrivilegedAction<String> {
    private final FileCredentialsCache cache;

    DestroyFileAction(FileCredentialsCache cache) {
        this.cache = cache;
    }

    public String run() {
        return cache.cacheFile;
    }
}
