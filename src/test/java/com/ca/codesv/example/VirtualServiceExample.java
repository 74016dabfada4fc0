/*
 * Registers one HTTP transaction from a JSON DSL through the invoker factory, then starts an
 * in-memory connector and sends two GETs through it, printing each raw response. The exchange
 * helper writes request bytes into a connector endpoint and reads the answer back from a pipe.
 * main starts the connector's server before any exchange and stops it after the last one. The
 * tests import exchange statically and reuse it.
 */
package com.ca.codesv.example;

import com.ca.codesv.protocols.http.HttpConnectionWrapper;
import com.ca.codesv.protocols.http.agent.AgentLocalConnector;
import com.ca.codesv.protocols.http.agent.ConnectionHolder;
import com.ca.codesv.protocols.http.agent.JettyEndPoint;
import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Virtualizes a DSL transaction, then plays the interception layer: hands requests for
 * localhost:8090 to the in-memory connector and prints the virtual responses.
 */
public class VirtualServiceExample {

    /**
     * The url's {id} segment is a template: the first request below fits it, while the second,
     * with path /orders/1, does not.
     */
    private static final String DSL = "{\"protocol\": \"HTTP\","
            + " \"request\": {\"method\": \"GET\", \"url\": \"http://localhost:8090/users/{id}\"},"
            + " \"response\": {\"status\": 200, \"headers\": {\"Content-Type\": \"application/json\"}, \"body\": {\"id\": 7}}}";

    public static void main(String[] args) throws Exception {
        InvokerFactory.getInstance().invoke(DSL);
        AgentLocalConnector connector = new AgentLocalConnector();
        connector.getServer().start();
        System.out.println(exchange(connector, "localhost", 8090, "GET /users/7"));
        System.out.println(exchange(connector, "localhost", 8090, "GET /orders/1"));
        connector.getServer().stop();
    }

    /**
     * Sends a request, e.g. "GET /users/7", as if a client had opened a connection to host:port,
     * and returns the raw response: its head, then Content-Length bytes of body.
     */
    public static String exchange(AgentLocalConnector connector, String host, int port, String requestLine) throws IOException {
        JettyEndPoint endPoint = connector.connect(new ConnectionHolder(new HttpConnectionWrapper(host, port)));
        PipedInputStream response = new PipedInputStream();
        // The endpoint writes its response into this pipe, and the code below reads it back.
        endPoint.setOutputStreamReference(new PipedOutputStream(response));
        String request = requestLine + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n\r\n";
        endPoint.addInput(ByteBuffer.wrap(request.getBytes(StandardCharsets.US_ASCII)));
        // An empty buffer follows the request bytes; the tests rely on it to end the input.
        endPoint.addInput(ByteBuffer.allocate(0));

        StringBuilder head = new StringBuilder();
        // Reads one byte at a time until the blank line that closes the head, so no body byte is
        // consumed here; casting each byte to char is enough for an ASCII head.
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = response.read();
            if (c < 0) {
                throw new EOFException("Response ended in its head: " + head);
            }
            head.append((char) c);
        }
        // The match ignores case and allows any number of spaces. A head holding "Content-Length:
        // 8" reads exactly 8 body bytes; with no such header the body is empty.
        Matcher contentLength = Pattern.compile("(?i)Content-Length: *(\\d+)").matcher(head);
        byte[] body = new byte[contentLength.find() ? Integer.parseInt(contentLength.group(1)) : 0];
        // readFully throws EOFException if the pipe ends before the array is full.
        IOUtils.readFully(response, body);
        endPoint.close();
        return head + new String(body, StandardCharsets.UTF_8);
    }
}
