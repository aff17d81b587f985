package com.belbeno.model.scap.jaxb.xccdf12;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A rule of a benchmark: its ID, titles, descriptions and identifiers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Rule", propOrder = { "titles", "descriptions", "idents" })
public class Rule {

    @XmlElement(name = "title")
    protected List<TextWithSubType> titles;
    @XmlElement(name = "description")
    protected List<HtmlTextWithSubType> descriptions;
    @XmlElement(name = "ident")
    protected List<IdentType> idents;
    @XmlAttribute(name = "id", required = true)
    protected String mRuleTypeID;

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

    public List<IdentType> getIdents() {
        if (idents == null) {
            idents = new ArrayList<>();
        }
        return idents;
    }

    public String getMRuleTypeID() {
        return mRuleTypeID;
    }

    public void setMRuleTypeID(String ruleID) {
        this.mRuleTypeID = ruleID;
    }
}
