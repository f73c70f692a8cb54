package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The cleaner clears the entries of a registry left idle for its interval.
 */
public class CacheCleanerThreadTest {

    @Test
    public void idleRegistryIsCleared() throws Exception {
        CredentialRegistry registry = CredentialRegistry.getInstance("idle-test", 1);
        Object credential = new Object();
        registry.put("alice@EXAMPLE.COM", credential);
        assertSame(credential, registry.get("alice@EXAMPLE.COM"));
        Thread.sleep(2500);
        assertNull(registry.get("alice@EXAMPLE.COM"));
    }
}
