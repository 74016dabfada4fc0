/*
 * Shares one accessor that keeps, per thread, the request being handled, so matchers can read it
 * without it being passed in.
 */
package com.ca.codesv.api.matchers;

import com.ca.codesv.sdk.Request;

/**
 * Gives matchers the request that the current thread is handling.
 */
public class GenericMatchers {
    private static final RequestAccessor REQUEST_ACCESSOR = new RequestAccessor();

    public static RequestAccessor getRequestAccessor() {
        return REQUEST_ACCESSOR;
    }

    public static class RequestAccessor {
        /**
         * Null on a thread that never set it; a set value stays until replaced.
         */
        private final ThreadLocal<Request> threadRequest = new ThreadLocal<>();

        public Request getThreadRequest() {
            return threadRequest.get();
        }

        public void setThreadRequest(Request request) {
            threadRequest.set(request);
        }
    }
}
