package com.belbeno.model.scap.jaxb.xccdf114;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A reference in a text to the value of a Value or plain-text item, replaced when the text is
 * shown.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "subType")
public class SubType {

    @XmlAttribute(name = "idref", required = true)
    protected String idref;

    public String getIdref() {
        return idref;
    }

    public void setIdref(String idref) {
        this.idref = idref;
    }
}
