package com.belbeno.model.scap.jaxb.xccdf12;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A selection of a rule or group by a profile.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "profileSelectType")
public class ProfileSelectType {

    @XmlAttribute(name = "idref")
    protected String idref;
    @XmlAttribute(name = "selected")
    protected Boolean selected;

    public String getIdref() {
        return idref;
    }

    public void setIdref(String idref) {
        this.idref = idref;
    }

    public boolean isSelected() {
        return selected != null && selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }
}
