package com.belbeno.model.scap.jaxb.xccdf12;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The value that a profile or test result gives a Value item.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "profileSetValueType")
public class ProfileSetValueType {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "idref")
    protected String idref;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getIdref() {
        return idref;
    }

    public void setIdref(String idref) {
        this.idref = idref;
    }
}
