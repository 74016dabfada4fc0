package com.ca.codesv.sdk;

/**
 * Where transactions are read from; the type ("CLOUD" or "CLASS") picks the repository kind.
 */
public interface RepositoryConfig {
    /**
     * ClassRepositoryConfig always returns "CLASS"; each kind reports one fixed name.
     */
    String getType();
}
