package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The name of an organisation: its name elements and the names of its subdivisions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrganisationNameType", namespace = "urn:oasis:names:tc:ciq:xnl:3", propOrder = { "nameElement", "subDivisionName" })
public class OrganisationNameType
{
    @XmlElement(name = "NameElement", namespace = "urn:oasis:names:tc:ciq:xnl:3")
    protected List<NameElement> nameElement;

    @XmlElement(name = "SubDivisionName", namespace = "urn:oasis:names:tc:ciq:xnl:3")
    protected List<SubDivisionName> subDivisionName;

    /**
     * @return the live list of name elements; created on first use.
     */
    public List<NameElement> getNameElement() {
        if (nameElement == null) {
            nameElement = new ArrayList<NameElement>();
        }
        return this.nameElement;
    }

    /**
     * @return the live list of subdivision names; created on first use.
     */
    public List<SubDivisionName> getSubDivisionName() {
        if (subDivisionName == null) {
            subDivisionName = new ArrayList<SubDivisionName>();
        }
        return this.subDivisionName;
    }

    /**
     * One element of the organisation's name.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class NameElement
    {
        @XmlValue
        protected String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * The name of a subdivision of the organisation.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class SubDivisionName
    {
        @XmlValue
        protected String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
