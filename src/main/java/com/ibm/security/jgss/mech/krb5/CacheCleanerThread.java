/*
 * Runs a background sweep that empties the cached credential tables of CredentialRegistry objects
 * that have gone unused. Callers report use through recordAccess, which stores a timestamp per
 * registry key. Every interval the run loop wakes, compares each stored timestamp with the current
 * time, and for registries idle at least half an interval clears and nulls every non-null table
 * returned by CredentialRegistry.cachedTables. The sweep locks each registry object while it reads
 * its timestamp and clears its tables.
 */
package com.ibm.security.jgss.mech.krb5;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Cache Cleaner Thread
 */
class CacheCleanerThread extends Thread {
    /**
     * Maps a registry key, as used with CredentialRegistry.registries(), to the Long time of its
     * last recorded access; recordAccess replaces the entry for a key that is already present.
     */
    Hashtable lastAccess;
    long intervalMillis;
    boolean running;

    CacheCleanerThread(int intervalSeconds) {
        lastAccess = new Hashtable();
        // Example: 60 seconds gives 60000 ms, so the idle threshold used in run is 30000 ms.
        intervalMillis = intervalSeconds * 1000;
    }

    /**
     * Synchronized on this thread object, not on the registry object that run locks; a later time
     * recorded for the same key overwrites the earlier one.
     */
    public synchronized void recordAccess(String cacheKey, long accessTime) {
        lastAccess.put(cacheKey, new Long(accessTime));
    }

    public void run() {
        long currentTime = 0;
        long lastAccessTime;

        while (true) { // loop forever
            try {
                // An interrupt only cuts this sleep short; the sweep below still runs and the loop
                // carries on.
                Thread.sleep(intervalMillis); // sleep for "interval" seconds
            } catch (InterruptedException intEx) {
            }

            CredentialRegistry.debug().out(4, strings[1]);

            currentTime = System.currentTimeMillis();

            // For each cache object listed in the lastAccess list that was
            // last accessed at least half an interval ago, clear its cached
            // credentials.
            for (Enumeration e = lastAccess.keys(); e.hasMoreElements();) {
                String cacheKey = (String)e.nextElement();
                CredentialRegistry cache = (CredentialRegistry)CredentialRegistry.registries().get(cacheKey);
                synchronized (cache) {
                    lastAccessTime = ((Long)lastAccess.get(cacheKey)).longValue();
                    // Idle test: with a 60000 ms interval, an entry last touched 30000 ms or more
                    // before currentTime is cleared, while one touched 29999 ms before is kept.
                    if (currentTime - lastAccessTime >= (intervalMillis / 2)) {
                        CredentialRegistry.debug().out(4, strings[0]);
                        for (int i = 0; i < CredentialRegistry.cachedTables(cache).length; i++)
                            if (CredentialRegistry.cachedTables(cache)[i] != null) {
                                CredentialRegistry.cachedTables(cache)[i].clear();
                                // Nulling the slot after clearing it means later sweeps skip it
                                // until a new table is stored there.
                                CredentialRegistry.cachedTables(cache)[i] = null;
                            }
                    }
                }
            }
        }
    }

    /**
     * Decodes a string stored XOR-masked in the class file.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles every five character positions, and the result is interned so equal
            // decoded strings share one instance.
            switch (i % 5) {
            case 0:
                key = 101;
                break;
            case 1:
                key = 111;
                break;
            case 2:
                key = 119;
                break;
            case 3:
                key = 9;
                break;
            default:
                key = 116;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String strings[] = new String[] {
        decode(""), decode("")
    };
}
