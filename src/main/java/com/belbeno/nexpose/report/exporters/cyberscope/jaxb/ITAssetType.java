/*
 * Abstract layer between AssetType and IT asset kinds; adds no fields.
 */
package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * XmlSeeAlso lists the subclasses so JAXB binds them whenever this type is bound.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ITAssetType")
@XmlSeeAlso({
    CircuitType.class,
    SoftwareType.class,
    ComputingDeviceType.class,
    NetworkType.class,
    SystemType.class
})
public abstract class ITAssetType
    extends AssetType
{


}
