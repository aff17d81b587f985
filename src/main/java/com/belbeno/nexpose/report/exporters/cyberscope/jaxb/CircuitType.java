package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Concrete IT asset. Its CircuitName, TerminationDevices, ServiceProvider and
 * NetworkTerminationPoints elements follow in that order, after the elements inherited from
 * AssetType.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CircuitType", propOrder = {
    "circuitName",
    "terminationDevices",
    "serviceProvider",
    "networkTerminationPoints"
})
public class CircuitType
    extends ITAssetType
{

    // Token value. On reading, outer whitespace is dropped and inner runs are folded to one space,
    // so " T1  line " reads as "T1 line". On writing, the value is sent as set.
    @XmlElement(name = "CircuitName")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String circuitName;
    @XmlElement(name = "TerminationDevices")
    protected TerminationDevices terminationDevices;
    // This is a plain typed element, not an element reference, so it is always written as
    // ServiceProvider whatever the value's class.
    @XmlElement(name = "ServiceProvider")
    protected OrganizationType serviceProvider;
    @XmlElement(name = "NetworkTerminationPoints")
    protected NetworkTerminationPoints networkTerminationPoints;

    /**
     * Gets the value of the circuitName property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getCircuitName() {
        return circuitName;
    }

    /**
     * Sets the value of the circuitName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCircuitName(String value) {
        this.circuitName = value;
    }

    /**
     * Gets the value of the terminationDevices property.
     *
     * @return possible object is
     *         {@link CircuitType.TerminationDevices }
     */
    public CircuitType.TerminationDevices getTerminationDevices() {
        return terminationDevices;
    }

    /**
     * Sets the value of the terminationDevices property.
     *
     * @param value allowed object is
     *              {@link CircuitType.TerminationDevices }
     */
    public void setTerminationDevices(CircuitType.TerminationDevices value) {
        this.terminationDevices = value;
    }

    /**
     * Gets the value of the serviceProvider property.
     *
     * @return possible object is
     *         {@link OrganizationType }
     */
    public OrganizationType getServiceProvider() {
        return serviceProvider;
    }

    /**
     * Sets the value of the serviceProvider property.
     *
     * @param value allowed object is
     *              {@link OrganizationType }
     */
    public void setServiceProvider(OrganizationType value) {
        this.serviceProvider = value;
    }

    /**
     * Gets the value of the networkTerminationPoints property.
     *
     * @return possible object is
     *         {@link CircuitType.NetworkTerminationPoints }
     */
    public CircuitType.NetworkTerminationPoints getNetworkTerminationPoints() {
        return networkTerminationPoints;
    }

    /**
     * Sets the value of the networkTerminationPoints property.
     *
     * @param value allowed object is
     *              {@link CircuitType.NetworkTerminationPoints }
     */
    public void setNetworkTerminationPoints(CircuitType.NetworkTerminationPoints value) {
        this.networkTerminationPoints = value;
    }

    // Groups the devices at the circuit ends. Each entry is a ComputingDevice wrapper and is
    // written under that wrapper's element name.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "computingDevice"
    })
    public static class TerminationDevices {

        @XmlElementRef(name = "ComputingDevice", namespace = "http://scap.nist.gov/schema/asset-identification/1.0", type = ComputingDevice.class)
        protected List<ComputingDevice> computingDevice;

        /**
         * Gets the value of the computingDevice property.
         * <p/>
         * <p/>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the computingDevice property.
         * <p/>
         * <p/>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getComputingDevice().add(newItem);
         * </pre>
         * <p/>
         * <p/>
         * Objects of the following type(s) are allowed in the list
         * {@link ComputingDevice }
         */
        public List<ComputingDevice> getComputingDevice() {
            // Created on first call. An empty list still leaves a childless TerminationDevices
            // element if the holder itself is set on the circuit.
            if (computingDevice == null) {
                computingDevice = new ArrayList<ComputingDevice>();
            }
            return this.computingDevice;
        }

    }

    // Same pattern for the network end points, using Network wrappers.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "network"
    })
    public static class NetworkTerminationPoints {

        @XmlElementRef(name = "Network", namespace = "http://scap.nist.gov/schema/asset-identification/1.0", type = Network.class)
        protected List<Network> network;

        /**
         * Gets the value of the network property.
         * <p/>
         * <p/>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the network property.
         * <p/>
         * <p/>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getNetwork().add(newItem);
         * </pre>
         * <p/>
         * <p/>
         * Objects of the following type(s) are allowed in the list
         * {@link Network }
         */
        public List<Network> getNetwork() {
            // Created on first call, so callers add to the returned list instead of replacing it.
            if (network == null) {
                network = new ArrayList<Network>();
            }
            return this.network;
        }

    }
}
