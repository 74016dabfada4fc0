/*
 * Turns the configured repository classes into transactions. Each class's VirtualServiceRepository
 * annotation gives its service name, and a rule picks services and transaction names. The matching
 * declared methods become ClassTxnDefinitions that virtualize through the InvokerFactory. The
 * class is loaded by name each time its transactions are listed.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.sdk.ClassRepositoryConfig;
import com.ca.codesv.sdk.annotation.VirtualServiceRepository;
import com.ca.codesv.sdk.transaction.Repository;
import com.ca.codesv.sdk.transaction.Transaction;
import com.ca.codesv.sdk.transaction.TransactionRule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class whose declared no-argument methods, private ones too, are transactions named by the
 * method, serving one virtual service.
 */
public class ClassTxnRepository implements Repository {
    private static final Logger logger = LoggerFactory.getLogger(ClassTxnRepository.class);

    private final String className;
    private final String virtualServiceName;

    public ClassTxnRepository(String className, String virtualServiceName) {
        this.className = className;
        this.virtualServiceName = virtualServiceName;
    }

    public static List<Transaction> getRepositoryTransactions(ClassRepositoryConfig config, TransactionRule rule) {
        List<Transaction> transactions = new ArrayList<>();
        for (Class clazz : config.getRepoClasses()) {
            VirtualServiceRepository service = (VirtualServiceRepository) clazz.getAnnotation(VirtualServiceRepository.class);
            // A class without the annotation gets a null service name, so only a CROSS_SERVICE
            // rule selects it.
            ClassTxnRepository repository = new ClassTxnRepository(clazz.getName(), service == null ? null : service.serviceName());
            if (rule.getServiceNames().stream().anyMatch(repository::checkVirtualServiceName)) {
                transactions.addAll(repository.getTransactions(rule));
            }
        }
        return transactions;
    }

    @Override
    public void invokeTransactions(TransactionRule rule) {
        getTransactions(rule).forEach(Transaction::virtualize);
    }

    @Override
    public void invokeDefaultInitTransaction(String username, String apiKey, String apiSecret) {
        // The credentials are not used here; the init transaction is looked up under every
        // service.
        invokeTransactions(UseTransactionRule.RuleBuilder.crossServiceBuilder().forTransaction(DEFAULT_INIT_TRANSACTION).build());
    }

    @Override
    public boolean checkVirtualServiceName(String serviceName) {
        // CROSS_SERVICE matches any repository; otherwise the name must equal the annotation's
        // exactly, and a null virtualServiceName never matches.
        return UseTransactionRule.CROSS_SERVICE.equals(serviceName) || serviceName.equals(virtualServiceName);
    }

    private List<ClassTxnDefinition> getTransactions(TransactionRule rule) {
        List<ClassTxnDefinition> transactions = new ArrayList<>();
        try {
            for (Method method : Class.forName(className).getDeclaredMethods()) {
                // Synthetic methods and methods with parameters are skipped, and a method is kept
                // only if its exact name is in the rule's list, e.g. a rule for "login" picks
                // login() but not login(String).
                if (!method.isSynthetic() && method.getParameterCount() == 0
                        && rule.getTransactionNames().contains(method.getName())) {
                    transactions.add(new ClassTxnDefinition(className, method.getName(), method));
                }
            }
        } catch (ClassNotFoundException e) {
            // A repository class that cannot be loaded stops the whole listing with a
            // TransactionException.
            throw new TransactionException("Unable to find class repository " + className, e);
        }
        logger.debug("Found {} transactions in class repository {}", transactions.size(), className);
        return transactions;
    }
}
