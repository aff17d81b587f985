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
 * A group of a benchmark: its ID, titles, descriptions, whether it is hidden, and the groups and
 * rules that it holds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "groupType", propOrder = { "titles", "descriptions", "groupsAndRules" })
public class Group {

    @XmlElement(name = "title")
    protected List<TextWithSubType> titles;
    @XmlElement(name = "description")
    protected List<HtmlTextWithSubType> descriptions;
    @XmlElements({
        @XmlElement(name = "Group", type = Group.class),
        @XmlElement(name = "Rule", type = Rule.class)
    })
    protected List<Object> groupsAndRules;
    @XmlAttribute(name = "id")
    protected String mItemTypeID;
    @XmlAttribute(name = "hidden")
    protected Boolean hidden;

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
     * @return the groups ({@link Group}) and rules ({@link Rule}) of the group
     */
    public List<Object> getGroupsAndRules() {
        if (groupsAndRules == null) {
            groupsAndRules = new ArrayList<>();
        }
        return groupsAndRules;
    }

    public String getMItemTypeID() {
        return mItemTypeID;
    }

    public void setMItemTypeID(String mItemTypeID) {
        this.mItemTypeID = mItemTypeID;
    }

    public boolean isHidden() {
        return hidden != null && hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }
}
