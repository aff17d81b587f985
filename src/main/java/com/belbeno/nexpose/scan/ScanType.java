package com.belbeno.nexpose.scan;

/**
 * Defines type of scan.
 *
 * S = SCAN_TYPE_SCHEDULED = Scheduled
 * A = SCAN_TYPE_ADHOC = Adhoc
 * E = SCAN_TYPE_AUTOMATED = Automated
 * I = SCAN_TYPE_IMPORT = Imported
 * G = SCAN_TYPE_AGENT_IMPORT = Agent Import 
 *
 * The ALL, NONE, OFFLINE and UNKNOWN types have no ID.
 * The UNKNOWN type is returned for a missing or blank ID.
 * 
 */
public enum ScanType {
    
    SCAN_TYPE_SCHEDULED("S", "Scheduled"),
    SCAN_TYPE_ADHOC("A", "Manual"),
    SCAN_TYPE_AUTOMATED("E", "Automated"),
    SCAN_TYPE_IMPORT("I", "Import"),
    SCAN_TYPE_AGENT_IMPORT("G", "Agent"),
    SCAN_TYPE_ALL(null, "All"),
    SCAN_TYPE_NONE(null, "None"),
    SCAN_TYPE_OFFLINE(null, "Offline"),
    SCAN_TYPE_UNKNOWN(null, "Unknown");
    
    final String m_id;	
    final String m_prettyName;

    ScanType(String id, String prettyName) {
        m_id = id;
        m_prettyName = prettyName;
    }

    public String getID() {
        return m_id;
    }

    public String getPrettyName() {
        return m_prettyName;
    }
    
    public static ScanType fromID(String id) {
        if (id == null || id.trim().isEmpty()) {
            return SCAN_TYPE_UNKNOWN;
        }

        for (ScanType scanType : values()) {
            if (id.equals(scanType.m_id)) {
                return scanType;
            }
        }

        throw new IllegalArgumentException("Invalid scan repeater id: " + id);
    }

}
