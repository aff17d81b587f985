package com.belbeno.model.scap.jaxb.xccdf114;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A reference from a check to its content: the file, and the definition in it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "checkContentRefType")
public class CheckContentRefType {

    @XmlAttribute(name = "href", required = true)
    protected String href;
    @XmlAttribute(name = "name")
    protected String name;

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
