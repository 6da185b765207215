package com.solnorel.kenari.f1.id;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ for each PendingIntent made in this process.
 */
final class IdGenerator {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private IdGenerator() {
    }

    /** A code not handed out before. */
    static int next() {
        return NEXT_ID.getAndIncrement();
    }
}
