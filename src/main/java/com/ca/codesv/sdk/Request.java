package com.ca.codesv.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * One client request under handling, with the values its templates captured and the response
 * the handler waits for.
 */
public class Request {
    private final RawRequest rawRequest;
    /**
     * Values captured by URL placeholders, e.g. {id} matched against /users/7 gives id=7.
     */
    private final Map<String, String> templateMap = new HashMap<>();
    private final CompletableFuture<RawResponse> outputRawResponse = new CompletableFuture<>();

    public Request(RawRequest rawRequest) {
        this.rawRequest = rawRequest;
    }

    public RawRequest getRawRequest() {
        return rawRequest;
    }

    public Map<String, String> getTemplateMap() {
        return templateMap;
    }

    /**
     * Only the first response counts: complete() ignores calls once the future is done.
     */
    public void setOutputRawResponse(RawResponse rawResponse) {
        outputRawResponse.complete(rawResponse);
    }

    /**
     * Blocks until a response is set.
     */
    public RawResponse waitForOutputRawResponse() {
        // There is no timeout, so this waits forever if no response is ever set.
        return outputRawResponse.join();
    }
}
