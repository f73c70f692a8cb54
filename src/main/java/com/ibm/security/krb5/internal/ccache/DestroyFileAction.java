package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Names the file of a cache that is being destroyed.
 */
class DestroyFileAction implements PrivilegedAction<String> {
    DestroyFileAction(FileCredentialsCache cache) {
        // the cache's file is the one last opened: CredentialsCache.cacheFile
    }

    public String run() {
        return CredentialsCache.cacheFile;
    }
}
