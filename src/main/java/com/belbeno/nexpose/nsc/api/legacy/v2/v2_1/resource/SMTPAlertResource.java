/*
 * Holds an SMTP alert's sender, verbose flag and recipient set on top of the name and description
 * kept by the parent alert class, with the sender read and written under the JSON key sender.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.nsc.controller.dto.credentials.ServiceType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Responsible for storing the data received from the API POST/PUT calls to create/update
 * an SMTP alert
 *
 */
@ServiceType
public class SMTPAlertResource extends AlertResource
{
    public static final int DEFAULT_PORT = 25;

    private String m_fromAddress;
    
    private boolean m_verbose;
    
    private Set<String> m_recipients = new HashSet<>();
    
    public SMTPAlertResource()
    {
        super();
    }
    
    /**
     * Drains the iterator into the recipient set, so duplicates collapse and input order is lost:
     * recipients a, b, a yield two entries. The iterator is left exhausted and must not be null.
     */
    public SMTPAlertResource(String name, String description, Iterator<String> recipients,
                             String fromAddress, boolean verbose)
    {
        super(name, description);
        while(recipients.hasNext())
        {
            String recipient = recipients.next();
            m_recipients.add(recipient);
        }
        m_fromAddress = fromAddress;
        m_verbose = verbose;
    }
    
    /**
     * Reports 25 as this alert type's port through the parent's hook, and JsonIgnore keeps it out
     * of the JSON.
     */
    @Override
    @JsonIgnore
    public int getDefaultPort()
    {
        return DEFAULT_PORT;
    }
    
    @JsonProperty ("sender")
    public String getFromAddress()
    {
        return m_fromAddress;
    }

    @JsonProperty ("sender")
    public void setFromAddress(String fromAddress)
    {
        m_fromAddress = fromAddress;
    }
    
    public boolean isVerbose()
    {
        return m_verbose;
    }

    public void setVerbose(boolean verbose)
    {
        m_verbose = verbose;
    }

    public Set<String> getRecipients()
    {
        return m_recipients;
    }

    /**
     * Stores the given set itself in place of the initial HashSet, so later changes made by the
     * caller show here.
     */
    public void setRecipients(Set<String> recipients)
    {
        m_recipients = recipients;
    }
}
