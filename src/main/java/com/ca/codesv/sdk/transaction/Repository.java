package com.ca.codesv.sdk.transaction;

public interface Repository {
    void invokeTransactions(TransactionRule rule);

    /**
     * Takes credentials directly rather than from a config.
     */
    void invokeDefaultInitTransaction(String username, String apiKey, String apiSecret);

    boolean checkVirtualServiceName(String serviceName);
}
