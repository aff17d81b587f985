package com.belbeno.model.scap.jaxb.xccdf12;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A rule of a benchmark: its ID, version, titles, descriptions, identifiers, checks, role, severity
 * and weight.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ruleType", propOrder = { "version", "titles", "descriptions", "idents", "checks", "complexCheck" })
public class Rule {

    @XmlElement(name = "version")
    protected VersionType version;
    @XmlElement(name = "title")
    protected List<TextWithSubType> titles;
    @XmlElement(name = "description")
    protected List<HtmlTextWithSubType> descriptions;
    @XmlElement(name = "ident")
    protected List<IdentType> idents;
    @XmlElement(name = "check")
    protected List<CheckType> checks;
    @XmlElement(name = "complex-check")
    protected ComplexCheckType complexCheck;
    @XmlAttribute(name = "id")
    protected String mRuleTypeID;
    @XmlAttribute(name = "hidden")
    protected Boolean hidden;
    @XmlAttribute(name = "role")
    protected String role;
    @XmlAttribute(name = "severity")
    protected String severity;
    @XmlAttribute(name = "weight")
    protected BigDecimal weight;

    public VersionType getVersion() {
        return version;
    }

    public void setVersion(VersionType version) {
        this.version = version;
    }

    public List<TextWithSubType> getTitles() {
        if (titles == null) {
            titles = new ArrayList<>();
        }
        return titles;
    }

    public List<HtmlTextWithSubType> getDescriptions() {
        if (descriptions == null) {
            descriptions = new ArrayList<>();
        }
        return descriptions;
    }

    public List<IdentType> getIdents() {
        if (idents == null) {
            idents = new ArrayList<>();
        }
        return idents;
    }

    public List<CheckType> getChecks() {
        if (checks == null) {
            checks = new ArrayList<>();
        }
        return checks;
    }

    public ComplexCheckType getComplexCheck() {
        return complexCheck;
    }

    public void setComplexCheck(ComplexCheckType complexCheck) {
        this.complexCheck = complexCheck;
    }

    public String getMRuleTypeID() {
        return mRuleTypeID;
    }

    public void setMRuleTypeID(String mRuleTypeID) {
        this.mRuleTypeID = mRuleTypeID;
    }

    public boolean isHidden() {
        return hidden != null && hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }
}
