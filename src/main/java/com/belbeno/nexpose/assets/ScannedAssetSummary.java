/*
 * Holds a summary of one scanned asset, built in one of two ways. The first constructor takes
 * database row values, where ScannedAssetSummaryRowMapper passes node_id as the id and "database"
 * as the id type. The second takes an AssetIngestedSummary and a scan ID while the asset is still
 * being scanned. Getters tagged with CSVColumnMapping give the ordered export columns. getIpString
 * is published to JSON as "ipAddress", and getDurationHMS is left out of JSON. One-letter status
 * codes become readable text in getScanStatusTranslation. getNodeID gives a number only when the
 * id type marks the id as a database node id.
 */
package com.belbeno.nexpose.assets;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.csv.CSVColumnMapping;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.scan.ingestor.normalizer.AssetIngestedSummary;
import com.belbeno.util.TimeUtils;

import java.util.concurrent.TimeUnit;

/**
 * JSON representation of a scanned asset, summary version
 */
public class ScannedAssetSummary {

    private final String m_id;
    private final String m_idType;
    private final String m_assetID;
    private final String m_ipString;
    private final IPAddress m_ipAddress;
    private final String m_hostname;
    private final String m_os;
    private final int m_vulnCount;
    private final long m_duration;
    private final String m_scanStatus;
    private final long m_scanID;
    private final Boolean m_isMobile;
    private final String m_scanEngineName;

    /**
     * Constructor.
     */
    public ScannedAssetSummary(
            String id,
            String idType,
            String assetID,
            String ipString,
            String hostname,
            String os,
            int vulnCount,
            long duration,
            String scanStatus,
            long scanID,
            Boolean isMobile,
            String scanEngineName) {
        m_id = id;
        m_idType = idType;
        m_assetID = assetID;
        // Parsing happens only when the string is non-null, so a missing IP leaves both the parsed
        // and raw forms null.
        m_ipAddress = ipString == null ? null : new IPAddress(ipString);
        m_ipString = ipString;
        m_hostname = hostname;
        m_os = os;
        m_vulnCount = vulnCount;
        m_duration = duration;
        m_scanStatus = scanStatus;
        m_scanID = scanID;
        m_isMobile = isMobile;
        m_scanEngineName = scanEngineName;
    }

    /**
     * Constructor for AssetIngestedSummary
     * @param assetSummary
     * @param scanID
     */
    public ScannedAssetSummary(AssetIngestedSummary assetSummary, long scanID){
        m_scanID = scanID;
        // A null ID leaves both id and id type null, so getNodeID returns null for ingested assets
        // without an ID.
        if(assetSummary.getID() != null) {
            m_id = assetSummary.getID().getAddress();
            m_idType = assetSummary.getID().getType().toString();
        }else{
            m_id = null;
            m_idType = null;
        }
        // The ingested summary carries no asset ID, so this stays null.
        m_assetID = null;
        m_ipAddress = assetSummary.getIPAddress();
        m_ipString = assetSummary.getIPAddress() == null ? null : assetSummary.getIPAddress().toString();
        m_hostname = assetSummary.getHostName() == null ? null : assetSummary.getHostName().getName().toString();
        m_os = assetSummary.getOperatingSystem() == null ? null : assetSummary.getOperatingSystem().getDescription();
        m_vulnCount = assetSummary.getVulnerabilityCount();
        // Elapsed time is fixed when the object is built, not when it is read. For example, a
        // start time 5,000 ms in the past gives 5000. A start time of zero or less gives 0.
        m_duration = assetSummary.getScanStartTime() > 0 ? System.currentTimeMillis() - assetSummary.getScanStartTime() : 0;
        // An asset whose scan has started gets "N", shown as "In progress". An unstarted asset
        // gets "Pending", and its zero duration makes getDurationHMS also report "Pending".
        m_scanStatus = assetSummary.getScanStartTime() > 0 ? "N" : "Pending";
        m_isMobile = null;
        m_scanEngineName = null;
    }

    public IPAddress getIpAddress() {
        return m_ipAddress;
    }

    @CSVColumnMapping(name="hostName",order=2)
    public String getHostName() {
        return m_hostname;
    }

    @CSVColumnMapping(name="operatingSystem",order=3)
    public String getOperatingSystem() {
        return m_os;
    }

    @CSVColumnMapping(name="vulnerabilityCount",order=4)
    public int getVulnerabilityCount() {
        return m_vulnCount;
    }

    public long getDuration() {
        return m_duration;
    }

    @CSVColumnMapping(name="ipAddress",order=1)
    @JsonProperty(value="ipAddress")
    public String getIpString(){ return m_ipString; }

    @CSVColumnMapping(name="duration", order = 5)
    @JsonIgnore
    public String getDurationHMS(){
        // A zero duration is not formatted as a time. "Pending" status shows as "Pending", and any
        // other status shows "Unavailable". A nonzero value is truncated to whole seconds first,
        // so 90,900 ms gives 90 seconds.
        if(m_duration==0){
            if(this.getScanStatus().equals("Pending"))
                return "Pending";
            return "Unavailable";
        }
        return TimeUtils.hms(TimeUnit.MILLISECONDS.toSeconds(m_duration));
    }

    public String getScanStatus(){
        return m_scanStatus;
    }

    @CSVColumnMapping(name="scanStatus", order = 6)
    public String getScanStatusTranslation(){

        // Any code not listed here, including "Pending", falls through to "Pending".
        switch (getScanStatus()){
            case "N":   return "In progress";
            case "I":   return "Incomplete";
            case "S":   return "Stopped";
            case "P":   return "Paused";
            case "C":   return "Completed";
            case "A":   return "Aborted";
            case "E":   return "Error";
        }

        return "Pending";
    }

    public Long getNodeID() {
        // The id is parsed as a long only when it came from the database row mapper, which expects
        // it to hold decimal digits. Every other id type yields null.
        if ( ScannedAssetSummaryRowMapper.NODE_DATABASE_IDENTIFIER.equals( m_idType ) )
        {
            return Long.parseLong( m_id );
        }
        return null;
    }

    public String getId() {
        return m_id;
    }

    public String getIdType() {
        return m_idType;
    }

    public String getAssetID() {
        return m_assetID;
    }

    public long getScanID(){
        return m_scanID;
    }

    public Boolean getIsMobile(){
        return m_isMobile;
    }

    @CSVColumnMapping(name = "scanEngine", order = 7)
    public String getScanEngineName(){
        return m_scanEngineName;
    }
}
