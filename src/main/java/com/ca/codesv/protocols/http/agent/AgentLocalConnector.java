package com.ca.codesv.protocols.http.agent;

import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;

/**
 * Jetty connector for in-memory end points: intercepted connections are handed to its own
 * server, whose CustomHttpHandler answers them from the virtual services. Start it with
 * getServer().start().
 */
public class AgentLocalConnector extends LocalConnector {

	public AgentLocalConnector() {
		// Each connector gets its own server and registers with it, so starting that server starts
		// the connector.
		super(new Server());
		getServer().addConnector(this);
		getServer().setHandler(new CustomHttpHandler());
	}

	/**
	 * Opens an end point for the connection. The caller then gives it an output stream, the
	 * request bytes and an empty buffer that wakes the connection.
	 */
	public JettyEndPoint connect(ConnectionHolder connectionHolder) {
		JettyEndPoint endPoint = new JettyEndPoint(connectionHolder, this);
		Connection connection = getDefaultConnectionFactory().newConnection(this, endPoint);
		// Set before the end point is reported opened, so it already has its connection then.
		endPoint.setConnection(connection);
		onEndPointOpened(endPoint);
		connection.onOpen();
		return endPoint;
	}

	/**
	 * Exposes the protected close callback so code holding the end point can report it closed.
	 */
	public void invokeOnEndPointClosed(JettyEndPoint endPoint) {
		onEndPointClosed(endPoint);
	}
}
