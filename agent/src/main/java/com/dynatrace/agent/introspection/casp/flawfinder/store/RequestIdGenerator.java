/*
 * Hands out process-wide request ids from an atomic counter starting at 1, so concurrent callers
 * get distinct values; when the counter wraps round to 0, that value is skipped because 0 means no
 * request id.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.store;

import java.util.concurrent.atomic.AtomicLong;

public class RequestIdGenerator {
    private RequestIdGenerator() {
    }

    private static final AtomicLong NEXT_REQUEST_ID = new AtomicLong(1);

    public static long getUniqueRequestId() {
        long result = NEXT_REQUEST_ID.getAndIncrement();
        //in case of overflow, 0 is reserved as the invalid requestId
        if (result == 0) {
            result = NEXT_REQUEST_ID.getAndIncrement();
        }
        return result;
    }
}
