package com.belbeno.model.scap.jaxb.xccdf114;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * A check of a rule that combines checks and other complex checks with an operator.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "complexCheckType", propOrder = { "checksAndComplexChecks" })
public class ComplexCheckType {

    @XmlElements({
        @XmlElement(name = "check", type = CheckType.class),
        @XmlElement(name = "complex-check", type = ComplexCheckType.class)
    })
    protected List<Object> checksAndComplexChecks;
    @XmlAttribute(name = "operator", required = true)
    protected String operator;
    @XmlAttribute(name = "negate")
    protected Boolean negate;

    /**
     * @return the checks ({@link CheckType}) and complex checks ({@link ComplexCheckType}) that
     *         the complex check combines
     */
    public List<Object> getChecksAndComplexChecks() {
        if (checksAndComplexChecks == null) {
            checksAndComplexChecks = new ArrayList<>();
        }
        return checksAndComplexChecks;
    }

    /**
     * @return "AND" or "OR"
     */
    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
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
}
