/*
 * A rule assembled by RuleBuilder. The builder's constructor sets its single service name,
 * forTransaction adds transaction names, and withHttps sets the HTTPS settings that are handed on
 * to invokers.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.sdk.transaction.TransactionRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the named transactions of the named services; the service name CROSS_SERVICE stands for
 * every service.
 */
public class UseTransactionRule implements TransactionRule {
    /**
     * Repositories treat this name as matching every service.
     */
    public static final String CROSS_SERVICE = "*";

    private final List<String> serviceNames = new ArrayList<>();
    private final List<String> transactionNames = new ArrayList<>();
    private HttpConnection.HttpsConfigurationBuilder httpsConfig;

    private UseTransactionRule() {
    }

    @Override
    public List<String> getServiceNames() {
        // The live list is returned, so a caller that adds to it changes the rule.
        return serviceNames;
    }

    @Override
    public List<String> getTransactionNames() {
        return transactionNames;
    }

    @Override
    public HttpConnection.HttpsConfigurationBuilder getHttpsConfig() {
        return httpsConfig;
    }

    public static class RuleBuilder {
        /**
         * Every call on one builder edits the same rule, and build returns that instance rather
         * than a copy, so calls made after build still change it.
         */
        private final UseTransactionRule rule = new UseTransactionRule();

        public RuleBuilder(String serviceName) {
            rule.serviceNames.add(serviceName);
        }

        public static RuleBuilder crossServiceBuilder() {
            return new RuleBuilder(CROSS_SERVICE);
        }

        public RuleBuilder forTransaction(String transactionName) {
            rule.transactionNames.add(transactionName);
            return this;
        }

        public RuleBuilder withHttps(HttpConnection.HttpsConfigurationBuilder httpsConfig) {
            rule.httpsConfig = httpsConfig;
            return this;
        }

        public UseTransactionRule build() {
            return rule;
        }
    }
}
