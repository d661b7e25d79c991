package com.renmelin.muzicadepetrecere2018;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, unique within the process.
 */
public class PendingIdGenerator {
    private static final AtomicInteger COUNTER = new AtomicInteger();

    /**
     * @return a request code not handed out before in this process.
     */
    public static int next() {
        return COUNTER.incrementAndGet();
    }
}
