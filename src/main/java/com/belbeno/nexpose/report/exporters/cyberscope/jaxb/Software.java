package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

/**
 * <p>Java class for the Software element.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;elementDecl name="Software" type="{http://scap.nist.gov/schema/asset-identification/1.0}SoftwareType"/>
 * </pre>
 * 
 * 
 */
public class Software
    extends JAXBElement<SoftwareType>
{

    /**
     * This is the element name for Software wrappers; the Tool software list is written under it.
     */
    protected final static QName NAME = new QName("http://scap.nist.gov/schema/asset-identification/1.0", "Software");;

    public Software(SoftwareType value) {
        super(NAME, SoftwareType.class, null, value);
    }

    /**
     * The wrapped SoftwareType stays null until setValue is called.
     */
    public Software() {
        super(NAME, SoftwareType.class, null, null);
    }

}
