/*
 * Holds a service profile's identity: a required ID and service ID, an optional name, and two
 * vendor-side identifiers. All values are set once through private setters from the constructor; a
 * null or empty ID throws IllegalArgumentException, while a null name becomes an empty string.
 */
package com.belbeno.nexpose.vmware.nsx;

import javax.annotation.concurrent.Immutable;
import javax.validation.constraints.NotNull;

@Immutable
public class NexposeServiceProfile {

    private String m_id;
    private String m_svcID;
    private String m_svcName;
    private String m_vendorTemplateId;
    private String m_idFromVendor;

    
    /**
     * vendorTemplateId and idFromVendor are stored without any check, so they may be null or
     * empty.
     */
    public NexposeServiceProfile(@NotNull String id, @NotNull String svcId, String svcName, String vendorTemplateId,  String idFromVendor) {
        this.setID(id);
        this.setServiceID(svcId);
        this.setServiceName(svcName);
        this.setVendorTemplateId(vendorTemplateId);
        this.setIdFromVendor(idFromVendor);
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
    
    /**
     * Can return null, unlike the getters marked NotNull.
     */
    public String getVendorTemplateId(){
        return this.m_vendorTemplateId;
    }
    
    public String getIdFromVendor(){
        return this.m_idFromVendor;
    }
    
    private void setVendorTemplateId(String vendorTemplateId){
        this.m_vendorTemplateId = vendorTemplateId;
    }
    
    private void setIdFromVendor(String idFromVendor){
        this.m_idFromVendor = idFromVendor;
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
     * Same null-to-empty rule as in NexposeServiceInstance, so both types expose a non-null name.
     */
    private void setServiceName(String serviceName) {
        if (serviceName == null) {
            serviceName = "";
        }
        m_svcName = serviceName;
    }
}
