package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

/**
 * <p>Java class for the Subject element.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;elementDecl name="Subject" type="{http://scap.nist.gov/schema/asset-reporting-format/1.0}AssetIdentificationReferenceType"/>
 * </pre>
 * 
 * 
 */
public class Subject
    extends JAXBElement<AssetIdentificationReferenceType>
{

    /**
     * Unlike Person and Software, this element lives in the asset-reporting-format namespace. It
     * wraps the same reference type as the Source of a Report.
     */
    protected final static QName NAME = new QName("http://scap.nist.gov/schema/asset-reporting-format/1.0", "Subject");;

    public Subject(AssetIdentificationReferenceType value) {
        super(NAME, AssetIdentificationReferenceType.class, null, value);
    }

    /**
     * The wrapped reference stays null until setValue is called.
     */
    public Subject() {
        super(NAME, AssetIdentificationReferenceType.class, null, null);
    }

}
