/*
 * Mutable holder for a response: metadata as a multimap allowing several values per key, a body
 * and a delay, each left null or zero until set.
 */
package com.ca.codesv.sdk;

import com.google.common.collect.ListMultimap;

public class RawResponse {
    private ListMultimap<String, String> meta;
    private RawBody rawBody;
    private long delay;

    public ListMultimap<String, String> getMeta() {
        return this.meta;
    }

    public void setMeta(ListMultimap<String, String> meta) {
        this.meta = meta;
    }

    public RawBody getRawBody() {
        return this.rawBody;
    }

    public void setRawBody(RawBody rawBody) {
        this.rawBody = rawBody;
    }

    public long getDelay() {
        return this.delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
