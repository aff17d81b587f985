/*
 * Holds one record of a risk score recalculation run: its ID, start time, status, who modified it,
 * a duration text and the risk model ID, all exposed through getters. The nested enum maps each
 * run state to a one-letter code and back.
 */
package com.belbeno.nexpose.risk;

import java.util.Date;

public class RiskRecalculationHistory
{
    private Date m_startDate;
    private Long m_ID;
    private RiskScoreRecalculationStatus m_recalculationProcessStatus;
    private String m_modifiedBy;
    /**
     * Duration is kept as the text passed in; nothing here parses or checks it.
     */
    private String m_recalculationDuration;
    /**
     * Not set by the constructor, so it stays null until setRiskModelID is called.
     */
    private String m_riskModelID;
    
    public RiskRecalculationHistory(Long ID, Date startDate, RiskScoreRecalculationStatus status, String modifiedBy, String recalculationDuration)
    {
        m_ID = ID;
        m_startDate = startDate;
        m_recalculationProcessStatus = status;
        m_modifiedBy = modifiedBy;
        m_recalculationDuration = recalculationDuration;
    }
    
    public Date getStartDate()
    {
        return m_startDate;
    }
    
    public Long getID()
    {
        return m_ID;
    }
    
    public String getModifiedBy(){
        return m_modifiedBy;
    }
    
    public RiskScoreRecalculationStatus getRecalculationProcessStatus()
    {
        return m_recalculationProcessStatus;
    }
    
    public String getRecalculationDuration(){
        return m_recalculationDuration;
    }

    public String getRiskModelID()
    {
        return m_riskModelID;
    }

    public void setRiskModelID(String riskModelID)
    {
        m_riskModelID = riskModelID;
    }
    

    /**
     * Each state carries a single-letter code: I, C or A.
     */
    public enum RiskScoreRecalculationStatus
    {
        IN_PROGRESS("I"), COMPLETED("C"), ABORTED("A");

        private String m_charRepresentation;

        public String getCharacterCode()
        {
            return m_charRepresentation;
        }

        /**
         * Matches the code ignoring case, so "c" and "C" both give COMPLETED; unknown text gives
         * null, and so does null input, because equalsIgnoreCase returns false for null.
         */
        public static RiskScoreRecalculationStatus getRecalculationProcessStatus(String status)
        {
            for (RiskScoreRecalculationStatus recalculationProcessStatus : RiskScoreRecalculationStatus.values())
                if (recalculationProcessStatus.m_charRepresentation.equalsIgnoreCase(status))
                    return recalculationProcessStatus;
            return null;
        }

        RiskScoreRecalculationStatus(String charRepresentation)
        {
            m_charRepresentation = charRepresentation;
        }
    }
}
