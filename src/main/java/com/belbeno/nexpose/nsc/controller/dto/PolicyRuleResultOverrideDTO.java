/*
 * Holds one override of a policy rule result as five strings. Five getters map CSV columns in this
 * order: result after override, reason, who overrode it, override date and override status.
 */
package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.csv.CSVColumnMapping;

public class PolicyRuleResultOverrideDTO {
    private String m_override;
    private String m_overriddenBy;
    private String m_reason;
    private String m_date;
    private String m_state;

    /**
     * Reason comes before overriddenBy here, which matches the column order and not the order in
     * which the fields are declared.
     */
    public PolicyRuleResultOverrideDTO(String override, String reason, String overriddenBy,
                                       String date, String state) {
        m_override = override;
        m_reason = reason;
        m_overriddenBy = overriddenBy;
        m_date = date;
        m_state = state;
    }

    @CSVColumnMapping(name="Result After Override", order=1)
    public String getOverride() {
        return m_override;
    }

    public void setOverride(String override) {
        this.m_override = override;
    }

    /**
     * The column header text is used as written, so anything that reads these columns must match
     * it exactly.
     */
    @CSVColumnMapping(name="Overriden By", order=3)
    public String getOverriddenBy() {
        return m_overriddenBy;
    }

    public void setOverriddenBy(String overriddenBy) {
        this.m_overriddenBy = overriddenBy;
    }

    @CSVColumnMapping(name="Reason", order=2)
    public String getReason() {
        return m_reason;
    }

    public void setReason(String reason) {
        this.m_reason = reason;
    }

    @CSVColumnMapping(name="Override Date", order=4)
    public String getDate() {
        return m_date;
    }

    public void setDate(String date) {
        this.m_date = date;
    }

    public void setState(String state) {
        this.m_state = state;
    }

    @CSVColumnMapping(name = "Override Status", order = 5)
    public String getState(){
        return m_state;
    }


}
