package com.ca.codesv.protocols.http;

/**
 * The host and port that an intercepted connection was opened to.
 */
public class HttpConnectionWrapper {
    private final String host;
    private final int port;

    /**
     * Host is kept as given; ConnectionHolder looks the service up by this host and port.
     */
    public HttpConnectionWrapper(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
