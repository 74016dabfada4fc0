/*
 * Callback contract with a single method that takes a client Request to handle.
 */
package com.ca.codesv.sdk;

public interface ClientRequestHandler {
    void handleClientRequest(Request request);
}
