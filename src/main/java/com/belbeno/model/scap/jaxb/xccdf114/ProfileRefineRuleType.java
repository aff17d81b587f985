package com.belbeno.model.scap.jaxb.xccdf114;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A refinement of a rule by a profile: its weight, severity, role and check selector there.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "profileRefineRuleType")
public class ProfileRefineRuleType {

    @XmlAttribute(name = "idref", required = true)
    protected String idref;
    @XmlAttribute(name = "weight")
    protected BigDecimal weight;
    @XmlAttribute(name = "selector")
    protected String selector;
    @XmlAttribute(name = "severity")
    protected String severity;
    @XmlAttribute(name = "role")
    protected String role;

    public String getIdref() {
        return idref;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public String getSelector() {
        return selector;
    }

    /**
     * @return "unknown", "info", "low", "medium" or "high"; null where the profile does not say
     */
    public String getSeverity() {
        return severity;
    }

    /**
     * @return "full", "unscored" or "unchecked"; null where the profile does not say
     */
    public String getRole() {
        return role;
    }
}
