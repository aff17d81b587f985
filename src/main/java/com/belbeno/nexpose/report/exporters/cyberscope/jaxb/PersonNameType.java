package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The name of a person, as its name elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PersonNameType", namespace = "urn:oasis:names:tc:ciq:xnl:3", propOrder = { "nameElement" })
public class PersonNameType
{
    @XmlElement(name = "NameElement", namespace = "urn:oasis:names:tc:ciq:xnl:3")
    protected List<NameElement> nameElement;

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
     * One element of the person's name.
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
}
