package com.belbeno.model.asset.assessment.policy.legacy;

import java.io.Serializable;

/**
 * The result of one check of a legacy policy: the setting checked, under its key, with the proof
 * and the outcome.
 */
public class LegacyPolicyResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_key;
    private final String m_setting;
    private final String m_moreInformation;
    private final LegacyPolicyResultStatus m_status;

    public LegacyPolicyResult(String key, String setting, String moreInformation, LegacyPolicyResultStatus status) {
        m_key = key;
        m_setting = setting;
        m_moreInformation = moreInformation;
        m_status = status;
    }

    public String getKey() {
        return m_key;
    }

    public String getSetting() {
        return m_setting;
    }

    /**
     * @return the proof of the outcome
     */
    public String getMoreInformation() {
        return m_moreInformation;
    }

    public LegacyPolicyResultStatus getStatus() {
        return m_status;
    }
}
