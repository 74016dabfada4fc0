/*
 * Bean filled by Jackson from the cloud repository's JSON, holding a transaction's name,
 * description, tags and DSL tree. Virtualizing serializes the tree back to text and hands it to
 * the shared InvokerFactory.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.transaction.Transaction;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * A DSL transaction stored in the cloud repository.
 */
public class CloudTransaction implements Transaction {
    private String name;
    private String description;
    private JsonNode dsl;
    private String[] tags;

    @Override
    public void virtualize() {
        // No HTTPS settings are passed on this path; CloudTxnRepository uses invokeWithHttps to
        // pass them.
        InvokerFactory.getInstance().invoke(dsl.toString());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public JsonNode getDsl() {
        return dsl;
    }

    public void setDsl(JsonNode dsl) {
        this.dsl = dsl;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }
}
