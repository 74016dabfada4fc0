package com.ca.codesv.protocols.http;

import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.api.matchers.TemplateMatcher;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.sdk.ClientRequestHandler;
import com.ca.codesv.sdk.RawBody;
import com.ca.codesv.sdk.RawResponse;
import com.ca.codesv.sdk.Request;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One virtual HTTP service at a host and port, answering requests from its DSL transactions. The
 * services are kept in a process-wide registry keyed by host and port.
 */
public class HttpConnection implements ClientRequestHandler {

    private static final Logger logger = LoggerFactory.getLogger(HttpConnection.class);

    private static final Map<String, HttpConnection> connections = new ConcurrentHashMap<>();

    /**
     * In the order they were virtualized; the first that matches a request answers it.
     */
    private final List<CodeSvDsl> transactions = new CopyOnWriteArrayList<>();

    /**
     * Volatile so request threads see the config from the latest virtualize call.
     */
    private volatile HttpsConfigurationBuilder httpsConfig;

    public static HttpConnection getOrCreate(String host, int port) {
        // computeIfAbsent is atomic, so concurrent callers for one host and port share one
        // instance.
        return connections.computeIfAbsent(host + ":" + port, key -> new HttpConnection());
    }

    /**
     * Null when nothing is virtualized at that host and port.
     */
    public static HttpConnection find(String host, int port) {
        return connections.get(host + ":" + port);
    }

    public void virtualize(CodeSvDsl dsl, HttpsConfigurationBuilder httpsConfig) {
        transactions.add(dsl);
        // Each call adds a transaction but replaces the HTTPS config, so the last call's config
        // wins.
        this.httpsConfig = httpsConfig;
    }

    public HttpsConfigurationBuilder getHttpsConfig() {
        return httpsConfig;
    }

    /**
     * Answers with the first matching transaction, else 404 with an empty body; a response is set
     * either way.
     */
    @Override
    public void handleClientRequest(Request request) {
        // Set before matching so matchers run during it can read the request on this thread.
        GenericMatchers.getRequestAccessor().setThreadRequest(request);
        ListMultimap<String, String> requestMeta = request.getRawRequest().getMeta();
        String method = requestMeta.get("Method").get(0);
        String url = requestMeta.get("Url").get(0);
        // Only the path and query of the DSL's URL are matched against the request.
        Optional<CodeSvDsl> match = transactions.stream()
                .filter(t -> t.getRequest().getMethod().equalsIgnoreCase(method)
                        && new TemplateMatcher(t.getRequest().getUrl().replaceFirst("^[^:/?#]+://[^/?#]*", "")).matches(url))
                .findFirst();

        ListMultimap<String, String> meta = ArrayListMultimap.create();
        RawResponse response = new RawResponse();
        response.setMeta(meta);
        // Empty body unless the matched DSL gives one.
        response.setRawBody(new RawBody(new byte[0]));
        if (match.isPresent()) {
            CodeSvDsl.Response dslResponse = match.get().getResponse();
            // Status is 0 when the DSL gave none.
            meta.put("Status", String.valueOf(dslResponse.getStatus()));
            if (dslResponse.getHeaders() != null) {
                // One value per header name, as the DSL map holds them.
                dslResponse.getHeaders().forEach(meta::put);
            }
            if (dslResponse.getBody() != null) {
                // The body is sent as UTF-8 bytes.
                response.setRawBody(new RawBody(dslResponse.getBody().getBytes(StandardCharsets.UTF_8)));
            }
        } else {
            logger.info("No virtual transaction matches {} {}", method, url);
            meta.put("Status", "404");
        }
        request.setOutputRawResponse(response);
    }

    /**
     * The HTTPS settings handed on with a rule to the interception layer.
     */
    public static class HttpsConfigurationBuilder {
    }
}
