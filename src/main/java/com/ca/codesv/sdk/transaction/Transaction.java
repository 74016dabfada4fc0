/*
 * One-method contract: virtualize takes no input and returns nothing.
 */
package com.ca.codesv.sdk.transaction;

public interface Transaction {
    void virtualize();
}
