/*
 * Runs transaction rules, runs the default init transaction with credentials, and checks a virtual
 * service name.
 */
package com.ca.codesv.sdk.transaction;

public interface Repository {
    /**
     * Name of the transaction run by invokeDefaultInitTransaction.
     */
    String DEFAULT_INIT_TRANSACTION = "init";

    void invokeTransactions(TransactionRule rule);

    void invokeDefaultInitTransaction(String username, String apiKey, String apiSecret);

    boolean checkVirtualServiceName(String serviceName);
}
