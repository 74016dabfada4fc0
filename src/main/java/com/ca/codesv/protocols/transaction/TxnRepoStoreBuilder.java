/*
 * Gathers export, upload and retry settings through chained calls and applies them to the shared
 * TxnRepoStore in build. build clears the store and copies every setting. Given a test instance,
 * it also reads that instance's class annotations to add repositories and records the class's
 * simple name, which the store uses to switch export and upload off. Class-type annotations add
 * one class repository for each listed class. Remote ones fetch the cloud workspaces and add those
 * whose names match.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.util.CloudHttpUtils;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.annotation.TransactionClassRepository;
import com.ca.codesv.sdk.annotation.TransactionCloudRepository;
import com.ca.codesv.sdk.annotation.TransactionRepository;
import com.ca.codesv.sdk.annotation.VirtualServiceRepository;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TxnRepoStoreBuilder {

    private static final Logger logger = LoggerFactory.getLogger(TxnRepoStoreBuilder.class);
    private boolean enableExport, enableUpload;
    private String serviceForUpload;
    private String[] tagsForUpload;
    private String exportDir, workspaceForUpload;
    /**
     * Default retry count, handed to the store and from there into each cloud config built from an
     * annotation.
     */
    private int repeatOnConnectionFail = 3;

    /**
     * An annotation counts only when its own type carries TransactionRepository, which supplies
     * the repository type. The settings are then read from TransactionClassRepository or
     * TransactionCloudRepository on the test class itself, not from the annotation being looped
     * over.
     */
    private static void findTransactionRepositories(Object testInstance, TxnRepoStore store) {
        if (testInstance != null) {
            for (Annotation annotation : testInstance.getClass().getDeclaredAnnotations()) {
                if (annotation.annotationType().isAnnotationPresent(TransactionRepository.class)) {
                    TransactionRepository.RepositoryType repositoryType = annotation.annotationType().getAnnotation(TransactionRepository.class).repositoryType();
                    switch (repositoryType) {
                        case CLASS:
                            Class[] classRepos = (testInstance.getClass().getAnnotation(TransactionClassRepository.class)).repoClasses();
                            logger.debug("Adding class repositories");
                            for (Class clazz : classRepos) {
                                logger.trace("Adding class repo {}", clazz.getName());
                                // Passed as null to the repository when the class has no
                                // VirtualServiceRepository annotation.
                                String virtualServiceRepository = null;
                                if (clazz.isAnnotationPresent(VirtualServiceRepository.class)) {
                                    VirtualServiceRepository serviceRepository = (VirtualServiceRepository) clazz.getAnnotation(VirtualServiceRepository.class);
                                    virtualServiceRepository = serviceRepository.serviceName();
                                }
                                store.getWorkspaces().add(new ClassTxnRepository(clazz.getName(), virtualServiceRepository));
                            }
                            break;
                        case REMOTE:
                            String[] workspaceNames = (testInstance.getClass().getAnnotation(TransactionCloudRepository.class)).workspaces();
                            String uri = (testInstance.getClass().getAnnotation(TransactionCloudRepository.class)).uri();
                            String apiKey = (testInstance.getClass().getAnnotation(TransactionCloudRepository.class)).apiKey();
                            String apiSecret = (testInstance.getClass().getAnnotation(TransactionCloudRepository.class)).apiSecret();
                            // The retry count comes from the store, which build has already set,
                            // so a value given to this builder's setRepeatOnConnectionFailCount
                            // reaches this config.
                            CloudRepositoryConfig config = new CloudRepositoryConfig.ConfigBuilder()
                                    .withUri(uri).withApiKey(apiKey).withRepeatOnConnectionFailed(store.getRepeatOnConnectionFailCount())
                                    .withApiSecret(apiSecret)
                                    .withWorkspace(workspaceNames)
                                    .build();
                            List<CloudWorkspace> workspaces = CloudHttpUtils.getCloudWorkspacesInformation(config);
                            for (String workspaceName : workspaceNames) {
                                // Matched without regard to case, first match wins, and unmatched
                                // names are skipped.
                                Optional<CloudWorkspace> workspaceToUse = workspaces.stream().filter(w -> w != null && w.getName().equalsIgnoreCase(workspaceName)).findFirst();
                                if (workspaceToUse.isPresent()) {
                                    store.getWorkspaces().add(new CloudTxnRepository(workspaceToUse.get(), config));
                                }
                            }
                            break;
                        default:
                            throw new IllegalArgumentException("Repository type " + repositoryType + " is not supported");
                    }
                }
            }
        }
    }

    /**
     * The store is the shared instance, so each build reconfigures the store that earlier callers
     * hold. Settings, including the retry count, are copied before the annotations are scanned
     * because remote repositories read that count from the store. With a null test instance no
     * repositories are added and the test class name stays null, so the store's export and upload
     * getters return false.
     */
    public TxnRepoStore build(Object testInstance) {
        TxnRepoStore store = TxnRepoStore.getInstance();
        store.clear();
        store.setEnableExportToFile(enableExport);
        store.setEnableUploadToTransactionRepository(enableUpload);
        store.setServiceForUpload(serviceForUpload);
        store.setTagsForUpload(tagsForUpload);
        store.setWorkspaceForUpload(workspaceForUpload);
        store.setExportDir(exportDir);
        store.setRepeatOnConnectionFailCount(repeatOnConnectionFail);
        if (testInstance != null) {
            TxnRepoStoreBuilder.findTransactionRepositories(testInstance, store);
            store.setTestClassName(testInstance.getClass().getSimpleName());
        }
        return store;
    }

    public TxnRepoStoreBuilder exportDslAsFile() {
        logger.info("Enabling dsl export");
        this.enableExport = true;
        return this;
    }

    /**
     * exportDsl uses this directory only when the file.dsl.export system property is unset.
     */
    public TxnRepoStoreBuilder exportDslAsFile(String exportDir) {
        logger.info("Enabling dsl export");
        this.enableExport = true;
        this.exportDir = exportDir;
        return this;
    }

    /**
     * Clears only the export flag; a directory set earlier is kept and used again if export is
     * turned back on.
     */
    public TxnRepoStoreBuilder disableExport() {
        logger.info("Disabling dsl export");
        this.enableExport = false;
        return this;
    }

    public TxnRepoStoreBuilder uploadDslToTransactionRepository(String repository, String service, String... tags) {
        this.workspaceForUpload = repository;
        this.serviceForUpload = service;
        this.tagsForUpload = tags;
        this.enableUpload = true;
        return this;
    }

    /**
     * Stores null tags, where the varargs overload stores whatever array it is given.
     */
    public TxnRepoStoreBuilder uploadDslToTransactionRepository(String repository, String service) {
        this.workspaceForUpload = repository;
        this.serviceForUpload = service;
        this.tagsForUpload = null;
        this.enableUpload = true;
        return this;
    }

    /**
     * Not checked; the value reaches each cloud config built from annotations during build.
     */
    public TxnRepoStoreBuilder setRepeatOnConnectionFailCount(int count) {
        this.repeatOnConnectionFail = count;
        return this;
    }
}
