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
 *     &lt;extension base="{urn:oasis:names:tc:ciq:xnl:3}OrganisationNameType"/&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
public class OrganisationName extends JAXBElement<OrganisationNameType> {

    /**
     * This element lives in the CIQ xnl namespace, not the SCAP asset-identification namespace
     * used by Network and Organization.
     */
    protected final static QName NAME = new QName("urn:oasis:names:tc:ciq:xnl:3", "OrganisationName");

    public OrganisationName(OrganisationNameType value) {
        super(NAME, OrganisationNameType.class, null, value);
    }

    /**
     * No-argument form that JAXB needs for instantiation. The content stays null until set.
     */
    public OrganisationName() {
        super(NAME, OrganisationNameType.class, null, null);
    }

}
