package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{http://scap.nist.gov/schema/asset-identification/1.0}OrganizationType"/&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
public class Organization extends JAXBElement<OrganizationType> {

    /**
     * The element name for Organization wrappers. It must match the ObjectFactory declaration,
     * where Organization substitutes for Asset.
     */
    protected final static QName NAME = new QName("http://scap.nist.gov/schema/asset-identification/1.0", "Organization");

    public Organization(OrganizationType value) {
        super(NAME, OrganizationType.class, null, value);
    }

    /**
     * No-argument form that JAXB needs for instantiation. The value stays null until set.
     */
    public Organization() {
        super(NAME, OrganizationType.class, null, null);
    }

}
