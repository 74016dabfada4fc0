package com.ca.codesv.protocols.http;

import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.Request;

/**
 * A request that reached a virtual HTTP service.
 */
public class HttpClientRequest extends Request {
    /**
     * Passes the raw request straight to Request; this type only marks it as HTTP.
     */
    public HttpClientRequest(RawRequest rawRequest) {
        super(rawRequest);
    }
}
