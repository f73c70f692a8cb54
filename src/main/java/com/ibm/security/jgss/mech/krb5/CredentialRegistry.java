package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.util.Hashtable;

/**
 * Credentials cached under a name. The first registry starts the cleaner,
 * which clears the cached credentials of a registry left idle for its
 * interval.
 */
final class CredentialRegistry {
    private static final Debug debug = new Debug();
    private static final Hashtable registries = new Hashtable();
    private static CacheCleanerThread cleaner;

    private final String name;
    // the cleaner clears and drops the table; it is made again on use
    private final Hashtable[] cached = new Hashtable[1];

    private CredentialRegistry(String name) {
        this.name = name;
    }

    /** The registry of that name; the cleaner runs every intervalSeconds. */
    static synchronized CredentialRegistry getInstance(String name, int intervalSeconds) {
        CredentialRegistry registry = (CredentialRegistry) registries.get(name);
        if (registry == null) {
            registry = new CredentialRegistry(name);
            registries.put(name, registry);
        }
        if (cleaner == null) {
            cleaner = new CacheCleanerThread(intervalSeconds);
            cleaner.setDaemon(true);
            cleaner.start();
        }
        return registry;
    }

    synchronized Object get(Object key) {
        cleaner.recordAccess(name, System.currentTimeMillis());
        return cached[0] == null ? null : cached[0].get(key);
    }

    synchronized void put(Object key, Object credential) {
        cleaner.recordAccess(name, System.currentTimeMillis());
        if (cached[0] == null) {
            cached[0] = new Hashtable();
        }
        cached[0].put(key, credential);
    }

    static Hashtable[] cachedTables(CredentialRegistry registry) {
        return registry.cached;
    }

    static Debug debug() {
        return debug;
    }

    static Hashtable registries() {
        return registries;
    }
}
