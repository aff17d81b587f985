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
 * Two or more NetworkInterface objects implies a multi-homed network asset.

<p>Java class for NetworkInterfaceType complex type.

 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkInterfaceType", propOrder = {
    "ipAddress",
    "macAddress",
    "url",
    "subnetMask",
    "defaultRoute"
})
public class NetworkInterfaceType {

	// JAXB writes these elements in propOrder order, not in field order. Renaming a field without
	// updating propOrder makes the JAXBContext reject the class.
	@XmlElement(name = "IPAddress")
	protected IPAddressType ipAddress;
	// CollapsedStringAdapter trims and collapses whitespace runs when unmarshalling, so a MAC
	// address read back may differ in spacing from the source text.
	@XmlElement(name = "MACAddress")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	protected String macAddress;
	@XmlElement(name = "URL")
	@XmlSchemaType(name = "anyURI")
	protected List<String> url;
	@XmlElement(name = "SubnetMask")
	protected IPAddressType subnetMask;
	@XmlElement(name = "DefaultRoute")
	protected IPAddressType defaultRoute;

	/**
	 * Gets the value of the ipAddress property.
	 */
	public IPAddressType getIPAddress() {
		return this.ipAddress;
	}

	/**
	 * Sets the value of the ipAddress property.
	 */
	public void setIPAddress(final IPAddressType value) {
		this.ipAddress = value;
	}

	/**
	 * Gets the value of the macAddress property.
	 */
	public String getMACAddress() {
		return this.macAddress;
	}

	/**
	 * Sets the value of the macAddress property.
	 */
	public void setMACAddress(final String value) {
		this.macAddress = value;
	}

	/**
	 * Gets the value of the url property.
	 */
	public List<String> getURL() {
		// The list is created on first access and there is no setter. Callers add URLs to the
		// returned live list. If the getter is never called, the field stays null and no URL
		// elements are written.
		if (this.url == null) {
			this.url = new ArrayList<>();
		}
		return this.url;
	}

	/**
	 * Gets the value of the subnetMask property.
	 */
	public IPAddressType getSubnetMask() {
		return this.subnetMask;
	}

	/**
	 * Sets the value of the subnetMask property.
	 */
	public void setSubnetMask(final IPAddressType value) {
		this.subnetMask = value;
	}

	/**
	 * Gets the value of the defaultRoute property.
	 */
	public IPAddressType getDefaultRoute() {
		return this.defaultRoute;
	}

	/**
	 * Sets the value of the defaultRoute property.
	 */
	public void setDefaultRoute(final IPAddressType value) {
		this.defaultRoute = value;
	}

}
