package com.ca.codesv.protocols.transaction;

/**
 * A transaction could not be read or virtualized.
 */
public class TransactionException extends RuntimeException {
    /**
     * Unchecked, so lookup and cloud failures pass through callers undeclared.
     */
    public TransactionException(String message) {
        super(message);
    }

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
