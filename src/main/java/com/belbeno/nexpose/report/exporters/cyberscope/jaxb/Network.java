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
 *     &lt;extension base="{http://scap.nist.gov/schema/asset-identification/1.0}NetworkType"/&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
public class Network extends JAXBElement<NetworkType> {

    /**
     * The element name every Network instance carries. It must match the Network declaration in
     * ObjectFactory, or marshalled output names a different element than the one unmarshalling
     * expects.
     */
    protected final static QName NAME = new QName("http://scap.nist.gov/schema/asset-identification/1.0", "Network");

    public Network(NetworkType value) {
        super(NAME, NetworkType.class, null, value);
    }

    /**
     * No-argument form that JAXB needs to create the element before it fills in the content. The
     * value stays null until set.
     */
    public Network() {
        super(NAME, NetworkType.class, null, null);
    }

}
