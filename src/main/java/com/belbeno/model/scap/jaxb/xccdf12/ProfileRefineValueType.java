package com.belbeno.model.scap.jaxb.xccdf12;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The selector of a Value item in a profile.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "profileRefineValueType")
public class ProfileRefineValueType {

    @XmlAttribute(name = "idref")
    protected String idref;
    @XmlAttribute(name = "selector")
    protected String selector;

    public String getIdref() {
        return idref;
    }

    public void setIdref(String idref) {
        this.idref = idref;
    }

    public String getSelector() {
        return selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }
}
