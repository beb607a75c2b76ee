/*
 * Hands out request codes from a shared, thread-safe counter.
 */
package com.dralerio.lagureggaeindonesia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that must differ on every call. The counter starts from the
 * clock, so codes from an earlier process are unlikely to be handed out again.
 */
public final class UniqueIds {
    private static final AtomicInteger counter = new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    private UniqueIds() {
    }

    public static int next() {
        // The mask clears the sign bit, so codes stay non-negative even after the counter wraps
        // past the int maximum.
        return counter.incrementAndGet() & 0x7fffffff;
    }
}
