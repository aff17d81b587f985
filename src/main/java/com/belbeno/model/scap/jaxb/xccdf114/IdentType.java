package com.belbeno.model.scap.jaxb.xccdf114;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * An identifier of a rule in an outside system, such as a CCE ID.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "identType")
public class IdentType {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "system", required = true)
    protected String system;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }
}
