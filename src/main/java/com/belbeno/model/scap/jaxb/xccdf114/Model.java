package com.belbeno.model.scap.jaxb.xccdf114;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A scoring model that a benchmark names, by its URI.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "model")
public class Model {

    @XmlAttribute(name = "system")
    protected String system;

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }
}
