package com.belbeno.model.scap.jaxb.xccdf12;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The account that a test ran as.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "identityType")
public class IdentityType {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "authenticated")
    protected Boolean authenticated;
    @XmlAttribute(name = "privileged")
    protected Boolean privileged;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isAuthenticated() {
        return authenticated != null && authenticated;
    }

    public void setAuthenticated(Boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isPrivileged() {
        return privileged != null && privileged;
    }

    public void setPrivileged(Boolean privileged) {
        this.privileged = privileged;
    }
}
