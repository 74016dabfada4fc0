/*
 * Runs the transaction store against CloudRepositoryStub, seeded from a file, while the in-memory
 * connector answers requests on localhost:8092. Most tests reach the stub on a free port picked at
 * start-up. The annotation test starts a second stub on the fixed port that its annotation names.
 * The tests cover using a transaction by name, reading workspaces from the annotation, uploading
 * DSL and using it later, and the failures: a wrong secret, a refused upload and an address nobody
 * listens on.
 */
package com.ca.codesv.protocols.transaction;

import static com.ca.codesv.example.VirtualServiceExample.exchange;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ca.codesv.protocols.http.agent.AgentLocalConnector;
import com.ca.codesv.protocols.transaction.bundler.BlazeSvBundler;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.annotation.TransactionCloudRepository;
import com.ca.codesv.stub.CloudRepositoryStub;

import java.io.File;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CloudRepositoryTest {

    /**
     * Resolved against the working directory. The assertions expect it to hold a users service
     * with getUser, and a getOrder transaction answering "order".
     */
    private static final File SEED = new File("stubs/cloud-seed.json");

    /**
     * An annotation takes only constants, so this stand-in listens on a fixed local port.
     */
    @TransactionCloudRepository(uri = "http://localhost:18421", apiKey = "test-key", apiSecret = "test-secret", workspaces = {"team"})
    public static class AnnotatedTest {
    }

    private static AgentLocalConnector connector;
    private static CloudRepositoryStub stub;
    private static String uri;

    @BeforeClass
    public static void start() throws Exception {
        connector = new AgentLocalConnector();
        connector.getServer().start();
        stub = new CloudRepositoryStub(SEED);
        // Port 0 lets the stub pick a free port, and the returned port builds the URI that every
        // config() call uses.
        uri = "http://localhost:" + stub.start(0);
    }

    @AfterClass
    public static void stop() throws Exception {
        stub.stop();
        connector.getServer().stop();
    }

    private static CloudRepositoryConfig.ConfigBuilder config() {
        // Returns a fresh builder on each call, so a test can change one setting, such as the
        // secret or the URI, without affecting other tests.
        return new CloudRepositoryConfig.ConfigBuilder().withUri(uri).withApiKey("test-key").withApiSecret("test-secret").withWorkspace("Team");
    }

    private static String get(String path) throws Exception {
        // All seeded and uploaded transactions are expected on port 8092.
        return exchange(connector, "localhost", 8092, "GET " + path);
    }

    @Test
    public void storeBuiltFromAConfigUsesCloudTransactions() throws Exception {
        TxnRepoStore store = new TxnRepoStore(config().build(), this);
        store.useTransaction("getUser", "users");

        String response = get("/users/7");
        assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n") && response.contains("Content-Type: application/json"));
        // The seeded body comes back as compact JSON after the head.
        assertTrue(response, response.endsWith("\r\n\r\n{\"id\":7,\"name\":\"Ada\"}"));
    }

    @Test
    public void annotatedTestReadsItsWorkspaces() throws Exception {
        // Stopped in finally, so a failing assertion does not leave the fixed port bound for later
        // tests.
        CloudRepositoryStub fixedPortStub = new CloudRepositoryStub(SEED);
        fixedPortStub.start(18421);
        try {
            TxnRepoStore store = new TxnRepoStoreBuilder().build(new AnnotatedTest());
            // The annotation names a single workspace, team.
            assertEquals(1, store.getWorkspaces().size());
            assertTrue(get("/orders/1").startsWith("HTTP/1.1 404 "));
            // Given no service name, this still finds getOrder; before this call /orders was
            // unanswered.
            store.useTransaction("getOrder");
            assertTrue(get("/orders/1").endsWith("\r\n\r\norder"));
        } finally {
            fixedPortStub.stop();
        }
    }

    @Test
    public void uploadedDslIsUsedLater() throws Exception {
        // Names a workspace, a service and a third value. DSL sent afterwards through the bundler
        // is expected to land in that service.
        TxnRepoStore store = new TxnRepoStore(config().uploadDslToTransactionRepository("Team", "users", "smoke").build(), this);
        new BlazeSvBundler().sendDsl("{\"protocol\": \"HTTP\", \"request\": {\"method\": \"GET\","
                + " \"url\": \"http://localhost:8092/profiles/{id}\"}, \"response\": {\"status\": 200, \"body\": \"profile\"}}", "getProfile");

        // Found again through a freshly built config, not only through this store.
        assertEquals(1, TxnRepoStore.getTransactions(config().build(),
                new UseTransactionRule.RuleBuilder("users").forTransaction("getProfile").build()).size());
        store.useTransaction("getProfile", "users");
        assertTrue(get("/profiles/3").endsWith("\r\n\r\nprofile"));
    }

    @Test
    public void failuresEndInTransactionException() throws Exception {
        // A wrong secret already fails in the constructor.
        assertThrows(TransactionException.class, () -> new TxnRepoStore(config().withApiSecret("wrong").build(), this));

        new TxnRepoStore(config().uploadDslToTransactionRepository("Team", "payments").build(), this);
        // With payments as the upload target, sending this DSL, which has no request or response,
        // is expected to throw TransactionException.
        assertThrows(TransactionException.class, () -> new BlazeSvBundler().sendDsl("{\"protocol\": \"HTTP\"}", "getPayment"));

        int closedPort;
        // Binds a free port and closes it right away, so that port most likely has no listener
        // when the store connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TransactionException unreachable = assertThrows(TransactionException.class, () -> new TxnRepoStore(
                config().withUri("http://localhost:" + closedPort).withRepeatOnConnectionFailed(2).build(), this));
        // withRepeatOnConnectionFailed(2) gives 3 attempts, the first plus 2 repeats, as the end
        // of the message shows.
        assertTrue(unreachable.getMessage(), unreachable.getMessage().endsWith("after 3 attempts"));
    }
}
