// Stand-in for the cloud transaction repository server, which cannot be had here: serves the SDK's four calls from a seed file.
package com.ca.codesv.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the seed (API key and secret, workspaces with their services and transactions) in memory
 * and serves: GET api/v1/user, GET api/v1/workspaces/{name}/services, GET and POST
 * api/v1/workspaces/{name}/transactions (filtered by the serviceId query parameter). Wrong
 * credentials get 401; a POSTed transaction is stored for later GETs.
 * Start by hand with: main(port, seedFile).
 */
public class CloudRepositoryStub {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final Pattern WORKSPACE_PATH = Pattern.compile("/api/v1/workspaces/([^/]+)/(services|transactions)");

    private final JsonNode seed;
    private HttpServer server;

    public CloudRepositoryStub(File seedFile) throws IOException {
        this.seed = mapper.readTree(seedFile);
    }

    public static void main(String[] args) throws IOException {
        int port = new CloudRepositoryStub(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("Cloud repository stand-in listening on http://localhost:" + port + "/");
    }

    /**
     * Listens on the loopback address; port 0 picks a free one, which is returned.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String credentials = seed.get("apiKey").asText() + ":" + seed.get("apiSecret").asText();
        String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        JsonNode answer = null;
        int status = 404;
        String path = exchange.getRequestURI().getRawPath();
        Matcher workspacePath = WORKSPACE_PATH.matcher(path);
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (path.equals("/api/v1/user")) {
            ArrayNode workspaces = mapper.createArrayNode();
            seed.get("workspaces").forEach(w -> workspaces.addObject().put("id", w.get("id").asText()).put("name", w.get("name").asText()));
            answer = mapper.createObjectNode().set("workspaces", workspaces);
        } else if (workspacePath.matches()) {
            JsonNode workspace = findByField(seed.get("workspaces"), "name", URLDecoder.decode(workspacePath.group(1), "UTF-8"));
            String serviceId = query(exchange).get("serviceId");
            JsonNode service = serviceId == null ? null : findByField(workspace == null ? null : workspace.get("services"), "id", serviceId);
            if (workspace == null || (serviceId != null && service == null)) {
                status = 404;
            } else if (workspacePath.group(2).equals("services")) {
                ArrayNode services = mapper.createArrayNode();
                workspace.get("services").forEach(s -> services.addObject().put("id", s.get("id").asText()).put("name", s.get("name").asText()));
                answer = services;
            } else if (exchange.getRequestMethod().equals("POST") && service != null) {
                ((ArrayNode) service.get("transactions")).add(mapper.readTree(exchange.getRequestBody()));
                status = 201;
            } else if (exchange.getRequestMethod().equals("GET")) {
                ArrayNode transactions = mapper.createArrayNode();
                for (JsonNode s : workspace.get("services")) {
                    if (service == null || s == service) {
                        transactions.addAll((ArrayNode) s.get("transactions"));
                    }
                }
                answer = transactions;
            }
        }
        if (answer != null) {
            status = 200;
        }
        byte[] body = answer == null ? new byte[0] : mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonNode findByField(JsonNode array, String field, String value) {
        if (array != null) {
            for (JsonNode node : array) {
                if (node.path(field).asText().equals(value)) {
                    return node;
                }
            }
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                parameters.put(URLDecoder.decode(nameAndValue[0], "UTF-8"),
                        nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "");
            }
        }
        return parameters;
    }
}
