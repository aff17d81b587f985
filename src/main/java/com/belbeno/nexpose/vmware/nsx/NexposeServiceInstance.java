/*
 * Holds the identity of a service instance: a required ID and service ID plus an optional service
 * name. Fields are set only through private setters called from the constructor, so a built object
 * never changes, and a null or empty ID fails construction with IllegalArgumentException.
 */
package com.belbeno.nexpose.vmware.nsx;

import javax.annotation.concurrent.Immutable;
import javax.validation.constraints.NotNull;

@Immutable
public class NexposeServiceInstance {

    private String m_id;
    private String m_svcID;
    private String m_svcName;

    public NexposeServiceInstance(@NotNull String id, @NotNull String svcId, String svcName) {
        this.setID(id);
        this.setServiceID(svcId);
        this.setServiceName(svcName);
    }

    @NotNull
    public String getID() {
        return m_id;
    }

    @NotNull
    public String getServiceID() {
        return m_svcID;
    }

    @NotNull
    public String getServiceName() {
        return m_svcName;
    }

    private void setID(@NotNull String id) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Invalid service instance ID: " + id);
        }
        m_id = id;
    }

    private void setServiceID(@NotNull String serviceId) {
        if (serviceId == null || serviceId.isEmpty()) {
            throw new IllegalArgumentException("Invalid service ID: " + serviceId);
        }
        m_svcID = serviceId;
    }

    /**
     * A null name is stored as an empty string, so getServiceName never returns null.
     */
    private void setServiceName(String serviceName) {
        if (serviceName == null) {
            serviceName = "";
        }
        m_svcName = serviceName;
    }
}
