package com.belbeno.model.scap.jaxb.xccdf114;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The status of a benchmark or item, such as "accepted" or "draft", with its date.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Status {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "date")
    protected String date;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
