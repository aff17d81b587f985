package com.belbeno.assessment.policy.plugin.oval.collector;

import com.belbeno.nex.domain.policy.PolicyCheckID;

import java.util.Locale;

/**
 * The components of the OVAL content of a policy, each written to files of its own suffix.
 */
public enum OVALComponentEnumeration {
    OVAL_COMPLIANCE_COMPONENT(""),
    OVAL_PATCHES_COMPONENT("-patches"),
    CPE_INVENTORY_COMPONENT("-cpe");

    private static final String RESULT_FILE_PREFIX = "results";

    private final String m_suffix;

    OVALComponentEnumeration(String suffix) {
        m_suffix = suffix;
    }

    /**
     * @return what the files of the component add to their names before the extension
     */
    public String getComponentResultFileSuffix() {
        return m_suffix;
    }

    /**
     * @return the name of the component's result file
     */
    public String getComponentResultFileName() {
        return RESULT_FILE_PREFIX + m_suffix + ".xml";
    }

    /**
     * @return the component of the check's source file: the patch or CPE component where the
     *         file's name says so, else the compliance component
     */
    public static OVALComponentEnumeration identifyOVALComponentFromPolicySource(PolicyCheckID checkID) {
        String path = checkID.getPolicySource().getFullPath().toLowerCase(Locale.ROOT);
        String file = path.substring(path.lastIndexOf('/') + 1);
        if (file.contains("patch")) {
            return OVAL_PATCHES_COMPONENT;
        }
        if (file.contains("cpe") || file.contains("inventory")) {
            return CPE_INVENTORY_COMPONENT;
        }
        return OVAL_COMPLIANCE_COMPONENT;
    }
}
