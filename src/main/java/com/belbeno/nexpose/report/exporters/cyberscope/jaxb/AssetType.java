package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Abstract, so only a subclass can be created or marshalled. propOrder writes the CanonicalID
 * entries, then Locations, then ExtendedInformation. The see-also list makes a context built from
 * AssetType also know OrganizationType, ITAssetType and PersonType.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssetType", propOrder = {
    "canonicalID",
    "locations",
    "extendedInformation"
})
@XmlSeeAlso({
    OrganizationType.class,
    ITAssetType.class,
    PersonType.class
})
public abstract class AssetType {

    // Repeated element: each list entry becomes one CanonicalID element, in list order.
    @XmlElement(name = "CanonicalID")
    protected List<CanonicalID> canonicalID;
    @XmlElement(name = "Locations")
    protected Locations locations;
    @XmlElement(name = "ExtendedInformation")
    protected ExtendedInformation extendedInformation;

    /**
     * Gets the value of the canonicalID property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the canonicalID property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCanonicalID().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link CanonicalID }
     */
    public List<CanonicalID> getCanonicalID() {
        // Created on first call, so the getter never returns null. An empty list writes nothing.
        if (canonicalID == null) {
            canonicalID = new ArrayList<CanonicalID>();
        }
        return this.canonicalID;
    }

    /**
     * Gets the value of the locations property.
     *
     * @return possible object is
     *         {@link Locations }
     */
    public Locations getLocations() {
        return locations;
    }

    /**
     * Sets the value of the locations property.
     *
     * @param value allowed object is
     *              {@link Locations }
     */
    public void setLocations(Locations value) {
        this.locations = value;
    }

    /**
     * Gets the value of the extendedInformation property.
     *
     * @return possible object is
     *         {@link AssetType.ExtendedInformation }
     */
    public AssetType.ExtendedInformation getExtendedInformation() {
        return extendedInformation;
    }

    /**
     * Sets the value of the extendedInformation property.
     *
     * @param value allowed object is
     *              {@link AssetType.ExtendedInformation }
     */
    public void setExtendedInformation(AssetType.ExtendedInformation value) {
        this.extendedInformation = value;
    }

    // Wraps exactly one required child. The field type is Object, so any value the context can
    // bind is accepted, and a null value omits the child.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "baseExtendedInformationSubstituationGroup"
    })
    public static class ExtendedInformation {

        @XmlElement(name = "BaseExtendedInformationSubstituationGroup", required = true)
        protected Object baseExtendedInformationSubstituationGroup;

        /**
         * Gets the value of the baseExtendedInformationSubstituationGroup property.
         *
         * @return possible object is
         *         {@link Object }
         */
        public Object getBaseExtendedInformationSubstituationGroup() {
            return baseExtendedInformationSubstituationGroup;
        }

        /**
         * Sets the value of the baseExtendedInformationSubstituationGroup property.
         *
         * @param value allowed object is
         *              {@link Object }
         */
        public void setBaseExtendedInformationSubstituationGroup(Object value) {
            this.baseExtendedInformationSubstituationGroup = value;
        }

    }
}
