package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Concrete IT asset. DistinguishedName, the CPE entries, Connections and FQDN follow in that
 * order, after the inherited AssetType elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ComputingDeviceType", propOrder = {
    "distinguishedName",
    "cpe",
    "connections",
    "fqdn"
})
public class ComputingDeviceType
    extends ITAssetType
{

    @XmlElement(name = "DistinguishedName")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String distinguishedName;
    // One CPE element per list entry. The adapter applies to each string, so every value read has
    // its whitespace trimmed and collapsed.
    @XmlElement(name = "CPE")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected List<String> cpe;
    @XmlElement(name = "Connections")
    protected ComputingDeviceType.Connections connections;
    // Whitespace is collapsed on reading, as for the token fields, though no schema type is given
    // here. On writing, the string is sent unchanged.
    @XmlElement(name = "FQDN")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String fqdn;

    /**
     * Gets the value of the distinguishedName property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getDistinguishedName() {
        return distinguishedName;
    }

    /**
     * Sets the value of the distinguishedName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDistinguishedName(String value) {
        this.distinguishedName = value;
    }

    /**
     * Gets the value of the cpe property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the cpe property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCPE().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getCPE() {
        // Created on first call. Add values to the returned list, since CPE has no setter.
        if (cpe == null) {
            cpe = new ArrayList<String>();
        }
        return this.cpe;
    }

    /**
     * Gets the value of the connections property.
     *
     * @return possible object is
     *         {@link ComputingDeviceType.Connections }
     */
    public ComputingDeviceType.Connections getConnections() {
        return connections;
    }

    /**
     * Sets the value of the connections property.
     *
     * @param value allowed object is
     *              {@link ComputingDeviceType.Connections }
     */
    public void setConnections(ComputingDeviceType.Connections value) {
        this.connections = value;
    }

    /**
     * Gets the value of the fqdn property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getFQDN() {
        return fqdn;
    }

    /**
     * Sets the value of the fqdn property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFQDN(String value) {
        this.fqdn = value;
    }

    // The schema requires at least one Connection. An empty list still writes an empty Connections
    // element, so either fill it or leave connections null.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "connection"
    })
    public static class Connections {

        @XmlElement(name = "Connection", required = true)
        protected List<NetworkInterfaceType> connection;

        /**
         * Gets the value of the connection property.
         * <p/>
         * <p/>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the connection property.
         * <p/>
         * <p/>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getConnection().add(newItem);
         * </pre>
         * <p/>
         * <p/>
         * Objects of the following type(s) are allowed in the list
         * {@link NetworkInterfaceType }
         */
        public List<NetworkInterfaceType> getConnection() {
            // The first call on a fresh object stores an empty list, and later calls return that
            // same instance.
            if (connection == null) {
                connection = new ArrayList<NetworkInterfaceType>();
            }
            return this.connection;
        }

    }
}
