/*
 * Holds the settings for a cloud transaction repository: server URI, API key and secret,
 * workspaces to read, and options to export DSL to a directory or upload it to a workspace and
 * service with tags. Instances are made only by the nested ConfigBuilder, which gathers values
 * through chained calls, defaults the retry count to 3 and hands every value to the private
 * constructor in build(). Setters can change values afterwards. The endpoint templates have no
 * leading slash and take workspace and service ids through %s placeholders, while
 * validateAndGetUri returns the URI with a trailing slash.
 */
package com.ca.codesv.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CloudRepositoryConfig implements RepositoryConfig {
    /**
     * Filled with String.format, the first %s is the workspace and the second the service id; the
     * template ends in "type=", so a type value such as CODESV_TYPE is appended after formatting.
     */
    public static final String API_ENDPOINT = "api/v1/workspaces/%s/transactions?serviceId=%s&page=0&limit=-1&type=";
    /**
     * Same as API_ENDPOINT but with one placeholder, the workspace, and no service filter.
     */
    public static final String API_ENDPOINT_NO_SERVICE = "api/v1/workspaces/%s/transactions?page=0&limit=-1&type=";
    /**
     * Takes workspace then service id and carries no type parameter, so nothing needs appending.
     */
    public static final String TRANSACTION_ENDPOINT = "api/v1/workspaces/%s/transactions?serviceId=%s&page=0&limit=-1";
    public static final String WORKSPACES_ENDPOINT = "api/v1/user";
    public static final String SERVICES_ENDPOINT = "api/v1/workspaces/%s/services?page=0&limit=-1";
    public static final String CODESV_TYPE = "CODESV_DSL";
    /**
     * Returned by both the static getTYPE and the instance getType.
     */
    private static final String TYPE = "CLOUD";
    private String uri;
    private String apiKey;
    private String secretKey;
    private List<String> workspaces;
    private boolean enableDslExportAsFile;
    private boolean enableDslUploadToTransactionRepository;
    private String dslExportDir;
    private String serviceForUpload;
    private String workspaceForUpload;
    /**
     * Set through the builder this is the caller's array itself, but setTagsForUpload stores a
     * copy.
     */
    private String[] tagsForUpload;
    /**
     * The builder starts this at 3; no range check is made here, so zero or negative values are
     * kept as given.
     */
    private int repeatOnConnectionFail;

    /**
     * Private, so instances come only from ConfigBuilder. The workspace list and tags array are
     * kept by reference, not copied.
     */
    private CloudRepositoryConfig(String uri, String apiKey, String apiSecret, List<String> workspaces, boolean enableDslExportAsFile, boolean enableDslUploadToTransactionRepository, String dslExportDir, String serviceForUpload, String workspaceForUpload, int repeatOnConnectionFail, String[] tagsForUpload) {
        this.uri = uri;
        this.apiKey = apiKey;
        this.secretKey = apiSecret;
        this.workspaces = workspaces;
        this.enableDslExportAsFile = enableDslExportAsFile;
        this.enableDslUploadToTransactionRepository = enableDslUploadToTransactionRepository;
        this.dslExportDir = dslExportDir;
        this.serviceForUpload = serviceForUpload;
        this.workspaceForUpload = workspaceForUpload;
        this.tagsForUpload = tagsForUpload;
        this.repeatOnConnectionFail = repeatOnConnectionFail;
    }

    public static String getTYPE() {
        return TYPE;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * Only null is rejected; an empty string passes and becomes "/". The stored uri is updated, so
     * later getUri calls also see the slash, e.g. "host:8080" becomes "host:8080/" and a second
     * call leaves it unchanged.
     */
    public String validateAndGetUri() {
        if (this.uri == null) {
            throw new IllegalArgumentException("Cloud repository url is empty.");
        } else if (!this.uri.endsWith("/")) {
            this.uri = this.uri + "/";
        }

        return this.uri;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getSecretKey() {
        return this.secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public List<String> getWorkspaces() {
        return this.workspaces;
    }

    public void setWorkspaces(List<String> workspaces) {
        this.workspaces = workspaces;
    }

    public boolean isEnableDslExportAsFile() {
        return this.enableDslExportAsFile;
    }

    public void setEnableDslExportAsFile(boolean enableDslExportAsFile) {
        this.enableDslExportAsFile = enableDslExportAsFile;
    }

    public boolean isEnableDslUploadToTransactionRepository() {
        return this.enableDslUploadToTransactionRepository;
    }

    public void setEnableDslUploadToTransactionRepository(boolean enableDslUploadToTransactionRepository) {
        this.enableDslUploadToTransactionRepository = enableDslUploadToTransactionRepository;
    }

    public String getDslExportDir() {
        return this.dslExportDir;
    }

    public void setDslExportDir(String dslExportDir) {
        this.dslExportDir = dslExportDir;
    }

    public String getServiceForUpload() {
        return this.serviceForUpload;
    }

    public void setServiceForUpload(String serviceForUpload) {
        this.serviceForUpload = serviceForUpload;
    }

    public String getWorkspaceForUpload() {
        return this.workspaceForUpload;
    }

    /**
     * Returns the stored array itself, so changes to its elements show up in this config.
     */
    public String[] getTagsForUpload() {
        return this.tagsForUpload;
    }

    /**
     * Clones the array so later changes to the caller's array do not reach this config; passing
     * null clears the tags.
     */
    public void setTagsForUpload(String... tagsForUpload) {
        if (tagsForUpload != null) {
            this.tagsForUpload = tagsForUpload.clone();
        } else {
            this.tagsForUpload = null;
        }

    }

    public void setWorkspaceForUpload(String workspaceForUpload) {
        this.workspaceForUpload = workspaceForUpload;
    }

    public int getRepeatOnConnectionFail() {
        return this.repeatOnConnectionFail;
    }

    public void setRepeatOnConnectionFail(int repeatOnConnectionFail) {
        this.repeatOnConnectionFail = repeatOnConnectionFail;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public static class ConfigBuilder {
        private String uri;
        private String apiKey;
        private String apiSecret;
        /**
         * Starts as an empty list, so build never passes null workspaces. build passes this same
         * list object, so withWorkspace calls made after build also add to the built config's
         * list.
         */
        private List<String> workspaces = new ArrayList<>();
        private boolean enableDslExportAsFile;
        private boolean enableDslUploadToTransactionRepository;
        private String dslExportDir;
        private String serviceForUpload;
        private String workspaceForUpload;
        private String[] tagsForUpload;
        /**
         * Used unless withRepeatOnConnectionFailed is called.
         */
        private int repeatOnConnectionFail = 3;

        public ConfigBuilder() {
        }

        public CloudRepositoryConfig build() {
            return new CloudRepositoryConfig(this.uri, this.apiKey, this.apiSecret, this.workspaces, this.enableDslExportAsFile, this.enableDslUploadToTransactionRepository, this.dslExportDir, this.serviceForUpload, this.workspaceForUpload, this.repeatOnConnectionFail, this.tagsForUpload);
        }

        public ConfigBuilder withUri(String uri) {
            this.uri = uri;
            return this;
        }

        public ConfigBuilder withApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public ConfigBuilder withApiSecret(String apiSecret) {
            this.apiSecret = apiSecret;
            return this;
        }

        /**
         * Adds to the list rather than replacing it, so repeated calls build up the list and
         * duplicates are kept; a null array is ignored.
         */
        public ConfigBuilder withWorkspace(String... workspaces) {
            if (workspaces != null) {
                this.workspaces.addAll(Arrays.asList(workspaces));
            }

            return this;
        }

        public ConfigBuilder exportDslAsFile(String dir) {
            this.dslExportDir = dir;
            this.enableDslExportAsFile = true;
            return this;
        }

        /**
         * Turns export on without touching dslExportDir, which stays null unless an earlier
         * exportDslAsFile(dir) call set it.
         */
        public ConfigBuilder exportDslAsFile() {
            this.enableDslExportAsFile = true;
            return this;
        }

        /**
         * Calling with no tags stores an empty varargs array, not null; the tags array is kept by
         * reference.
         */
        public ConfigBuilder uploadDslToTransactionRepository(String workspace, String service, String... tags) {
            this.workspaceForUpload = workspace;
            this.serviceForUpload = service;
            this.tagsForUpload = tags;
            this.enableDslUploadToTransactionRepository = true;
            return this;
        }

        /**
         * Overrides the default of 3.
         */
        public ConfigBuilder withRepeatOnConnectionFailed(int count) {
            this.repeatOnConnectionFail = count;
            return this;
        }
    }
}
