package com.belbeno.nexpose.nsc.controller.dto.credentials;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The scan credentials of a site as the site configuration page shows and edits them. Jackson
 * reads the "serviceType" property to pick the subclass of the credential's service.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "serviceType")
@JsonSubTypes({
    @JsonSubTypes.Type(value = AS400DTO.class),
    @JsonSubTypes.Type(value = CifsDTO.class),
    @JsonSubTypes.Type(value = CifsHashDTO.class),
    @JsonSubTypes.Type(value = CVSDTO.class),
    @JsonSubTypes.Type(value = DB2DTO.class),
    @JsonSubTypes.Type(value = DomainAuthenticationDTO.class),
    @JsonSubTypes.Type(value = FTPDTO.class),
    @JsonSubTypes.Type(value = LotusNotesDTO.class),
    @JsonSubTypes.Type(value = MSSqlDTO.class),
    @JsonSubTypes.Type(value = MySqlDTO.class),
    @JsonSubTypes.Type(value = OracleDTO.class),
    @JsonSubTypes.Type(value = POPDTO.class),
    @JsonSubTypes.Type(value = PostgresSqlDTO.class),
    @JsonSubTypes.Type(value = RemoteExecutionDTO.class),
    @JsonSubTypes.Type(value = SNMPDTO.class),
    @JsonSubTypes.Type(value = SNMPv3DTO.class),
    @JsonSubTypes.Type(value = SSHDTO.class),
    @JsonSubTypes.Type(value = SSHPublicKeyDTO.class),
    @JsonSubTypes.Type(value = SybaseSqlDTO.class),
    @JsonSubTypes.Type(value = TelnetDTO.class)
})
public abstract class TargetCredentialsDTO {
    protected int m_credentialID;
    protected String m_name;
    protected String m_password;
    protected String m_description;
    protected boolean m_enabled;
    protected String m_scope;
    protected String m_hostRestriction;
    protected Integer m_portRestriction;

    public int getCredentialID() {
        return m_credentialID;
    }

    public void setCredentialID(int credentialID) {
        m_credentialID = credentialID;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getPassword() {
        return m_password;
    }

    public void setPassword(String password) {
        m_password = password;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    public String getScope() {
        return m_scope;
    }

    public void setScope(String scope) {
        m_scope = scope;
    }

    public String getHostRestriction() {
        return m_hostRestriction;
    }

    public void setHostRestriction(String hostRestriction) {
        m_hostRestriction = hostRestriction;
    }

    public Integer getPortRestriction() {
        return m_portRestriction;
    }

    public void setPortRestriction(Integer portRestriction) {
        m_portRestriction = portRestriction;
    }
}
