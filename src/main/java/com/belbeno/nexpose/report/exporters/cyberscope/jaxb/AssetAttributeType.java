package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Pairs one asset element with a required name token. Fields, not accessors, are bound.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssetAttributeType", namespace = "http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", propOrder = {
    "asset"
})
public class AssetAttributeType {

    // The element reference writes whatever element name the wrapper carries. A ComputingDevice
    // wrapper is written as ComputingDevice, not as Asset.
    @XmlElementRef(name = "Asset", namespace = "http://scap.nist.gov/schema/asset-identification/1.0", type = Asset.class)
    protected JAXBElement<? extends AssetType> asset;
    // A null name leaves the attribute out. On reading, CollapsedStringAdapter trims the value and
    // folds inner whitespace runs, so "  web   tier " becomes "web tier". On writing, the string
    // goes out unchanged.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String name;

    /**
     * Gets the value of the asset property.
     *
     * @return possible object is
     *         {@link JAXBElement }{@code <}{@link AssetType }{@code >}
     *         {@link JAXBElement }{@code <}{@link AssetType }{@code >}
     *         {@link JAXBElement }{@code <}{@link PersonType }{@code >}
     *         {@link JAXBElement }{@code <}{@link SystemType }{@code >}
     *         {@link JAXBElement }{@code <}{@link SoftwareType }{@code >}
     *         {@link JAXBElement }{@code <}{@link OrganizationType }{@code >}
     *         {@link JAXBElement }{@code <}{@link NetworkType }{@code >}
     *         {@link JAXBElement }{@code <}{@link AssetType }{@code >}
     *         {@link JAXBElement }{@code <}{@link ITAssetType }{@code >}
     *         {@link JAXBElement }{@code <}{@link ComputingDeviceType }{@code >}
     *         {@link JAXBElement }{@code <}{@link CircuitType }{@code >}
     */
    public JAXBElement<? extends AssetType> getAsset() {
        return asset;
    }

    /**
     * Sets the value of the asset property.
     *
     * @param value allowed object is
     *              {@link JAXBElement }{@code <}{@link AssetType }{@code >}
     *              {@link JAXBElement }{@code <}{@link AssetType }{@code >}
     *              {@link JAXBElement }{@code <}{@link PersonType }{@code >}
     *              {@link JAXBElement }{@code <}{@link SystemType }{@code >}
     *              {@link JAXBElement }{@code <}{@link SoftwareType }{@code >}
     *              {@link JAXBElement }{@code <}{@link OrganizationType }{@code >}
     *              {@link JAXBElement }{@code <}{@link NetworkType }{@code >}
     *              {@link JAXBElement }{@code <}{@link AssetType }{@code >}
     *              {@link JAXBElement }{@code <}{@link ITAssetType }{@code >}
     *              {@link JAXBElement }{@code <}{@link ComputingDeviceType }{@code >}
     *              {@link JAXBElement }{@code <}{@link CircuitType }{@code >}
     */
    public void setAsset(JAXBElement<? extends AssetType> value) {
        // A bare AssetType cannot be passed here; it must be wrapped first, for example new
        // Asset(device) or new ComputingDevice(device). The wrapper decides the element name.
        this.asset = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }

}
