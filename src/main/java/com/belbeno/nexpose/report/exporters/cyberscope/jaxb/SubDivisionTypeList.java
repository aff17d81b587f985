package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SubDivisionTypeList.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="SubDivisionTypeList">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}token">
 *     &lt;enumeration value="Department"/>
 *     &lt;enumeration value="Division"/>
 *     &lt;enumeration value="Branch"/>
 *     &lt;enumeration value="BusinessUnit"/>
 *     &lt;enumeration value="School"/>
 *     &lt;enumeration value="Section"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "SubDivisionTypeList", namespace = "urn:oasis:names:tc:ciq:xnl:3")
@XmlEnum
public enum SubDivisionTypeList {

    /**
     * XML reads and writes the XmlEnumValue string, not the constant name. Renaming a constant
     * leaves the output unchanged.
     */
    @XmlEnumValue("Department")
    DEPARTMENT("Department"),
    @XmlEnumValue("Division")
    DIVISION("Division"),
    @XmlEnumValue("Branch")
    BRANCH("Branch"),
    @XmlEnumValue("BusinessUnit")
    BUSINESS_UNIT("BusinessUnit"),
    @XmlEnumValue("School")
    SCHOOL("School"),
    @XmlEnumValue("Section")
    SECTION("Section");
    /**
     * These strings must stay identical to the XmlEnumValue strings, or fromValue will disagree
     * with JAXB.
     */
    private final String value;

    SubDivisionTypeList(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * This is an exact, case-sensitive match over the six values. "department" or null throws
     * IllegalArgumentException.
     */
    public static SubDivisionTypeList fromValue(String v) {
        for (SubDivisionTypeList c: SubDivisionTypeList.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
