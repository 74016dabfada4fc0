/*
 * Wraps one cloud workspace together with its repository config. The static entry lists the user's
 * workspaces over REST, keeps those named in the config whose services fit the rule, and collects
 * their transactions. Transactions are fetched again from the REST API every time they are listed
 * or invoked. They are then filtered by the rule's transaction names and virtualized with the
 * rule's HTTPS settings.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.protocols.util.CloudHttpUtils;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.transaction.Repository;
import com.ca.codesv.sdk.transaction.Transaction;
import com.ca.codesv.sdk.transaction.TransactionRule;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A workspace of the cloud repository, whose services hold DSL transactions.
 */
public class CloudTxnRepository implements Repository {
    private static final Logger logger = LoggerFactory.getLogger(CloudTxnRepository.class);

    private final CloudWorkspace workspace;
    private final CloudRepositoryConfig config;

    public CloudTxnRepository(CloudWorkspace workspace, CloudRepositoryConfig config) {
        this.workspace = workspace;
        this.config = config;
    }

    /**
     * Reads the transactions the rule picks from each configured workspace; workspace names are
     * matched ignoring case.
     */
    public static List<Transaction> getRepositoryTransactions(CloudRepositoryConfig config, TransactionRule rule) {
        // This makes one REST call for the workspace list plus one per workspace for its services,
        // all before any workspace name is checked.
        List<CloudWorkspace> workspaces = CloudHttpUtils.getCloudWorkspacesInformation(config);
        List<Transaction> transactions = new ArrayList<>();
        for (String workspaceName : config.getWorkspaces()) {
            // Only the first workspace whose name matches ignoring case is used, e.g. "Demo" finds
            // "demo"; a configured name with no match is skipped without an error.
            workspaces.stream().filter(w -> w != null && w.getName().equalsIgnoreCase(workspaceName)).findFirst()
                    .map(w -> new CloudTxnRepository(w, config))
                    .filter(r -> rule.getServiceNames().stream().anyMatch(r::checkVirtualServiceName))
                    .ifPresent(r -> transactions.addAll(r.getTransactions(rule)));
        }
        return transactions;
    }

    public CloudWorkspace getWorkspace() {
        return workspace;
    }

    public CloudRepositoryConfig getConfig() {
        return config;
    }

    @Override
    public void invokeTransactions(TransactionRule rule) {
        for (CloudTransaction transaction : getTransactions(rule)) {
            logger.info("Invoking transaction {} from workspace {}", transaction.getName(), workspace.getName());
            // Each transaction is virtualized in the order the REST API returned it, with the
            // rule's HTTPS settings.
            InvokerFactory.getInstance().invokeWithHttps(transaction.getDsl().toString(), rule.getHttpsConfig());
        }
    }

    /**
     * Reads the init transaction with the given key and secret instead of the config's.
     */
    @Override
    public void invokeDefaultInitTransaction(String username, String apiKey, String apiSecret) {
        logger.info("Invoking transaction {} from workspace {} for user {}", DEFAULT_INIT_TRANSACTION, workspace.getName(), username);
        // The init config keeps the URI and retry count but swaps in the given key and secret; the
        // username is only logged.
        CloudRepositoryConfig initConfig = new CloudRepositoryConfig.ConfigBuilder().withUri(config.getUri())
                .withApiKey(apiKey).withApiSecret(apiSecret)
                .withRepeatOnConnectionFailed(config.getRepeatOnConnectionFail()).build();
        new CloudTxnRepository(workspace, initConfig).invokeTransactions(
                UseTransactionRule.RuleBuilder.crossServiceBuilder().forTransaction(DEFAULT_INIT_TRANSACTION).build());
    }

    @Override
    public boolean checkVirtualServiceName(String serviceName) {
        // Service names are compared case-sensitively, unlike workspace names.
        return UseTransactionRule.CROSS_SERVICE.equals(serviceName)
                || workspace.getCloudServices().stream().anyMatch(s -> s.getName().equals(serviceName));
    }

    /**
     * All the workspace's transactions for a cross-service rule, else those of each named service
     * it has; of these, the ones the rule names.
     */
    private List<CloudTransaction> getTransactions(TransactionRule rule) {
        List<CloudTransaction> transactions = new ArrayList<>();
        // A rule containing CROSS_SERVICE fetches the workspace-wide list once and ignores any
        // other service names it holds.
        if (rule.getServiceNames().contains(UseTransactionRule.CROSS_SERVICE)) {
            transactions.addAll(CloudHttpUtils.getTransactions(config, workspace, null));
        } else {
            for (CloudService service : workspace.getCloudServices()) {
                if (rule.getServiceNames().contains(service.getName())) {
                    transactions.addAll(CloudHttpUtils.getTransactions(config, workspace, service));
                }
            }
        }
        // Transaction names must match exactly, and names the rule lacks are dropped after the
        // fetch, so an empty name list leaves nothing.
        transactions.removeIf(t -> !rule.getTransactionNames().contains(t.getName()));
        return transactions;
    }
}
