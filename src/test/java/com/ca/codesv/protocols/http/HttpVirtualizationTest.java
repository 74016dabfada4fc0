/*
 * Checks end to end that JSON DSL given to the invoker factory makes the shared in-memory
 * connector answer matching HTTP requests, and that requests the transaction does not cover get
 * 404. One connector is started before all tests and stopped after them, and each test virtualizes
 * on its own host and port. The static calls list, record and sayHello are called by a class the
 * factory generates from a JSON tree in the last test.
 */
package com.ca.codesv.protocols.http;

import static com.ca.codesv.example.VirtualServiceExample.exchange;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.protocols.http.agent.AgentLocalConnector;
import com.ca.codesv.protocols.http.agent.ConnectionHolder;
import com.ca.codesv.protocols.http.agent.JettyEndPoint;
import com.ca.codesv.protocols.transaction.invoker.InvokeException;
import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpVirtualizationTest {

    /**
     * Static and never cleared, so the last test's expectation of exactly one entry holds only if
     * nothing else in this JVM calls record.
     */
    public static final List<String> calls = new ArrayList<>();

    private static AgentLocalConnector connector;

    @BeforeClass
    public static void startConnector() throws Exception {
        connector = new AgentLocalConnector();
        connector.getServer().start();
    }

    @AfterClass
    public static void stopConnector() throws Exception {
        connector.getServer().stop();
    }

    /**
     * Called by name from the generated class, whose expression wraps a sayHello call inside
     * record.
     */
    public static void record(String call) {
        calls.add(call);
    }

    public static String sayHello(String name) {
        return "hello " + name;
    }

    /**
     * The piped reads in exchange block until output arrives, so a missing response fails after 10
     * seconds instead of hanging.
     */
    @Test(timeout = 10000)
    public void virtualizedDslAnswersMatchingRequests() throws Exception {
        // The protocol is given in lowercase here. The url has two templates, the path segment
        // {id} and the query value {view}.
        InvokerFactory.getInstance().invoke("{\"protocol\": \"http\","
                + " \"request\": {\"method\": \"GET\", \"url\": \"http://localhost:9001/users/{id}?view={view}\"},"
                + " \"response\": {\"status\": 201, \"headers\": {\"X-Test\": \"yes\"}, \"body\": {\"id\": [7]}}}");

        // The method is sent as lowercase "get" and still matches. The test expects status 201
        // with its reason phrase, the X-Test header, and the body array written as compact JSON.
        String response = exchange(connector, "localhost", 9001, "get /users/7?view=full");
        assertTrue(response, response.startsWith("HTTP/1.1 201 Created\r\n"));
        assertTrue(response, response.contains("\r\nX-Test: yes\r\n"));
        assertTrue(response, response.endsWith("\r\n\r\n{\"id\":[7]}"));
        // The template values are read back from the request the accessor returns: {id} took 7 and
        // {view} took full.
        assertEquals("7", GenericMatchers.getRequestAccessor().getThreadRequest().getTemplateMap().get("id"));
        assertEquals("full", GenericMatchers.getRequestAccessor().getThreadRequest().getTemplateMap().get("view"));

        // A body larger than the connection's buffer arrives whole, and the end of input ends the response.
        JettyEndPoint endPoint = connector.connect(new ConnectionHolder(new HttpConnectionWrapper("localhost", 9001)));
        PipedInputStream output = new PipedInputStream();
        endPoint.setOutputStreamReference(new PipedOutputStream(output));
        // Declares Content-Length 20000 and sends exactly that many bytes in one buffer, so the
        // stored payload length can be checked against it below.
        endPoint.addInput(ByteBuffer.wrap(("GET /users/8?view=full HTTP/1.1\r\nHost: localhost:9001\r\nContent-Length: 20000\r\n\r\n"
                + Strings.repeat("x", 20000)).getBytes(StandardCharsets.US_ASCII)));
        endPoint.addInput(ByteBuffer.allocate(0));
        // toString reads the pipe until it closes, so this passes only if the output is closed
        // after the body.
        assertTrue(IOUtils.toString(output, StandardCharsets.UTF_8).endsWith("\r\n\r\n{\"id\":[7]}"));
        // Path /users/8 still fits the {id} template, and the answer is the same fixed body with
        // id 7.
        assertEquals(20000, GenericMatchers.getRequestAccessor().getThreadRequest().getRawRequest().getRawBody().getPayload().length);
    }

    @Test
    public void requestsWithoutAVirtualTransactionGoUnanswered() throws Exception {
        InvokerFactory.getInstance().invoke("{\"protocol\": \"HTTP\","
                + " \"request\": {\"method\": \"GET\", \"url\": \"http://localhost:9002/users/{id}\"},"
                + " \"response\": {\"status\": 200}}");

        // Same host and port, but a path or a method the transaction lacks gets 404.
        assertTrue(exchange(connector, "localhost", 9002, "GET /orders/7").startsWith("HTTP/1.1 404 "));
        assertTrue(exchange(connector, "localhost", 9002, "DELETE /users/7").startsWith("HTTP/1.1 404 "));
        // Port 9009 has no transaction at all. The test expects an empty 200 there, unlike the
        // 404s above, which come from a port that does have transactions.
        String noService = exchange(connector, "localhost", 9009, "GET /users/7");
        assertTrue(noService, noService.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(noService, noService.contains("Content-Length: 0\r\n"));
    }

    @Test
    public void jsonNodesAndDefaultsAreVirtualized() throws Exception {
        JsonNode node = new ObjectMapper().readTree("{\"protocol\": \"HTTP\","
                + " \"request\": {\"method\": \"POST\", \"url\": \"http://localhost:9003/orders\"},"
                + " \"response\": {\"status\": 202, \"body\": \"queued\"}}");
        // A parsed JsonNode is registered under the name OrdersTest, and its string body is
        // expected back verbatim.
        InvokerFactory.getInstance().invoke("OrdersTest", node);
        // Registers a transaction from a method and URL alone. The assertions below expect an
        // empty 200 for PUT only, on port 80 because the URL names no port.
        InvokerFactory.getInstance().invokeDefault("PingTest", "PUT", "http://example.test/ping");

        assertTrue(exchange(connector, "localhost", 9003, "POST /orders").endsWith("\r\n\r\nqueued"));
        String ping = exchange(connector, "example.test", 80, "PUT /ping");
        assertTrue(ping, ping.startsWith("HTTP/1.1 200 OK\r\n") && ping.contains("Content-Length: 0\r\n"));
        assertTrue(exchange(connector, "example.test", 80, "GET /ping").startsWith("HTTP/1.1 404 "));
        // A protocol other than HTTP throws InvokeException in both the string form and the
        // JsonNode form.
        assertThrows(InvokeException.class, () -> InvokerFactory.getInstance().invoke("{\"protocol\": \"JMS\"}"));
        assertThrows(InvokeException.class, () -> InvokerFactory.getInstance().invoke("JmsTest",
                new ObjectMapper().readTree("{\"protocol\": \"JMS\"}")));
    }

    @Test
    public void createdClassRunsTheCallsOfAJsonTree() throws Exception {
        InvokerFactory factory = InvokerFactory.getInstance();
        // Fully qualified name of this class plus a dot, used to qualify the static calls in the
        // generated code.
        String prefix = HttpVirtualizationTest.class.getName() + ".";
        JsonNode node = new ObjectMapper().readTree("{\"say hello\": \"Ada\"}");

        // The key "say hello" becomes sayHello, qualified by prefix, and its string value becomes
        // a quoted argument. Wrapping that in record(...) gives
        // prefix.record(prefix.sayHello("Ada")).
        StringBuffer call = new StringBuffer(prefix + "record(").append(factory.investigateNode(node, 2, prefix));
        assertEquals(prefix + "record(" + prefix + "sayHello(\"Ada\"))", call.toString());
        // With 1 as the second argument, the top-level keys a and c come out unqualified and
        // chained by a dot, each wrapping its object's calls. Inside an object, only the first key
        // is qualified, and later keys such as e are chained onto it.
        assertEquals("a(" + prefix + "b(\"x\").e(\"z\")).c(" + prefix + "d(\"y\")))", factory.investigateNode(
                new ObjectMapper().readTree("{\"a\": {\"b\": \"x\", \"e\": \"z\"}, \"c\": {\"d\": \"y\"}}"), 1, prefix).toString());
        // Builds a class from the expression. Calling its no-argument virtualized method on a new
        // instance must run record(sayHello("Ada")), which leaves "hello Ada" in calls.
        Class generated = factory.createClass("com.ca.codesv.generated.HelloCalls", call);
        generated.getMethod("virtualized").invoke(generated.newInstance());
        assertEquals(Collections.singletonList("hello Ada"), calls);
    }
}
