package com.belbeno.model.scap.jaxb.oval511.datastream;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A reference of a data stream to a component of its collection, by the fragment of its link
 * ("#" and the component's ID).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "component-ref")
public class ComponentRef {

    @XmlAttribute(name = "id", required = true)
    protected String id;
    @XmlAttribute(name = "href", namespace = "http://www.w3.org/1999/xlink", required = true)
    protected String href;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
