/*
 * Turns a JSON DSL string into a cloud transaction and sends it to a named service in a named
 * workspace of a cloud repository. The workspace, service and tags all come from the shared
 * TxnRepoStore singleton. sendDsl reads these settings, finds the matching CloudTxnRepository
 * through findRepository and picks the service by exact name. It then parses the DSL with Jackson
 * and hands the result to CloudHttpUtils.sendTransaction.
 */
package com.ca.codesv.protocols.transaction.bundler;

import com.ca.codesv.protocols.transaction.CloudService;
import com.ca.codesv.protocols.transaction.CloudTransaction;
import com.ca.codesv.protocols.transaction.CloudTxnRepository;
import com.ca.codesv.protocols.transaction.TransactionException;
import com.ca.codesv.protocols.transaction.TxnRepoStore;
import com.ca.codesv.protocols.util.CloudHttpUtils;
import com.ca.codesv.sdk.transaction.Repository;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads DSL transactions to a cloud repository workspace.
 */
public class BlazeSvBundler {

    private static Logger logger = LoggerFactory.getLogger(BlazeSvBundler.class);
    /**
     * Read once when the instance is created; Boolean.parseBoolean gives true only for "true"
     * (ignoring case), so an absent or other value leaves this switch off.
     */
    private Boolean active = Boolean.parseBoolean(System.getProperty("blazesv.upload", "false"));
    private ObjectMapper om = new ObjectMapper();

    /**
     * Uploads the dsl to the project as cloud transaction
     *
     * @param dsl  json DSL
     * @param txName transaction name
     */
    public void sendDsl(String dsl, String txName) {
        // Either switch is enough to upload; when both the store flag and the blazesv.upload
        // property are off, the method returns silently and sends nothing.
        if (!(TxnRepoStore.getInstance().isEnableUploadToBlazeSv() || active)) {
            return;
        }
        String serviceForUpload = TxnRepoStore.getInstance().getServiceForUpload();

        String workspaceForUpload = TxnRepoStore.getInstance().getWorkspaceForUpload();

        String[] tagsForUpload = TxnRepoStore.getInstance().getTagsForUpload();
        CloudTxnRepository repository = findRepository(TxnRepoStore.getInstance().getWorkspaceForUpload());
        // A null workspace name, or no cloud repository whose workspace has that name, both end
        // here and abort with TransactionException.
        if (repository == null) {
            logger.warn(String.format("Unable to find specified workspace %s in cloud repository", workspaceForUpload));
            throw new TransactionException(String.format("Unable to find specified workspace %s in cloud repository", workspaceForUpload));
        }
        // The name match is exact and case-sensitive; if several services share the name, the
        // first in the workspace list is used.
        Optional<CloudService> service = repository.getWorkspace().getCloudServices().stream()
                .filter(s -> s.getName().equals(serviceForUpload))
                .findFirst();
        if (!service.isPresent()) {
            logger.warn(String.format("Unable to find specified service %s in workspace %s", serviceForUpload, workspaceForUpload));
            throw new TransactionException(String.format("Unable to find specified service %s in workspace %s", serviceForUpload, workspaceForUpload));        }


        CloudTransaction cloudTransaction = new CloudTransaction();
        cloudTransaction.setName(txName);
        cloudTransaction.setDescription("");
        try {
            // Malformed JSON is only logged, and the method returns without uploading or throwing,
            // unlike the lookup failures above.
            cloudTransaction.setDsl(om.readTree(dsl));
        } catch (IOException ex) {
            logger.warn("Failed to read provided dsl json.");
            return;
        }
        CloudHttpUtils.sendTransaction(repository.getConfig(),
                repository.getWorkspace(),
                service.get(),
                cloudTransaction,
                tagsForUpload);
    }

    /**
     * Scans the store's repositories, skipping any that is not a CloudTxnRepository, and returns
     * the first whose workspace name equals the given one, or null when none matches.
     */
    private CloudTxnRepository findRepository(String workspaceName) {
        if (workspaceName == null) {
            return null;
        }
        TxnRepoStore store = TxnRepoStore.getInstance();
        for (Repository repository : store.getWorkspaces()) {
            if (repository instanceof CloudTxnRepository &&
                    workspaceName.equals(((CloudTxnRepository) repository).getWorkspace().getName())) {
                return (CloudTxnRepository) repository;
            }
        }
        return null;
    }


    private String buildCloudRepoUri(CloudTxnRepository repository, String vsId) {
        StringBuffer buffer = new StringBuffer();
        if (repository.getConfig().getUri().endsWith("/")) {
            buffer.append(repository.getConfig().getUri());
        } else {
            buffer.append(repository.getConfig().getUri()).append("/");
        }
        buffer.append("api/v1/workspaces/");
        try {
            buffer.append(URLEncoder.encode(repository.getWorkspace().getName(), "UTF-8"));
            buffer.append("/virtualservices/");
            buffer.append(URLEncoder.encode(vsId, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        buffer.append("/transactions");
        return buffer.toString();
    }


}
