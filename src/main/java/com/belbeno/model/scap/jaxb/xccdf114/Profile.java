package com.belbeno.model.scap.jaxb.xccdf114;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * A profile of a benchmark: its ID, titles, descriptions, and the rules, values and groups that it
 * selects and refines.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "profileType", propOrder = { "titles", "descriptions", "selectsAndSetValuesAndRefineValues" })
public class Profile {

    @XmlElement(name = "title")
    protected List<TextWithSubType> titles;
    @XmlElement(name = "description")
    protected List<HtmlTextWithSubType> descriptions;
    @XmlElements({
        @XmlElement(name = "select", type = ProfileSelectType.class),
        @XmlElement(name = "set-value", type = ProfileSetValueType.class),
        @XmlElement(name = "refine-value", type = ProfileRefineValueType.class),
        @XmlElement(name = "refine-rule", type = ProfileRefineRuleType.class)
    })
    protected List<Object> selectsAndSetValuesAndRefineValues;
    @XmlAttribute(name = "id")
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

    /**
     * @return the selections ({@link ProfileSelectType}), set values ({@link ProfileSetValueType}), value
     *         refinements ({@link ProfileRefineValueType}) and rule refinements
     *         ({@link ProfileRefineRuleType}) of the profile
     */
    public List<Object> getSelectsAndSetValuesAndRefineValues() {
        if (selectsAndSetValuesAndRefineValues == null) {
            selectsAndSetValuesAndRefineValues = new ArrayList<>();
        }
        return selectsAndSetValuesAndRefineValues;
    }

    public String getMProfileTypeID() {
        return mProfileTypeID;
    }

    public void setMProfileTypeID(String mProfileTypeID) {
        this.mProfileTypeID = mProfileTypeID;
    }
}
