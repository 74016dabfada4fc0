/*
 * Checks that transactions come from the methods of a repository class, named either by an
 * annotation or by a config, and run only when a rule picks them by method name and service name.
 * When run, UserRepository's methods register a GET transaction for their path on localhost:9101,
 * except fail, which throws. A path therefore answers "ok" only after its method has been used.
 * One connector serves all tests.
 */
package com.ca.codesv.protocols.transaction;

import static com.ca.codesv.example.VirtualServiceExample.exchange;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ca.codesv.protocols.http.agent.AgentLocalConnector;
import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.ClassRepositoryConfig;
import com.ca.codesv.sdk.annotation.TransactionClassRepository;
import com.ca.codesv.sdk.annotation.VirtualServiceRepository;
import com.ca.codesv.sdk.transaction.Transaction;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

@TransactionClassRepository(repoClasses = {ClassRepositoryTest.UserRepository.class})
public class ClassRepositoryTest {

    private static AgentLocalConnector connector;

    // Rules are matched against the service name users; the tests expect rules naming payments to
    // find nothing here.
    @VirtualServiceRepository(serviceName = "users")
    public static class UserRepository {
        void getUser() {
            virtualize("/users/{id}");
        }

        private void getOrder() {
            virtualize("/orders/{id}");
        }

        void getItem() {
            virtualize("/items/{id}");
        }

        /**
         * Run below through invokeDefaultInitTransaction, after which /status answers.
         */
        void init() {
            virtualize("/status");
        }

        /**
         * Takes an argument; the test expects a rule naming it to find no transaction.
         */
        void getUserNamed(String name) {
            virtualize("/names/" + name);
        }

        /**
         * The tests expect this exception to come out of the store as TransactionException.
         */
        void fail() {
            throw new IllegalStateException("repository down");
        }

        private static void virtualize(String path) {
            InvokerFactory.getInstance().invoke("{\"protocol\": \"HTTP\", \"request\": {\"method\": \"GET\","
                    + " \"url\": \"http://localhost:9101" + path + "\"}, \"response\": {\"status\": 200, \"body\": \"ok\"}}");
        }
    }

    @BeforeClass
    public static void startConnector() throws Exception {
        connector = new AgentLocalConnector();
        connector.getServer().start();
    }

    @AfterClass
    public static void stopConnector() throws Exception {
        connector.getServer().stop();
    }

    private static String get(String path) throws Exception {
        return exchange(connector, "localhost", 9101, "GET " + path);
    }

    @Test
    public void annotatedTestUsesTheTransactionsItPicks() throws Exception {
        // Builds the store from this class's @TransactionClassRepository annotation.
        TxnRepoStore store = new TxnRepoStoreBuilder().build(this);
        store.useTransaction("getUser", "users");
        // payments is not UserRepository's service name, so /orders is expected to stay
        // unanswered.
        store.useTransaction("getOrder", "payments");

        assertTrue(get("/users/1").endsWith("\r\n\r\nok"));
        assertTrue(get("/orders/1").startsWith("HTTP/1.1 404 "));
    }

    @Test
    public void rulesPickByServiceAndTransactionName() throws Exception {
        ClassRepositoryConfig config = new ClassRepositoryConfig(UserRepository.class);
        // The cross-service rule takes no service name, yet it still finds getItem in the users
        // repository, as the size check below shows.
        UseTransactionRule crossService = UseTransactionRule.RuleBuilder.crossServiceBuilder().forTransaction("getItem").build();

        assertEquals(1, TxnRepoStore.getTransactions(config, new UseTransactionRule.RuleBuilder("users").forTransaction("getUser").build()).size());
        assertTrue(TxnRepoStore.getTransactions(config, new UseTransactionRule.RuleBuilder("payments").forTransaction("getUser").build()).isEmpty());
        assertTrue(TxnRepoStore.getTransactions(config, new UseTransactionRule.RuleBuilder("users").forTransaction("getUserNamed").build()).isEmpty());
        List<Transaction> items = TxnRepoStore.getTransactions(config, crossService);
        assertEquals(1, items.size());
        // Finding getItem did not register it; /items answers only after useTransactions runs the
        // found transactions.
        assertTrue(get("/items/1").startsWith("HTTP/1.1 404 "));
        TxnRepoStore.useTransactions(items);
        assertTrue(get("/items/1").endsWith("\r\n\r\nok"));

        // Runs the repository's init method, located by class name and service, with the last two
        // arguments null.
        new ClassTxnRepository(UserRepository.class.getName(), "users").invokeDefaultInitTransaction("tester", null, null);
        assertTrue(get("/status").endsWith("\r\n\r\nok"));
    }

    @Test
    public void failingTransactionsSurfaceAsTransactionException() {
        TxnRepoStore store = new TxnRepoStoreBuilder().build(this);
        // Called with no service name, fail is still found and run, and its IllegalStateException
        // surfaces as TransactionException.
        assertThrows(TransactionException.class, () -> store.useTransaction("fail"));
        assertThrows(TransactionException.class, () -> new ClassTxnRepository("com.example.Missing", "users")
                .invokeTransactions(UseTransactionRule.RuleBuilder.crossServiceBuilder().forTransaction("getUser").build()));
    }
}
