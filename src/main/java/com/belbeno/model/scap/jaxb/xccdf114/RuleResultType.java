package com.belbeno.model.scap.jaxb.xccdf114;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The result of a rule in a test result: the result, its overrides, the rule's identifiers and the
 * checks that gave it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ruleResultType", propOrder = { "result", "overrides", "idents", "checks" })
public class RuleResultType {

    @XmlElement(name = "result")
    protected String result;
    @XmlElement(name = "override")
    protected List<OverrideType> overrides;
    @XmlElement(name = "ident")
    protected List<IdentType> idents;
    @XmlElement(name = "check")
    protected List<CheckType> checks;
    @XmlAttribute(name = "idref")
    protected String idref;
    @XmlAttribute(name = "role")
    protected String role;
    @XmlAttribute(name = "severity")
    protected String severity;
    @XmlAttribute(name = "time")
    protected Date time;
    @XmlAttribute(name = "version")
    protected String version;
    @XmlAttribute(name = "weight")
    protected BigDecimal weight;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public List<OverrideType> getOverrides() {
        if (overrides == null) {
            overrides = new ArrayList<>();
        }
        return overrides;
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

    public String getIdref() {
        return idref;
    }

    public void setIdref(String idref) {
        this.idref = idref;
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

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }
}
