package com.velrorio.raja_blmlih;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes, so that each PendingIntent stays apart from the others.
 */
public class IdGenerator {

    private static final AtomicInteger LAST = new AtomicInteger();

    public static int next() {
        return LAST.incrementAndGet();
    }
}
