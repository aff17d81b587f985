package com.belbeno.model.scap.jaxb.xccdf114;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A reference to an item by its ID.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "idrefType")
public class IdrefType {

    @XmlAttribute(name = "idref")
    protected String idref;

    public String getIdref() {
        return idref;
    }

    public void setIdref(String idref) {
        this.idref = idref;
    }
}
