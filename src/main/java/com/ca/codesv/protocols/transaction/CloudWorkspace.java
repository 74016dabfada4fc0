/*
 * Bean for a cloud workspace's id, name and services. Jackson fills the id and name from the
 * workspace list, and the service list is set afterwards by a separate REST call per workspace.
 */
package com.ca.codesv.protocols.transaction;

import java.util.List;

/**
 * A workspace of the cloud repository and its virtual services.
 */
public class CloudWorkspace {
    private String id;
    private String name;
    private List<CloudService> cloudServices;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CloudService> getCloudServices() {
        return cloudServices;
    }

    public void setCloudServices(List<CloudService> cloudServices) {
        this.cloudServices = cloudServices;
    }
}
