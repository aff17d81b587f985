package com.belbeno.model.scap.jaxb.xccdf12;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A reference to the target in another document, such as an asset of an ARF report.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "targetIdRefType")
public class TargetIdRefType {

    @XmlAttribute(name = "system")
    protected String system;
    @XmlAttribute(name = "href")
    protected String href;
    @XmlAttribute(name = "name")
    protected String name;

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
