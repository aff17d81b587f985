/*
 * Wraps a DataPointType as the global DataPoint element of the lightweight asset summary results
 * namespace.
 */
package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

public class DataPoint
    extends JAXBElement<DataPointType>
{

    protected final static QName NAME = new QName("http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", "DataPoint");

    public DataPoint(DataPointType value) {
        super(NAME, ((Class) DataPointType.class), null, value);
    }

    /**
     * The no-argument form leaves the value null for JAXB to fill during unmarshalling.
     */
    public DataPoint() {
        super(NAME, ((Class) DataPointType.class), null, null);
    }

}
