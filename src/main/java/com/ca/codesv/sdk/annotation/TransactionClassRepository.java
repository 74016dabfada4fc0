package com.ca.codesv.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Draws the test's transactions from the no-argument methods of the given classes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@TransactionRepository(repositoryType = TransactionRepository.RepositoryType.CLASS)
public @interface TransactionClassRepository {
    /**
     * Methods taking arguments are not transactions, e.g. getUserNamed(String) matches no rule.
     */
    Class[] repoClasses();
}
