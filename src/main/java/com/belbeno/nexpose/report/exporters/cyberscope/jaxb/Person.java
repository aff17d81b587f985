package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

/**
 * <p>Java class for the Person element.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;elementDecl name="Person" type="{http://scap.nist.gov/schema/asset-identification/1.0}PersonType"/>
 * </pre>
 * 
 * 
 */
public class Person
    extends JAXBElement<PersonType>
{

    /**
     * Every Person wrapper is written under this element name in the asset-identification
     * namespace.
     */
    protected final static QName NAME = new QName("http://scap.nist.gov/schema/asset-identification/1.0", "Person");;

    public Person(PersonType value) {
        super(NAME, PersonType.class, null, value);
    }

    /**
     * The wrapped PersonType stays null until setValue is called.
     */
    public Person() {
        super(NAME, PersonType.class, null, null);
    }

}
