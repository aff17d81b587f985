package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds a list of asset elements under the reporting-format namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssetIdentificationReferenceType", namespace = "http://scap.nist.gov/schema/asset-reporting-format/1.0", propOrder = {
    "asset"
})
public class AssetIdentificationReferenceType {

    // Each entry keeps its own element name from its wrapper, so one list can mix Asset,
    // ComputingDevice, Circuit and other wrappers. List order is output order.
    @XmlElementRef(name = "Asset", namespace = "http://scap.nist.gov/schema/asset-identification/1.0", type = Asset.class)
    protected List<JAXBElement<? extends AssetType>> asset;

    /**
     * Gets the value of the asset property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the asset property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAsset().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link JAXBElement }{@code <}{@link AssetType }{@code >}
     * {@link JAXBElement }{@code <}{@link AssetType }{@code >}
     * {@link JAXBElement }{@code <}{@link PersonType }{@code >}
     * {@link JAXBElement }{@code <}{@link SystemType }{@code >}
     * {@link JAXBElement }{@code <}{@link SoftwareType }{@code >}
     * {@link JAXBElement }{@code <}{@link OrganizationType }{@code >}
     * {@link JAXBElement }{@code <}{@link NetworkType }{@code >}
     * {@link JAXBElement }{@code <}{@link AssetType }{@code >}
     * {@link JAXBElement }{@code <}{@link ITAssetType }{@code >}
     * {@link JAXBElement }{@code <}{@link ComputingDeviceType }{@code >}
     * {@link JAXBElement }{@code <}{@link CircuitType }{@code >}
     */
    public List<JAXBElement<? extends AssetType>> getAsset() {
        // The list is created on first call, so an untouched object keeps a null field. An empty
        // list writes no Asset elements.
        if (asset == null) {
            asset = new ArrayList<JAXBElement<? extends AssetType>>();
        }
        return this.asset;
    }

}
