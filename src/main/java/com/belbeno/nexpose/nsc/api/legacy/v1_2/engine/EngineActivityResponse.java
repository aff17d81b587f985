package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.scan.ScanSummary;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "EngineActivityResponse")
public class EngineActivityResponse extends Response {
    /** 
     * A default constructor is necessary for serialization. Throw an exception 
     * if it is ever used to avoid undefined state. 
     */
    EngineActivityResponse() {
        // The super call must come before the throw, so construction through this path always
        // fails.
        super(null);
        throw new RuntimeException("The default constructor may not be invoked.");
    }

    /**
     * Constructor for EngineActivityResponse
     * 
     * @param syncID The synchronized identifier for the request resulting in this 
     *               response.
     * @param scanSummaries The summaries of the scans from the engine on the 
     *                      Nexpose server.
     */
    public EngineActivityResponse(String syncID, List<ScanSummary> scanSummaries) {
        super(syncID);
        // The setter rejects null, so a response always carries a list, even when that list is
        // empty.
        setScanSummaries(scanSummaries);
    }
    
    /**
     * The getter carries the XML mapping; each summary is written as a ScanSummary element.
     */
    public List<ScanSummary> m_scanSummaries;

    /**
     * @return the scanSummaries
     */
    @XmlElement(name = "ScanSummary")
    public List<ScanSummary> getScanSummaries() {
        return m_scanSummaries;
    }
    
    /**
     * @param m_scanSummaries the scanSummaries to set
     */
    public void setScanSummaries(List<ScanSummary> m_scanSummaries) {
        // Callers pass an empty list when there are no scans. The list is stored as given, not
        // copied.
        if (m_scanSummaries == null) {
            throw new IllegalArgumentException("Scan summaries cannot be null.");
        }
        this.m_scanSummaries = m_scanSummaries;
    }
}
