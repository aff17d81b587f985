/*
 * Holds one vulnerability finding recorded for a node and service: its identifiers, severity,
 * exception state, port and protocol, proof element and reviewer. Every field is final and set
 * once by the constructor. The getters return the stored values, except that the protocol is
 * turned into a name on each call and a null exception reason is stored as an empty string.
 */
package com.belbeno.nexpose.report;

import com.belbeno.doc.IDocElement;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.net.IPPacket;

/**
 * This class is used to hold information attached to a node that is
 * vulnerable for the specific service.
 *
 * @exclude
 */
public class VulnNotedObject {

    private final IDocElement m_proof;
    private final String m_vkey;
    private final String m_cveIdent;
    private final VulnerabilityNaturalID m_nxpVulnID;
    private final String m_exceptionReason;
    private final int m_severity;
    private final byte m_exception;
    private final byte m_protocol;
    private final int m_port;
    private final String m_reviewer;

    public VulnNotedObject(VulnerabilityNaturalID nxpVulnID, String cveIdent,
            int severity, byte exception, String exceptionReason, int port, byte protocol,
            String vkey, IDocElement proof, String reviewer) {

        m_nxpVulnID = nxpVulnID;
        m_cveIdent = cveIdent;
        m_severity = severity;
        m_exception = exception;
        m_port = port;
        m_protocol = protocol;
        m_vkey = vkey;
        m_reviewer = reviewer;

        // A null reason becomes an empty string, so getExceptionReason never returns null.
        if (exceptionReason != null)
            m_exceptionReason = exceptionReason;

        else
            m_exceptionReason = "";

        m_proof = proof;
    }

    public String getCVEIdent() {
        return m_cveIdent;
    }

    public int getSeverity() {
        return m_severity;
    }

    public byte getException() {
        return m_exception;
    }

    public String getReviewer() {
        return m_reviewer;
    }

    public int getPort() {
        return m_port;
    }

    /**
     * The protocol is kept as a raw byte and converted to its name by IPPacket on every call.
     */
    public String getProtocol() {
        return IPPacket.toProtocolName(m_protocol);
    }

    public String getVulnKey() {
        return m_vkey;
    }

    public VulnerabilityNaturalID getVulnID() {
        return m_nxpVulnID;
    }

    public String getExceptionReason() {
        return m_exceptionReason;
    }

    public IDocElement getProof() {
        return m_proof;
    }
}
