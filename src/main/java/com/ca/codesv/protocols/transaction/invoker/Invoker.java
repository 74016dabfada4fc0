package com.ca.codesv.protocols.transaction.invoker;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Virtualizes the transactions of one protocol.
 */
public interface Invoker {
    /**
     * HttpInvoker matches "HTTP" ignoring case; null gives false.
     */
    boolean canHandleProtocol(String protocol);

    /**
     * Reads the protocol from the DSL's "protocol" field.
     */
    boolean canHandleProtocol(JsonNode node);

    /**
     * HttpInvoker stores httpsConfig on the service as given, null included.
     */
    void invoke(CodeSvDsl dsl, HttpConnection.HttpsConfigurationBuilder httpsConfig);

    void invoke(String className, JsonNode node);

    /**
     * Virtualizes the method and URL with a default answer.
     */
    void invokeHttpDefault(String className, String method, String url);
}
