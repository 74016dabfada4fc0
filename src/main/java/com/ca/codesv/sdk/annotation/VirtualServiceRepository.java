package com.ca.codesv.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the virtual service whose transactions a repository class holds.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VirtualServiceRepository {
    /**
     * Rules pick transactions by this name: "users" selects this class, "payments" does not.
     */
    String serviceName();
}
