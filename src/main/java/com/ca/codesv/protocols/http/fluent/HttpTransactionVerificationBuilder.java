/*
 * Holds the HTTP invoker, which recognizes DSLs whose protocol is HTTP and registers each one with
 * the virtual service for its URL's host and port. The JSON and default entry points build or pass
 * DSL text to the shared InvokerFactory instead of registering directly.
 */
package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.transaction.invoker.InvokeException;
import com.ca.codesv.protocols.transaction.invoker.Invoker;
import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpTransactionVerificationBuilder {

    /**
     * Adds HTTP DSL transactions to the virtual service of their URL's host and port.
     */
    public static class HttpInvoker implements Invoker {

        private static final Logger logger = LoggerFactory.getLogger(HttpInvoker.class);

        @Override
        public boolean canHandleProtocol(String protocol) {
            return "HTTP".equalsIgnoreCase(protocol);
        }

        @Override
        public boolean canHandleProtocol(JsonNode node) {
            // asText(null) gives null when the field is missing, and the case-insensitive
            // comparison then returns false instead of failing.
            return canHandleProtocol(node.path("protocol").asText(null));
        }

        @Override
        public void invoke(CodeSvDsl dsl, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
            String url = dsl.getRequest().getUrl();
            try {
                URL target = new URL(url);
                int port = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
                logger.info("Virtualizing {} {}", dsl.getRequest().getMethod(), url);
                HttpConnection.getOrCreate(target.getHost(), port).virtualize(dsl, httpsConfig);
            } catch (MalformedURLException e) {
                // An unparsable URL or unknown scheme becomes an InvokeException carrying the
                // parser's message.
                throw new InvokeException("Cannot virtualize the URL " + url + ": " + e.getMessage());
            }
        }

        @Override
        public void invoke(String className, JsonNode node) {
            InvokerFactory.getInstance().invoke(node.toString());
        }

        @Override
        public void invokeHttpDefault(String className, String method, String url) {
            // The default DSL answers status 200 with no headers or body, so HttpConnection sends
            // back an empty body.
            ObjectNode dsl = new ObjectMapper().createObjectNode().put("protocol", "HTTP");
            dsl.putObject("request").put("method", method).put("url", url);
            dsl.putObject("response").put("status", 200);
            InvokerFactory.getInstance().invoke(dsl.toString());
        }
    }
}
