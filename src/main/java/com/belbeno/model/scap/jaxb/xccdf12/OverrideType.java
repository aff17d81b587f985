package com.belbeno.model.scap.jaxb.xccdf12;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A change of a rule result by a person: the old and new result, why, who and when.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "overrideType", propOrder = { "oldResult", "newResult", "remark" })
public class OverrideType {

    @XmlElement(name = "old-result")
    protected String oldResult;
    @XmlElement(name = "new-result")
    protected String newResult;
    @XmlElement(name = "remark")
    protected TextType remark;
    @XmlAttribute(name = "time")
    protected Date time;
    @XmlAttribute(name = "authority")
    protected String authority;

    public String getOldResult() {
        return oldResult;
    }

    public void setOldResult(String oldResult) {
        this.oldResult = oldResult;
    }

    public String getNewResult() {
        return newResult;
    }

    public void setNewResult(String newResult) {
        this.newResult = newResult;
    }

    public TextType getRemark() {
        return remark;
    }

    public void setRemark(TextType remark) {
        this.remark = remark;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }
}
