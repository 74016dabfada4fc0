/*
 * Wraps the cloud repository's REST API: listing workspaces with their services, listing the
 * transactions of a workspace or service, and posting a tagged transaction. Every request goes
 * through call, which builds the URL from the config and sends Basic auth plus an optional JSON
 * body. It parses the reply into a Jackson tree, which is then mapped onto the bean classes.
 */
package com.ca.codesv.protocols.util;

import com.ca.codesv.protocols.transaction.CloudService;
import com.ca.codesv.protocols.transaction.CloudTransaction;
import com.ca.codesv.protocols.transaction.CloudWorkspace;
import com.ca.codesv.protocols.transaction.TransactionException;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls of the cloud repository's REST API, authenticated with the config's API key and secret.
 * A connection failure is tried again up to the config's repeat count; it, and any answer that
 * is not 2xx, ends in a TransactionException.
 */
public class CloudHttpUtils {
    private static final Logger logger = LoggerFactory.getLogger(CloudHttpUtils.class);

    /**
     * Unknown JSON fields are ignored, so extra properties in replies do not break mapping onto
     * the beans.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The user's workspaces, each with its services.
     */
    public static List<CloudWorkspace> getCloudWorkspacesInformation(CloudRepositoryConfig config) {
        JsonNode user = call(config, "GET", CloudRepositoryConfig.WORKSPACES_ENDPOINT, null);
        // The workspace list is read from the reply's "workspaces" field, and each workspace then
        // costs one more request for its service list.
        List<CloudWorkspace> workspaces = mapper.convertValue(user.path("workspaces"), new TypeReference<List<CloudWorkspace>>() { });
        for (CloudWorkspace workspace : workspaces) {
            JsonNode services = call(config, "GET", String.format(CloudRepositoryConfig.SERVICES_ENDPOINT, encode(workspace.getName())), null);
            workspace.setCloudServices(mapper.convertValue(services, new TypeReference<List<CloudService>>() { }));
        }
        return workspaces;
    }

    /**
     * The DSL transactions of the service, or of the whole workspace when service is null.
     */
    public static List<CloudTransaction> getTransactions(CloudRepositoryConfig config, CloudWorkspace workspace, CloudService service) {
        // Workspace names and service ids are URL-encoded before they go into the format
        // templates, so a name like "my space" becomes "my+space".
        String endpoint = service == null
                ? String.format(CloudRepositoryConfig.API_ENDPOINT_NO_SERVICE, encode(workspace.getName()))
                : String.format(CloudRepositoryConfig.API_ENDPOINT, encode(workspace.getName()), encode(service.getId()));
        // The CODESV_TYPE suffix is appended after formatting.
        JsonNode transactions = call(config, "GET", endpoint + CloudRepositoryConfig.CODESV_TYPE, null);
        return mapper.convertValue(transactions, new TypeReference<List<CloudTransaction>>() { });
    }

    public static void sendTransaction(CloudRepositoryConfig config, CloudWorkspace workspace, CloudService service,
                                       CloudTransaction transaction, String... tags) {
        // The tags are stored on the transaction itself before it is serialized as the POST body.
        transaction.setTags(tags);
        String endpoint = String.format(CloudRepositoryConfig.TRANSACTION_ENDPOINT, encode(workspace.getName()), encode(service.getId()));
        call(config, "POST", endpoint, transaction);
    }

    private static JsonNode call(CloudRepositoryConfig config, String method, String endpoint, Object body) {
        String url = config.validateAndGetUri() + endpoint;
        // Key and secret are joined with a colon, then Base64-encoded from UTF-8 bytes for the
        // Basic Authorization header.
        String credentials = config.getApiKey() + ":" + config.getSecretKey();
        // The loop ends only by returning or throwing; with a repeat count of 2, attempts 0, 1 and
        // 2 run, so up to three requests are made.
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
                connection.setRequestProperty("Accept", "application/json");
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        mapper.writeValue(out, body);
                    }
                }
                int status = connection.getResponseCode();
                // Any status outside 200-299 throws at once; because it is a TransactionException
                // and not an IOException, it is not retried.
                if (status / 100 != 2) {
                    throw new TransactionException(String.format("Cloud repository answered %d to %s %s", status, method, url));
                }
                try (InputStream in = connection.getInputStream()) {
                    return mapper.readTree(in);
                }
            } catch (IOException e) {
                // Only IOExceptions are retried, including errors while reading the reply, and
                // there is no delay between attempts; the message reports attempt plus one tries.
                if (attempt >= config.getRepeatOnConnectionFail()) {
                    throw new TransactionException(String.format("Cannot reach the cloud repository at %s after %d attempts",
                            url, attempt + 1), e);
                }
                logger.warn("Cannot reach the cloud repository at {}, trying again: {}", url, e.getMessage());
            } finally {
                // Disconnecting in finally releases the connection on success, on failure and
                // before each retry.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the platform, so this branch only satisfies the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
