/*
 * Wraps a CircuitType as the global Circuit element of the asset-identification namespace.
 */
package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

public class Circuit
    extends JAXBElement<CircuitType>
{

    protected final static QName NAME = new QName("http://scap.nist.gov/schema/asset-identification/1.0", "Circuit");

    public Circuit(CircuitType value) {
        super(NAME, ((Class) CircuitType.class), null, value);
    }

    /**
     * Leaves the value null until JAXB or setValue fills it.
     */
    public Circuit() {
        super(NAME, ((Class) CircuitType.class), null, null);
    }

}
