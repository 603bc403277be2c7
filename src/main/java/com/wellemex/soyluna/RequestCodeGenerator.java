/*
 * Hands out increasing request codes from one process-wide atomic counter. Because the counter is
 * seeded with the current time in seconds, a restarted process begins beyond earlier codes unless
 * they were issued faster than one per second.
 */
package com.wellemex.soyluna;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, distinct across process restarts.
 */
public final class RequestCodeGenerator {

    private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private RequestCodeGenerator() {
    }

    static int next() {
        // getAndIncrement stays atomic under concurrent callers and wraps to negative values after
        // Integer.MAX_VALUE.
        return next.getAndIncrement();
    }
}
