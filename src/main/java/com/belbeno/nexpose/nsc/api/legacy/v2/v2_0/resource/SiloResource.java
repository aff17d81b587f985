/*
 * Holds one silo's settings for JSON output: identifying strings, asset and user limits, a
 * database server id, and three nested info resources. The four string fields start as empty
 * strings and the three nested resources start as new instances. Their setters ignore null, so
 * those getters never return null. The int limits default to zero, and the database server id
 * starts as null.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

public class SiloResource extends Resource {
    private String m_siloName = "";
    private String m_siloDescription = "";
    private String m_siloID = "";
    private String m_siloProfileID = "";
    
    private int m_maxAssets;
    private int m_maxHostedAssets;
    private int m_maxUsers;
    private String m_dbServerId;
    
    private TenantInfoResource m_tenantInfo = new TenantInfoResource();
    private MerchantInfoResource m_merchantInfo = new MerchantInfoResource();
    private QSAInfoResource m_qsaInfo = new QSAInfoResource();

    @JsonProperty("id")
    public String getID() {
    	return m_siloID;
    }
    
    public void setID(String siloID) {
        // A null argument leaves the current value in place rather than clearing it; the same
        // guard appears on the other string setters and on the nested-object setters.
        if (siloID != null) {
        	m_siloID = siloID;
        }        
    }
    
    @JsonProperty("name")
    public String getName() {
        return m_siloName;
    }

    public void setName(String siloName) {
        if (siloName != null) {
        	m_siloName = siloName;
        }
    }
    
    @JsonProperty("description")
    public String getDescription() {
        return m_siloDescription;
    }

    public void setDescription(String siloDescription) {
        if (siloDescription != null) {
        	m_siloDescription = siloDescription;
        }
    }
    
    /**
     * Jackson writes keys exactly as annotated, so this one stays camelCase while the limit keys
     * below use snake_case.
     */
    @JsonProperty("siloProfileId")
    public String getProfileID() {
        return m_siloProfileID;
    }
    
    public void setProfileID(String siloProfileID) {
        if (siloProfileID != null) {
        	m_siloProfileID = siloProfileID;
        }
    }
    
    @JsonProperty("max_assets")
    public int getMaxAssets(){
        return m_maxAssets;
    }
    
    public void setMaxAssets(int maxAssets){
        m_maxAssets = maxAssets;
    }
    
    @JsonProperty("max_users")
    public int getMaxUsers(){
        return m_maxUsers;
    }
    
    public void setMaxUsers(int maxUsers){
        m_maxUsers = maxUsers;
    }
    
    @JsonProperty("max_hosted_assets")
    public int getMaxHostedAssets(){
        return m_maxHostedAssets;
    }

    /**
     * Unlike the string setters above, this one has no null guard, so passing null clears the id.
     */
    public void setDbServerId(String id) {
    	m_dbServerId = id;
    }
    
    @JsonProperty("dbServerId")
    public String getDBServerId() {
    	return m_dbServerId;
    }
    
    public void setMaxHostedAssets(int maxHostedAssets){
        m_maxHostedAssets = maxHostedAssets;
    }

    /**
     * With no JsonProperty annotation, Jackson names this property after the getter, as
     * tenantInfo; qsaInfo and merchantInfo are named the same way.
     */
    public TenantInfoResource getTenantInfo() {
        return m_tenantInfo;
    }

    public void setTenantInfo(TenantInfoResource tenantInfo) {
        if (tenantInfo != null) {
        	m_tenantInfo = tenantInfo;
        }
    }
    
    public QSAInfoResource getQsaInfo() {
        return m_qsaInfo;
    }

    public void setQsaInfo(QSAInfoResource qsaInfo) {
        if (qsaInfo != null) {
        	m_qsaInfo = qsaInfo;
        }
    }
    
    public MerchantInfoResource getMerchantInfo() {
        return m_merchantInfo;
    }

    public void setMerchantInfo(MerchantInfoResource merchantInfo) {
        if (merchantInfo != null) {
        	m_merchantInfo = merchantInfo;
        }
    }    
    
}
