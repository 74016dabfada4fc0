/*
 * Holds a repository class name, a transaction name and its method, and virtualizes by passing
 * itself and the class name to the shared InvokerFactory, which decides how the method is used.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.transaction.Transaction;

import java.lang.reflect.Method;

/**
 * A transaction of a class repository: one of its no-argument methods.
 */
public class ClassTxnDefinition implements Transaction {
    private final String className;
    private final String txnName;
    private final Method method;

    public ClassTxnDefinition(String className, String txnName, Method method) {
        this.className = className;
        this.txnName = txnName;
        this.method = method;
    }

    public String getTxnName() {
        return txnName;
    }

    public Method getMethod() {
        return method;
    }

    @Override
    public void virtualize() {
        InvokerFactory.getInstance().invoke(this, className);
    }
}
