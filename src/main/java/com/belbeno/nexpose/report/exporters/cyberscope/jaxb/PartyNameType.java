package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The name of a party: free-text name lines, and the names of the persons and organisations that
 * make it up.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartyNameType", namespace = "urn:oasis:names:tc:ciq:xnl:3", propOrder = { "nameLine", "personName", "organisationName" })
public class PartyNameType
{
    @XmlElement(name = "NameLine", namespace = "urn:oasis:names:tc:ciq:xnl:3")
    protected List<NameLine> nameLine;

    @XmlElement(name = "PersonName", namespace = "urn:oasis:names:tc:ciq:xnl:3")
    protected List<PersonName> personName;

    @XmlElement(name = "OrganisationName", namespace = "urn:oasis:names:tc:ciq:xnl:3")
    protected List<OrganisationName> organisationName;

    public List<NameLine> getNameLine() {
        if (nameLine == null) {
            nameLine = new ArrayList<NameLine>();
        }
        return this.nameLine;
    }

    public List<PersonName> getPersonName() {
        if (personName == null) {
            personName = new ArrayList<PersonName>();
        }
        return this.personName;
    }

    public List<OrganisationName> getOrganisationName() {
        if (organisationName == null) {
            organisationName = new ArrayList<OrganisationName>();
        }
        return this.organisationName;
    }

    /**
     * The name of a person of the party.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class PersonName extends PersonNameType
    {
    }

    /**
     * The name of an organisation of the party.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class OrganisationName extends OrganisationNameType
    {
    }
}
