package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PersonNameTypeList.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="PersonNameTypeList">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}token">
 *     &lt;enumeration value="Alias"/>
 *     &lt;enumeration value="LegalName"/>
 *     &lt;enumeration value="KnownAs"/>
 *     &lt;enumeration value="MaidenName"/>
 *     &lt;enumeration value="FormerName"/>
 *     &lt;enumeration value="CommonUse"/>
 *     &lt;enumeration value="NameAtBirth"/>
 *     &lt;enumeration value="PreferredName"/>
 *     &lt;enumeration value="OfficialName"/>
 *     &lt;enumeration value="UnofficialName"/>
 *     &lt;enumeration value="NickName"/>
 *     &lt;enumeration value="PetName"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "PersonNameTypeList", namespace = "urn:oasis:names:tc:ciq:xnl:3")
@XmlEnum
public enum PersonNameTypeList {

    /**
     * XML reads and writes the XmlEnumValue string, not the constant name. Renaming a constant
     * leaves the output unchanged, but changing the string does not.
     */
    @XmlEnumValue("Alias")
    ALIAS("Alias"),
    @XmlEnumValue("LegalName")
    LEGAL_NAME("LegalName"),
    @XmlEnumValue("KnownAs")
    KNOWN_AS("KnownAs"),
    @XmlEnumValue("MaidenName")
    MAIDEN_NAME("MaidenName"),
    @XmlEnumValue("FormerName")
    FORMER_NAME("FormerName"),
    @XmlEnumValue("CommonUse")
    COMMON_USE("CommonUse"),
    @XmlEnumValue("NameAtBirth")
    NAME_AT_BIRTH("NameAtBirth"),
    @XmlEnumValue("PreferredName")
    PREFERRED_NAME("PreferredName"),
    @XmlEnumValue("OfficialName")
    OFFICIAL_NAME("OfficialName"),
    @XmlEnumValue("UnofficialName")
    UNOFFICIAL_NAME("UnofficialName"),
    @XmlEnumValue("NickName")
    NICK_NAME("NickName"),
    @XmlEnumValue("PetName")
    PET_NAME("PetName");
    /**
     * These strings mirror the XmlEnumValue strings and must stay identical to them, or fromValue
     * will disagree with JAXB.
     */
    private final String value;

    PersonNameTypeList(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * This is an exact, case-sensitive match over the twelve values. "legalName" or null throws
     * IllegalArgumentException; nothing returns null.
     */
    public static PersonNameTypeList fromValue(String v) {
        for (PersonNameTypeList c: PersonNameTypeList.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
