package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Has its own root element, so it can be marshalled on its own as well as inside AssetType.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "location"
})
@XmlRootElement(name = "Locations")
public class Locations {

    // Typed as JAXBElement with an unknown value type, so the compiler checks nothing about
    // entries. The element name written comes from each entry's own QName.
    @XmlElementRef(name = "Location", namespace = "http://scap.nist.gov/schema/asset-identification/1.0", type = JAXBElement.class)
    protected List<JAXBElement<?>> location;

    /**
     * Gets the value of the location property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the location property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLocation().add(newItem);
     * </pre>
     */
    public List<JAXBElement<?>> getLocation() {
        // Created on first call. Add to the returned list, since there is no setter.
        if (location == null) {
            location = new ArrayList<JAXBElement<?>>();
        }
        return this.location;
    }

}
