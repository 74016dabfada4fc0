package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.HttpConnectionWrapper;
import com.ca.codesv.sdk.ClientRequestHandler;

/**
 * An intercepted connection and the virtual service that answers it.
 */
public class ConnectionHolder {
	/**
	 * The host and port the connection was opened to.
	 */
	private final HttpConnectionWrapper connection;

	public ConnectionHolder(HttpConnectionWrapper connection) {
		this.connection = connection;
	}

	public HttpConnectionWrapper getConnection() {
		return connection;
	}

	/**
	 * Null when nothing is virtualized at the connection's host and port.
	 */
	public ClientRequestHandler getRequestHandler() {
		// Looked up on every call, so a service virtualized after the connection was opened is
		// still found.
		return HttpConnection.find(connection.getHost(), connection.getPort());
	}
}
