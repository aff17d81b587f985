package com.belbeno.model.scap.jaxb.xccdf12;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A profile of a benchmark: its ID, titles and descriptions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Profile", propOrder = { "titles", "descriptions" })
public class Profile {

    @XmlElement(name = "title", required = true)
    protected List<TextWithSubType> titles;
    @XmlElement(name = "description")
    protected List<HtmlTextWithSubType> descriptions;
    @XmlAttribute(name = "id", required = true)
    protected String mProfileTypeID;

    public List<TextWithSubType> getTitles() {
        if (titles == null) {
            titles = new ArrayList<>();
        }
        return titles;
    }

    public List<HtmlTextWithSubType> getDescriptions() {
        if (descriptions == null) {
            descriptions = new ArrayList<>();
        }
        return descriptions;
    }

    public String getMProfileTypeID() {
        return mProfileTypeID;
    }

    public void setMProfileTypeID(String profileID) {
        this.mProfileTypeID = profileID;
    }
}
