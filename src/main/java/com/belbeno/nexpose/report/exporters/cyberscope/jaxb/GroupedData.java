/*
 * Wraps a GroupedDataType as the global GroupedData element that DataPointType and GroupedDataType
 * list, so groups nest.
 */
package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

public class GroupedData
    extends JAXBElement<GroupedDataType>
{

    protected final static QName NAME = new QName("http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", "GroupedData");

    public GroupedData(GroupedDataType value) {
        // Null scope keeps it global, unlike GroupedDataType's own wrappers.
        super(NAME, ((Class) GroupedDataType.class), null, value);
    }

    public GroupedData() {
        super(NAME, ((Class) GroupedDataType.class), null, null);
    }

}
