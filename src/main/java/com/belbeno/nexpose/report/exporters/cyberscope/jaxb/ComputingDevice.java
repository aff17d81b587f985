/*
 * Wraps a ComputingDeviceType as the global ComputingDevice element, the type
 * CircuitType.TerminationDevices lists by element reference.
 */
package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

public class ComputingDevice
    extends JAXBElement<ComputingDeviceType>
{


    /**
     * Must match the XmlElementRef name and namespace in TerminationDevices so JAXB pairs them.
     */
    protected final static QName NAME = new QName("http://scap.nist.gov/schema/asset-identification/1.0", "ComputingDevice");

    public ComputingDevice(ComputingDeviceType value) {
        super(NAME, ((Class) ComputingDeviceType.class), null, value);
    }

    public ComputingDevice() {
        super(NAME, ((Class) ComputingDeviceType.class), null, null);
    }

}
