package com.ca.codesv.sdk.transaction;

import com.ca.codesv.protocols.http.HttpConnection;

import java.util.List;

/**
 * Picks transactions by name from the services it lists.
 */
public interface TransactionRule {
    /**
     * Rules from crossServiceBuilder pick by transaction name across all services.
     */
    List<String> getServiceNames();

    List<String> getTransactionNames();

    HttpConnection.HttpsConfigurationBuilder getHttpsConfig();
}
