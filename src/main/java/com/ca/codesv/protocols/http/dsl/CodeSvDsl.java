package com.ca.codesv.protocols.http.dsl;

import java.util.Map;

/**
 * One transaction of the JSON DSL: the protocol, the request it answers and the response it
 * gives. Read by Gson.
 */
public class CodeSvDsl {
    /**
     * Gson fills these fields; absent ones stay null.
     */
    private String protocol;
    private Request request;
    private Response response;

    public String getProtocol() {
        return protocol;
    }

    public Request getRequest() {
        return request;
    }

    public Response getResponse() {
        return response;
    }

    public static class Request {
        /**
         * Matched against the request method ignoring case.
         */
        private String method;
        /**
         * May hold {name} templates, e.g. "http://localhost:8090/users/{id}".
         */
        private String url;

        public String getMethod() {
            return method;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Response {
        /**
         * 0 when the JSON gives no status.
         */
        private int status;
        /**
         * One value per header name.
         */
        private Map<String, String> headers;
        /**
         * May be written as nested JSON when CodeSvTypeFactory reads it; it is then kept as that
         * JSON's text.
         */
        private String body;

        public int getStatus() {
            return status;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public String getBody() {
            return body;
        }
    }
}
