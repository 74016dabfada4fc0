/*
 * Runtime annotation for a test type, itself marked with the REMOTE repository type, whose values
 * give the repository address, credentials and workspace names as constants.
 */
package com.ca.codesv.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Draws the test's transactions from workspaces of a cloud repository.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@TransactionRepository(repositoryType = TransactionRepository.RepositoryType.REMOTE)
public @interface TransactionCloudRepository {
    String uri();

    String apiKey();

    String apiSecret();

    String[] workspaces();
}
