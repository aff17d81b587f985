package com.belbeno.model.scap.jaxb.xccdf12;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The score of a test result in a scoring model, with its maximum.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "scoreType")
public class ScoreType {

    @XmlValue
    protected BigDecimal value;
    @XmlAttribute(name = "system")
    protected String system;
    @XmlAttribute(name = "maximum")
    protected BigDecimal maximum;

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public BigDecimal getMaximum() {
        return maximum;
    }

    public void setMaximum(BigDecimal maximum) {
        this.maximum = maximum;
    }
}
