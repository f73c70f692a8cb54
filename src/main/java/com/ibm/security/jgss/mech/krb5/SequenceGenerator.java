package com.ibm.security.jgss.mech.krb5;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out sequence numbers, one after the other.
 */
final class SequenceGenerator {
    private static final AtomicInteger next = new AtomicInteger();

    private SequenceGenerator() {
    }

    static int nextSequenceNumber() {
        return next.getAndIncrement();
    }
}
