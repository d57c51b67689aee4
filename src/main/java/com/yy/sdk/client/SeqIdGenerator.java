package com.yy.sdk.client;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sequence ids for requests, so that each reply can be matched to its request.
 */
public class SeqIdGenerator {
    private final AtomicInteger mSeqId = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFF));

    public int nextSeqId() {
        return mSeqId.incrementAndGet();
    }
}
