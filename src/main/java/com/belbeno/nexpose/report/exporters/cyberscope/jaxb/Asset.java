/*
 * Wraps an AssetType as the named Asset element, the form that AssetAttributeType and
 * AssetIdentificationReferenceType reference.
 */
package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

public class Asset
    extends JAXBElement<AssetType>
{

    protected final static QName NAME = new QName("http://scap.nist.gov/schema/asset-identification/1.0", "Asset");

    public Asset(AssetType value) {
        // Null scope makes the element global.
        super(NAME, ((Class) AssetType.class), null, value);
    }

    public Asset() {
        super(NAME, ((Class) AssetType.class), null, null);
    }

}
