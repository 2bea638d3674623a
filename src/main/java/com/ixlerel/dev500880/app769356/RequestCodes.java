/*
 * Gives every caller a distinct int from one counter shared by the whole process; the first call
 * returns 1001.
 */
package com.ixlerel.dev500880.app769356;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each call, so intents that differ only in
 * their extras do not replace each other.
 */
public class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger(1000);

    /**
     * incrementAndGet is atomic, so two threads asking at the same moment still get different
     * codes.
     */
    public static int next() {
        return counter.incrementAndGet();
    }
}
