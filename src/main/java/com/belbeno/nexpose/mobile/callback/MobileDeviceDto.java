package com.belbeno.nexpose.mobile.callback;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A mobile device that an Exchange server reports for a mailbox. Jackson maps each property under
 * the capitalized name on its getter, as for {@link MobileMailboxDto}. The dates are in the text
 * form PowerShell writes them.
 */
public class MobileDeviceDto implements Serializable
{
    private String m_alias;
    private String m_email;
    private String m_deviceId;
    private String m_distinguishedName;
    private String m_deviceUserAgent;
    private String m_userDisplayName;
    private String m_deviceType;
    private String m_deviceModel;
    private String m_deviceOS;
    private String m_whenCreatedUTC;
    private String m_lastSuccessSync;
    private String m_ownerEmail;

    @JsonProperty("Alias")
    public String getAlias()
    {
        return m_alias;
    }

    public void setAlias(String alias)
    {
        m_alias = alias;
    }

    @JsonProperty("Email")
    public String getEmail()
    {
        return m_email;
    }

    public void setEmail(String email)
    {
        m_email = email;
    }

    @JsonProperty("DeviceId")
    public String getDeviceId()
    {
        return m_deviceId;
    }

    public void setDeviceId(String deviceId)
    {
        m_deviceId = deviceId;
    }

    @JsonProperty("DistinguishedName")
    public String getDistinguishedName()
    {
        return m_distinguishedName;
    }

    public void setDistinguishedName(String distinguishedName)
    {
        m_distinguishedName = distinguishedName;
    }

    @JsonProperty("DeviceUserAgent")
    public String getDeviceUserAgent()
    {
        return m_deviceUserAgent;
    }

    public void setDeviceUserAgent(String deviceUserAgent)
    {
        m_deviceUserAgent = deviceUserAgent;
    }

    @JsonProperty("UserDisplayName")
    public String getUserDisplayName()
    {
        return m_userDisplayName;
    }

    public void setUserDisplayName(String userDisplayName)
    {
        m_userDisplayName = userDisplayName;
    }

    @JsonProperty("DeviceType")
    public String getDeviceType()
    {
        return m_deviceType;
    }

    public void setDeviceType(String deviceType)
    {
        m_deviceType = deviceType;
    }

    @JsonProperty("DeviceModel")
    public String getDeviceModel()
    {
        return m_deviceModel;
    }

    public void setDeviceModel(String deviceModel)
    {
        m_deviceModel = deviceModel;
    }

    @JsonProperty("DeviceOS")
    public String getDeviceOS()
    {
        return m_deviceOS;
    }

    public void setDeviceOS(String deviceOS)
    {
        m_deviceOS = deviceOS;
    }

    @JsonProperty("WhenCreatedUTC")
    public String getWhenCreatedUTC()
    {
        return m_whenCreatedUTC;
    }

    public void setWhenCreatedUTC(String whenCreatedUTC)
    {
        m_whenCreatedUTC = whenCreatedUTC;
    }

    @JsonProperty("LastSuccessSync")
    public String getLastSuccessSync()
    {
        return m_lastSuccessSync;
    }

    public void setLastSuccessSync(String lastSuccessSync)
    {
        m_lastSuccessSync = lastSuccessSync;
    }

    @JsonProperty("OwnerEmail")
    public String getOwnerEmail()
    {
        return m_ownerEmail;
    }

    public void setOwnerEmail(String ownerEmail)
    {
        m_ownerEmail = ownerEmail;
    }
}
