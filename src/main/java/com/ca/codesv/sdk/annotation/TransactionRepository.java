package com.ca.codesv.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an annotation that names a transaction repository of a test class, and says its kind.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface TransactionRepository {
    /**
     * RUNTIME retention on both annotations lets the kind be found by reflection on the test
     * class.
     */
    RepositoryType repositoryType();

    enum RepositoryType {
        CLASS, REMOTE
    }
}
