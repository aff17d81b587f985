package com.belbeno.nexpose.scan;

/**
 * Data transfer object holding a scan job action.
 */
public class ScanJobDTO {

    private String m_action;

    /**
     * Leaves the action null until setAction is called.
     */
    public ScanJobDTO() {
    }

    public ScanJobDTO(String action) {
        m_action = action;
    }

    public String getAction() {
        return m_action;
    }

    public void setAction(String action) {
        m_action = action;
    }
}
