package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

/**
 * <p>Java class for the System element.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;elementDecl name="System" type="{http://scap.nist.gov/schema/asset-identification/1.0}SystemType"/>
 * </pre>
 * 
 * 
 */
public class System
    extends JAXBElement<SystemType>
{

    /**
     * Within this package the simple name System refers to this class, not java.lang.System. Code
     * in this package must write java.lang.System explicitly.
     */
    protected final static QName NAME = new QName("http://scap.nist.gov/schema/asset-identification/1.0", "System");;

    public System(SystemType value) {
        super(NAME, SystemType.class, null, value);
    }

    public System() {
        super(NAME, SystemType.class, null, null);
    }

}
