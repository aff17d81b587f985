package com.belbeno.model.scap.jaxb.xccdf114;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A check of a rule: the checking system, and the contents that it runs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "checkType", propOrder = { "checkContentReves" })
public class CheckType {

    @XmlElement(name = "check-content-ref")
    protected List<CheckContentRefType> checkContentReves;
    @XmlAttribute(name = "system", required = true)
    protected String system;
    @XmlAttribute(name = "negate")
    protected Boolean negate;
    @XmlAttribute(name = "selector")
    protected String selector;

    public List<CheckContentRefType> getCheckContentReves() {
        if (checkContentReves == null) {
            checkContentReves = new ArrayList<>();
        }
        return checkContentReves;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    /**
     * @return whether the result is negated; false where the check does not say
     */
    public boolean isNegate() {
        return negate != null && negate;
    }

    public void setNegate(Boolean negate) {
        this.negate = negate;
    }

    public String getSelector() {
        return selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }
}
