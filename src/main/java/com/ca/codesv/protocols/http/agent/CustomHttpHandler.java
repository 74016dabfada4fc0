/*
 * Jetty handler that hands each not-yet-handled HTTP request to the virtual-service request
 * handler found on the connection's end point. It builds a raw request from the servlet request,
 * blocks until the virtual response is ready, then copies its status and headers, and finally its
 * body, onto the servlet response. Any failure on that path is logged and replaced by a 500
 * plain-text error response.
 */
package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.protocols.http.HttpClientRequest;
import com.ca.codesv.protocols.http.HttpRawRequestBuilder;
import com.ca.codesv.sdk.ClientRequestHandler;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.RawResponse;
import com.google.common.collect.ListMultimap;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomHttpHandler extends DefaultHandler {

	private static final Logger logger = LoggerFactory.getLogger(CustomHttpHandler.class);

	private HttpRawRequestBuilder httpRequestMessageBuilder = new HttpRawRequestBuilder();
	
	/**
	 * @see org.eclipse.jetty.server.handler.AbstractHandler#handle(java.lang.String,
	 *      org.eclipse.jetty.server.Request, javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// The request is marked handled before any work, so later handlers skip it even when no
		// virtual response is produced.
		if (!response.isCommitted() && !baseRequest.isHandled()) {
			baseRequest.setHandled(true);
			// Depends on the channel's end point being a JettyEndPoint; another type fails the
			// cast here, before the try block.
			JettyEndPoint endPoint = (JettyEndPoint) baseRequest.getHttpChannel().getEndPoint();
			ClientRequestHandler requestHandler = endPoint.getRequestHandler();
			// With no request handler the request stays marked handled, but no status or body is
			// set.
			if (requestHandler == null) {
				return;
			}
			try {
				RawRequest rawRequest = httpRequestMessageBuilder.buildRequestMessage(request);
				HttpClientRequest clientRequest = new HttpClientRequest(rawRequest);
				requestHandler.handleClientRequest(clientRequest);
				// Blocks this Jetty thread until the request handler supplies a response.
				RawResponse rawResponse = clientRequest.waitForOutputRawResponse();
				response = prepareResponseWithMeta(response, rawResponse.getMeta());
				if (rawResponse.getRawBody().getPayload() != null) {
					response.getOutputStream().write(rawResponse.getRawBody().getPayload());
				}
			} catch (Throwable e) {
				logger.error("Cannot get a virtual service response.", e);
				// Drops the virtual status, headers and output stream so the error can be written.
				response.reset();
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				response.setContentType("text/plain; charset=ascii");
				response.getWriter().println("Error occurred while processing simulated response - " + e.getMessage());
			}
		}
	}

	/**
	 * Only the first "Status" value is used; for example, Status ["404"] sets 404. A non-numeric
	 * value throws NumberFormatException, which the caller's catch turns into a 500.
	 */
	private HttpServletResponse prepareResponseWithMeta(HttpServletResponse response, ListMultimap<String, String> meta) {
		List<String> status = meta.get("Status");
		if (status != null && !status.isEmpty()) {
			response.setStatus(Integer.parseInt(status.get(0)));
		}
		for (Map.Entry<String, String> entry : meta.entries()) {
			if ("Status".equals(entry.getKey())) {
				//already handled status in out of loop activities
				continue;
			}
			// setHeader replaces earlier values, so for a key with several entries only the last
			// one remains.
			response.setHeader(entry.getKey(), entry.getValue());
		}
		return response;
	}
}
