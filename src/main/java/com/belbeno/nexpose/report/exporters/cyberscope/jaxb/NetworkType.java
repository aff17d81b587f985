package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.NormalizedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This group of fields describes information relevant to the logical topology of the asset. 
 *  The functional description and role within the asset infrastructure.

<p>Java class for NetworkType complex type.

<p>The following schema fragment specifies the expected content contained within this class.

<pre>
&lt;complexType name="NetworkType"&gt;
  &lt;complexContent&gt;
    &lt;extension base="{http://scap.nist.gov/schema/asset-identification/1.0}ITAssetType"&gt;
      &lt;sequence&gt;
        &lt;element ref="{http://scap.nist.gov/schema/asset-identification/1.0}NetworkName" minOccurs="0"/&gt;
        &lt;element name="IPNetRange" minOccurs="0"&gt;
          &lt;complexType&gt;
            &lt;complexContent&gt;
              &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
                &lt;sequence&gt;
                  &lt;element ref="{http://scap.nist.gov/schema/asset-identification/1.0}IPNetRangeStart"/&gt;
                  &lt;element ref="{http://scap.nist.gov/schema/asset-identification/1.0}IPNetRangeEnd"/&gt;
                &lt;/sequence&gt;
              &lt;/restriction&gt;
            &lt;/complexContent&gt;
          &lt;/complexType&gt;
        &lt;/element&gt;
        &lt;element ref="{http://scap.nist.gov/schema/asset-identification/1.0}CIDR" minOccurs="0"/&gt;
      &lt;/sequence&gt;
    &lt;/extension&gt;
  &lt;/complexContent&gt;
&lt;/complexType&gt;
</pre>

 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkType", propOrder = {
    "networkName",
    "ipNetRange",
    "cidr"
})
public class NetworkType
    extends ITAssetType {

	// NormalizedStringAdapter turns tabs, carriage returns and line feeds into spaces on
	// unmarshal. Unlike CIDR, it does not trim or collapse runs of spaces.
	@XmlElement(name = "NetworkName")
	@XmlJavaTypeAdapter(NormalizedStringAdapter.class)
	@XmlSchemaType(name = "normalizedString")
	protected String networkName;
	// Optional. When present, it must hold both a start and an end address, in that order.
	@XmlElement(name = "IPNetRange")
	protected IPNetRange ipNetRange;
	// Collapsed like MACAddress, so surrounding and repeated whitespace is dropped when reading.
	// The text is stored as given, with no parsing of the prefix length.
	@XmlElement(name = "CIDR")
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	protected String cidr;

	/**
	 * Gets the value of the networkName property.
	 */
	public String getNetworkName() {
		return this.networkName;
	}

	/**
	 * Sets the value of the networkName property.
	 */
	public void setNetworkName(final String value) {
		this.networkName = value;
	}

	/**
	 * Gets the value of the ipNetRange property.
	 */
	public IPNetRange getIPNetRange() {
		return this.ipNetRange;
	}

	/**
	 * Sets the value of the ipNetRange property.
	 */
	public void setIPNetRange(final IPNetRange value) {
		this.ipNetRange = value;
	}

	/**
	 * Gets the value of the cidr property.
	 */
	public String getCIDR() {
		return this.cidr;
	}

	/**
	 * Sets the value of the cidr property.
	 */
	public void setCIDR(final String value) {
		this.cidr = value;
	}

    // Bound to an anonymous schema type (name ""), so it has no type name of its own and exists
    // only inside NetworkType. ObjectFactory.createNetworkTypeIPNetRange creates it.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "ipNetRangeStart",
        "ipNetRangeEnd"
    })
    public static class IPNetRange {

        // required = true describes the schema only. Without a schema set on the marshaller, a
        // null start is not rejected; the element is simply left out.
        @XmlElement(name = "IPNetRangeStart", required = true)
        protected IPAddressType ipNetRangeStart;
        @XmlElement(name = "IPNetRangeEnd", required = true)
        protected IPAddressType ipNetRangeEnd;

        /**
         * Gets the value of the ipNetRangeStart property.
         */
        public IPAddressType getIPNetRangeStart() {
            return ipNetRangeStart;
        }

        /**
         * Sets the value of the ipNetRangeStart property.
         */
        public void setIPNetRangeStart(IPAddressType value) {
            this.ipNetRangeStart = value;
        }

        /**
         * Gets the value of the ipNetRangeEnd property.
         */
        public IPAddressType getIPNetRangeEnd() {
            return ipNetRangeEnd;
        }

        /**
         * Sets the value of the ipNetRangeEnd property.
         */
        public void setIPNetRangeEnd(IPAddressType value) {
            this.ipNetRangeEnd = value;
        }

    }
}
