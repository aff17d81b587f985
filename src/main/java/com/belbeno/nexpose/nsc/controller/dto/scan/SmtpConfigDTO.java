/*
 * Adds SMTP-specific data to an alert config: a sender address, a verbosity flag and a recipient
 * list, while name and endpoint go to the base class.
 */
package com.belbeno.nexpose.nsc.controller.dto.scan;

import com.belbeno.nexpose.nsc.controller.dto.credentials.ServiceType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@ServiceType
public class SmtpConfigDTO extends AlertConfigDTO {
    private String m_fromAddress;
    private boolean m_verbose;
    /**
     * Starts empty, so an instance from the no-argument constructor returns an empty list;
     * setRecipients replaces it with the reference it is given.
     */
    private List<String> m_recipients = new ArrayList<String>();

    public SmtpConfigDTO() {
    }

    /**
     * Drains the iterator into this object's own list, so the iterator is used up afterwards and
     * later changes to its source do not reach this DTO.
     */
    public SmtpConfigDTO(String name, String endpoint, Iterator<String> recipients, String from, boolean verbose) {
        super(name,endpoint);
        while (recipients.hasNext()) {
            String recipient = recipients.next();
            m_recipients.add(recipient);
        }
        this.m_fromAddress = from;
        setVerbose(verbose);
    }

    public String getFromAddress() {
        return m_fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.m_fromAddress = fromAddress;
    }

    public boolean isVerbose() {
        return m_verbose;
    }

    public void setVerbose(boolean verbose) {
        this.m_verbose = verbose;
    }

    public List<String> getRecipients() {
        return m_recipients;
    }

    public void setRecipients(List<String> recipients) {
        this.m_recipients = recipients;
    }

}
