package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for OrganisationNameElementList.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="OrganisationNameElementList">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="NameOnly"/>
 *     &lt;enumeration value="TypeOnly"/>
 *     &lt;enumeration value="FullName"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>

 */
@XmlType(name = "OrganisationNameElementList", namespace = "urn:oasis:names:tc:ciq:xnl:3")
@XmlEnum
public enum OrganisationNameElementList {

    /**
     * Each XmlEnumValue is the exact text written to and read from XML. Constant names can change
     * freely, but these strings must match the schema enumeration.
     */
    @XmlEnumValue("NameOnly")
    NAME_ONLY("NameOnly"),
    @XmlEnumValue("TypeOnly")
    TYPE_ONLY("TypeOnly"),
    @XmlEnumValue("FullName")
    FULL_NAME("FullName");
    private final String value;

    OrganisationNameElementList(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The match is exact and case-sensitive. For example, "fullname" finds nothing. An unknown or
     * null value throws IllegalArgumentException carrying that value as its message.
     */
    public static OrganisationNameElementList fromValue(String v) {
        for (OrganisationNameElementList c: OrganisationNameElementList.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
