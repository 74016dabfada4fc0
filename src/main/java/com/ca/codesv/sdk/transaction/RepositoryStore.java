/*
 * Contract for a store that applies a TransactionRule when told.
 */
package com.ca.codesv.sdk.transaction;

public interface RepositoryStore {
    void applyUseTransactionRule(TransactionRule rule);
}
