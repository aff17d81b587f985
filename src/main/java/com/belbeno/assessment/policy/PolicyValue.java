package com.belbeno.assessment.policy;

import com.belbeno.nex.domain.policy.PolicyValueID;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A value of a policy that its checks read: its type, operator and value, the values that
 * selectors give it, and the check variables it is exported as.
 */
public class PolicyValue extends PolicyItem<PolicyValueID> {

    /** Separates the variable IDs in their stored form. */
    private static final String VARIABLE_ID_SEPARATOR = ",";

    private final PolicyValueID m_typedID;
    private final PolicyValueType m_type;
    private final PolicyOperatorType m_operator;
    private String m_value;
    private Map<String, String> m_selectors = new LinkedHashMap<>();
    private Set<String> m_variableIDs = new LinkedHashSet<>();

    public PolicyValue(Policy policy, String name, String version, IPolicyItemParent parentItem, PolicyValueType type,
                       PolicyOperatorType operator, String value) {
        super(policy, version, parentItem);
        m_typedID = new PolicyValueID(getPolicyID(), name);
        m_type = type;
        m_operator = operator;
        m_value = value;
    }

    @Override
    public PolicyValueID getTypedID() {
        return m_typedID;
    }

    @Override
    public PolicyItemType getItemType() {
        return PolicyItemType.VALUE;
    }

    public PolicyValueType getType() {
        return m_type;
    }

    public PolicyOperatorType getOperator() {
        return m_operator;
    }

    public String getValue() {
        return m_value;
    }

    public void setValue(String value) {
        m_value = value;
    }

    /**
     * @return the value that each selector gives, by selector
     */
    public Map<String, String> getSelectors() {
        return m_selectors;
    }

    public void setSelectors(Map<String, String> selectors) {
        m_selectors = selectors;
    }

    public Set<String> getVariableIDs() {
        return m_variableIDs;
    }

    public void setVariableIDs(Set<String> variableIDs) {
        m_variableIDs = variableIDs;
    }

    /**
     * @return the IDs of the stored form, empty for null or empty text
     */
    public static Set<String> parseVariableIDsFromString(String variableIDs) {
        Set<String> ids = new LinkedHashSet<>();
        if (variableIDs != null) {
            Arrays.stream(variableIDs.split(VARIABLE_ID_SEPARATOR)).map(String::trim).filter(id -> !id.isEmpty()).forEach(ids::add);
        }
        return ids;
    }

    /**
     * @return the stored form of the IDs, null for none
     */
    public static String convertVariableIDsToString(Set<String> variableIDs) {
        return variableIDs == null || variableIDs.isEmpty() ? null : String.join(VARIABLE_ID_SEPARATOR, variableIDs);
    }

    @Override
    protected boolean sameContent(BasePolicyObject<?> other) {
        PolicyValue value = (PolicyValue) other;
        return super.sameContent(other) && m_type == value.m_type && m_operator == value.m_operator && Objects.equals(m_value, value.m_value)
            && Objects.equals(m_selectors, value.m_selectors);
    }
}
