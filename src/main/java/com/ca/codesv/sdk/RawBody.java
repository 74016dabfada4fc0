/*
 * Holds a body's bytes; the constructor and getter share one array, uncopied.
 */
package com.ca.codesv.sdk;

public class RawBody {
    private final byte[] payload;

    public RawBody(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
