package com.belbeno.model.scap.jaxb.xccdf114;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The version of a benchmark or item, with the time and the document that it refers to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "versionType")
public class VersionType {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "time")
    protected String time;
    @XmlAttribute(name = "update")
    protected String update;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUpdate() {
        return update;
    }

    public void setUpdate(String update) {
        this.update = update;
    }
}
