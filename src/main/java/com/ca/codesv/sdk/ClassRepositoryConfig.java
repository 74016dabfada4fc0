package com.ca.codesv.sdk;

/**
 * Names the classes whose no-argument methods are the transactions.
 */
public class ClassRepositoryConfig implements RepositoryConfig {
    private final Class[] repoClasses;

    public ClassRepositoryConfig(Class... repoClasses) {
        this.repoClasses = repoClasses;
    }

    public Class[] getRepoClasses() {
        return repoClasses;
    }

    @Override
    public String getType() {
        // Picks the class repository kind; it must equal the "CLASS" name RepositoryConfig lists.
        return "CLASS";
    }
}
