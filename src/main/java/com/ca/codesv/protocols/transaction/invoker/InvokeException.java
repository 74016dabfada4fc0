package com.ca.codesv.protocols.transaction.invoker;

/**
 * No invoker could virtualize a DSL.
 */
public class InvokeException extends RuntimeException {
    /**
     * Unchecked; HttpInvoker throws it for a URL it cannot parse.
     */
    public InvokeException(String message) {
        super(message);
    }
}
