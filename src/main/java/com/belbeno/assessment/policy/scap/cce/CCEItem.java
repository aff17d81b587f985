package com.belbeno.assessment.policy.scap.cce;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * An item of the CCE dictionary: a configuration setting of a platform, with its parameters,
 * technical mechanisms, references and NIST SP 800-53 controls.
 */
public class CCEItem {

    /**
     * Identifies a CCE item by its CCE ID and platform.
     */
    public static class CCEItemID {

        private final String m_id;
        private final String m_platform;

        public CCEItemID(String id, String platform) {
            m_id = id;
            m_platform = platform;
        }

        public String getID() {
            return m_id;
        }

        public String getPlatform() {
            return m_platform;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof CCEItemID && Objects.equals(m_id, ((CCEItemID) other).m_id) && Objects.equals(m_platform, ((CCEItemID) other).m_platform);
        }

        @Override
        public int hashCode() {
            return Objects.hash(m_id, m_platform);
        }

        @Override
        public String toString() {
            return m_platform == null ? m_id : m_id + " (" + m_platform + ")";
        }
    }

    private final CCEItemID m_id;
    private final Date m_date;
    private String m_description;
    private boolean m_deprecated;
    private final Set<CCEParameter> m_parameters = new LinkedHashSet<>();
    private final Set<CCETechnicalMechanism> m_technicalMechanisms = new LinkedHashSet<>();
    private final Set<CCEReference> m_references = new LinkedHashSet<>();
    private final List<NIST80053ControlEntry> m_nist80053Controls = new ArrayList<>();

    public CCEItem(String id, String platform, Date date) {
        m_id = new CCEItemID(id, platform);
        m_date = date;
    }

    public CCEItemID getCCEItemID() {
        return m_id;
    }

    public String getID() {
        return m_id.getID();
    }

    /**
     * @return when the item was last modified
     */
    public Date getDate() {
        return m_date;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public boolean isDeprecated() {
        return m_deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        m_deprecated = deprecated;
    }

    public Set<CCEParameter> getParameters() {
        return m_parameters;
    }

    public void addParameter(CCEParameter parameter) {
        m_parameters.add(parameter);
    }

    public Set<CCETechnicalMechanism> getTechnicalMechanisms() {
        return m_technicalMechanisms;
    }

    public void addTechnicalMechanism(CCETechnicalMechanism mechanism) {
        m_technicalMechanisms.add(mechanism);
    }

    public Set<CCEReference> getReferences() {
        return m_references;
    }

    public void addReference(CCEReference reference) {
        m_references.add(reference);
    }

    public List<NIST80053ControlEntry> getNIST80053ControlEntries() {
        return m_nist80053Controls;
    }

    public void addNIST80053ControlEntry(NIST80053ControlEntry entry) {
        m_nist80053Controls.add(entry);
    }
}
