/*
 * Holds the shared set of transaction repositories and the export and upload settings for the
 * current test, and sends use-transaction rules to those repositories. Either the cloud-config
 * constructor or TxnRepoStoreBuilder fills the shared instance: each clears earlier state, copies
 * the settings, then adds a repository for each configured workspace name found among the fetched
 * workspaces. The useTransaction overloads build a UseTransactionRule and pass it through
 * useTransactionWithRule to applyUseTransactionRule. exportDsl writes DSL text to a file while
 * export is on. The flag getters switch themselves off once the call stack no longer passes
 * through the recorded test class.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.transaction.export.ExportUtils;
import com.ca.codesv.protocols.util.CloudHttpUtils;
import com.ca.codesv.sdk.ClassRepositoryConfig;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.RepositoryConfig;
import com.ca.codesv.sdk.transaction.Repository;
import com.ca.codesv.sdk.transaction.RepositoryStore;
import com.ca.codesv.sdk.transaction.Transaction;
import com.ca.codesv.sdk.transaction.TransactionRule;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TxnRepoStore implements RepositoryStore {
    private static Logger logger = LoggerFactory.getLogger(TxnRepoStore.class);

    /**
     * Shared store returned by getInstance; the cloud constructor replaces it when its config type
     * is CLOUD, so later getInstance calls return that store.
     */
    private static TxnRepoStore instance;
    /**
     * Repositories in insertion order; the builder adds to this list directly through
     * getWorkspaces, and clear empties it.
     */
    private List<Repository> workspaces = new ArrayList<>();

    private boolean enableExportToFile = false, enableUploadToBlazeSv = false;
    private String exportDir;
    private String workspaceForUpload, testClassName, serviceForUpload;
    private String[] tagsForUpload;
    /**
     * Starts at 0 in this class and is not reset by clear; the builder overwrites it with its own
     * value, which defaults to 3.
     */
    private int repeatOnConnectionFail;

    /**
     * Used only by getInstance, which creates an empty store for the builder to configure.
     */
    private TxnRepoStore() {
    }

    /**
     * Only a config of type CLOUD changes anything; any other non-null type leaves an empty store
     * that does not become the shared instance. Workspace names are matched against the fetched
     * list without regard to case, and the first match wins. Names with no match are skipped
     * without error, so configuring "Demo" and "Missing" when only "demo" exists gives one
     * repository.
     */
    public TxnRepoStore(CloudRepositoryConfig config, Object testInstance) {
        if (config.getType() == null) {
            throw new IllegalArgumentException("RepositoryConfig of unknown type provider.");
        }
        if (config.getType().equals("CLOUD")) {
            clear();
            if (testInstance != null) {
                // Only the simple name is kept, and checkClassNotChanged matches it as a substring
                // of stack-frame class names.
                this.setTestClassName(testInstance.getClass().getSimpleName());
            }
            this.setEnableExportToFile(config.isEnableDslExportAsFile());
            this.setExportDir(config.getDslExportDir());
            this.setEnableUploadToTransactionRepository(config.isEnableDslUploadToTransactionRepository());
            this.setServiceForUpload(config.getServiceForUpload());
            this.setWorkspaceForUpload(config.getWorkspaceForUpload());
            this.setTagsForUpload(config.getTagsForUpload());

            // Fetched once, then searched once for each configured name below.
            List<CloudWorkspace> workspaceInformation = CloudHttpUtils.getCloudWorkspacesInformation(config);
            for (String workspaceName : config.getWorkspaces()) {
                Optional<CloudWorkspace> workspaceToUse = workspaceInformation.stream()
                        .filter(w -> w != null && w.getName().equalsIgnoreCase(workspaceName)).findFirst();
                if (workspaceToUse.isPresent()) {
                    this.workspaces.add(new CloudTxnRepository(workspaceToUse.get(), config));
                }
            }
            instance = this;
        }
    }

    /**
     * Creates an empty store on the first call; the builder then clears and configures it.
     */
    public static TxnRepoStore getInstance() {
        if (instance == null) {
            instance = new TxnRepoStore();
        }
        return instance;
    }

    /**
     * A null list is ignored; otherwise each transaction is virtualized in list order.
     */
    public static void useTransactions(List<Transaction> transactions) {
        if (transactions != null) {
            transactions.forEach(t -> TxnRepoStore.useTransaction(t));
        }
    }

    public static void useTransaction(Transaction transaction) {
        transaction.virtualize();
    }

    /**
     * Built with the cross-service form of the rule builder instead of one named service.
     */
    public void useTransaction(String transactionName) {
        UseTransactionRule rule = UseTransactionRule.RuleBuilder.crossServiceBuilder()
                .forTransaction(transactionName).build();
        useTransactionWithRule(rule);
    }

    public void useTransaction(String transactionName, String serviceName) {
        UseTransactionRule rule = new UseTransactionRule.RuleBuilder(serviceName)
                .forTransaction(transactionName).build();
        useTransactionWithRule(rule);
    }

    /**
     * Same as the one-argument form, with the HTTPS settings also carried on the rule.
     */
    public void useTransaction(String transactionName, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
        UseTransactionRule rule = UseTransactionRule
                .RuleBuilder.crossServiceBuilder().forTransaction(transactionName)
                .withHttps(httpsConfig).build();
        useTransactionWithRule(rule);
    }

    public void useTransaction(String transactionName, String serviceName, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
        UseTransactionRule rule = new UseTransactionRule.RuleBuilder(serviceName).forTransaction(transactionName)
                .withHttps(httpsConfig).build();
        useTransactionWithRule(rule);
    }

    /**
     * Works without the shared instance: the config's type string picks the repository class, and
     * the config is cast to the matching subtype. Any other type throws IllegalArgumentException.
     */
    public static List<Transaction> getTransactions(RepositoryConfig config, TransactionRule rule) {
        if (config.getType() == null) {
            throw new IllegalArgumentException("RepositoryConfig of unknown type provider.");
        }
        if (config.getType().equals("CLOUD")) {
            return CloudTxnRepository.getRepositoryTransactions((CloudRepositoryConfig) config, rule);
        } else if (config.getType().equals("CLASS")) {
            return ClassTxnRepository.getRepositoryTransactions((ClassRepositoryConfig) config, rule);
        } else {
            throw new IllegalArgumentException("Provided configuration not supported.");
        }
    }

    /**
     * Returns the live list, not a copy; the builder depends on this to add repositories.
     */
    public List<Repository> getWorkspaces() {
        return workspaces;
    }

    /**
     * A repository is invoked once for each rule service name it accepts, so a rule naming two
     * services that one repository accepts invokes that repository twice. Repositories that accept
     * none of the names are skipped.
     */
    @Override
    public void applyUseTransactionRule(TransactionRule rule) {
        for (Repository workspace : this.workspaces) {
            for (String vsName : rule.getServiceNames()) {
                if (workspace.checkVirtualServiceName(vsName)) {
                    workspace.invokeTransactions(rule);
                }
            }
        }
    }

    /**
     * Resets the repositories and most settings; the tags and the retry count stay as they were,
     * and the builder sets both right after calling this.
     */
    public void clear() {
        this.workspaces.clear();
        this.exportDir = null;
        this.enableExportToFile = false;
        this.enableUploadToBlazeSv = false;
        this.workspaceForUpload = null;
        this.serviceForUpload = null;
        this.testClassName = null;
    }

    public void useTransactionWithRule(UseTransactionRule rule) {
        logger.info("Invoking transactions from workspaces");
        this.applyUseTransactionRule(rule);
    }

    /**
     * Reads the export field directly, not through isEnableExportToFile, so no stack check happens
     * here. The target directory is the file.dsl.export system property if set, otherwise
     * exportDir, otherwise an out folder under user.dir. The write runs on the calling thread, so
     * a failure comes back to the caller as a RuntimeException.
     */
    public void exportDsl(String filename, String dsl) {
        if (!enableExportToFile) {
            return;
        }
        String exportPath = System.getProperty("file.dsl.export");
        if (exportPath == null) {
            if (exportDir != null) {
                exportPath = exportDir;
            } else {
                exportPath = ExportUtils.combinePaths(System.getProperty("user.dir"), File.separator, "out");
            }
        }
        logger.info("Exporting dsl with name {} to {}", filename, exportPath);
        String stubRootPath = ExportUtils.createStubDirectory(exportPath, false);
        ExportUtils.deleteDuplicateStubs(stubRootPath, dsl);
        Runnable task = new ExportRunnable(ExportUtils.combinePaths(stubRootPath, File.separator, filename), dsl);
        task.run();
    }

    public String getServiceForUpload() {
        return serviceForUpload;
    }

    public void setServiceForUpload(String serviceForUpload) {
        this.serviceForUpload = serviceForUpload;
    }

    public String[] getTagsForUpload() {
        return tagsForUpload;
    }

    public void setTagsForUpload(String... tagsForUpload) {
        this.tagsForUpload = tagsForUpload;
    }

    public String getWorkspaceForUpload() {
        return workspaceForUpload;
    }

    public void setWorkspaceForUpload(String workspaceForUpload) {
        this.workspaceForUpload = workspaceForUpload;
    }

    public String getTestClassName() {
        return testClassName;
    }

    public void setTestClassName(String testClassName) {
        this.testClassName = testClassName;
    }

    /**
     * Has a side effect: once the stack no longer passes through the test class, the field is
     * cleared, so later calls return false even from inside the test class again.
     */
    public boolean isEnableExportToFile() {
        if (!checkClassNotChanged()) {
            this.enableExportToFile = false;
        }
        return enableExportToFile;
    }

    public void setEnableExportToFile(boolean enableExportToFile) {
        this.enableExportToFile = enableExportToFile;
    }

    /**
     * Same one-way switch-off as isEnableExportToFile, applied to the upload flag.
     */
    public boolean isEnableUploadToBlazeSv() {
        if (!checkClassNotChanged()) {
            this.enableUploadToBlazeSv = false;
        }
        return enableUploadToBlazeSv;
    }

    public void setEnableUploadToTransactionRepository(boolean enableUploadToBlazeSv) {
        this.enableUploadToBlazeSv = enableUploadToBlazeSv;
    }

    public void setExportDir(String exportDir) {
        this.exportDir = exportDir;
    }

    public int getRepeatOnConnectionFailCount() {
        return repeatOnConnectionFail;
    }

    public void setRepeatOnConnectionFailCount(int count) {
        this.repeatOnConnectionFail = count;
    }

    // True while the current call stack still runs inside the configured test class (or the cloud bundler).
    private boolean checkClassNotChanged() {
        // A new Throwable captures the current call stack, which holds the getter that called this
        // method and that getter's callers.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        // With no test class recorded, this step clears only the export flag and the method
        // returns false; the calling getter clears its own flag.
        if (testClassName == null) {
            this.enableExportToFile = false;
        } else {
            for (StackTraceElement stackTraceElement : stackTrace) {
                if (stackTraceElement != null && stackTraceElement.getClassName().contains(testClassName)
                        || stackTraceElement.getClassName().equals("com.ca.codesv.protocols.transaction.bundler.CloudBundler")) {
                    return true;
                }
            }
        }
        // Logs only while the export field is still set; isEnableExportToFile clears the field
        // after this returns.
        if (enableExportToFile) {
            logger.info("Disabling dsl export, export for test class complete.");
        }
        return false;
    }

    /**
     * Writes the whole dsl string to one file as UTF-8 through Guava, replacing any content
     * already there. Any exception becomes a RuntimeException that names the file.
     */
    static class ExportRunnable implements Runnable {

        private String filename;
        private String dsl;

        public ExportRunnable(String filename, String dsl) {
            this.filename = filename;
            this.dsl = dsl;
        }

        @Override
        public void run() {
            try {
                logger.debug("Exporting stub into {}", filename);
                File file = new File(filename);
                Files.write(dsl, file, Charset.forName("UTF-8"));
            } catch (Exception e) {
                throw new RuntimeException("Failed to write stub " + filename);
            }
        }
    }

}
