package com.ca.codesv.sdk;

import com.google.common.collect.ListMultimap;

/**
 * Holds the header-like metadata and the body of a client request.
 */
public class RawRequest {
    /**
     * A key may map to several values, kept in insertion order.
     */
    private ListMultimap<String, String> meta;
    private RawBody rawBody;

    /**
     * Both fields stay null until their setters run, so readers must allow for null.
     */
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
}
