package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for SummaryReportType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SummaryReportType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0}DataPoint" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="id" use="required" type="{http://www.w3.org/2001/XMLSchema}token" />
 *       &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}token" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SummaryReportType", namespace = "http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", propOrder = {
    "dataPoint"
})
public class SummaryReportType {

    // XmlType names its own namespace, which overrides the package default. Each DataPoint takes
    // its element name from the DataPoint mapping. The schema requires at least one DataPoint.
    @XmlElementRef(name = "DataPoint", namespace = "http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", type = DataPoint.class)
    protected List<DataPoint> dataPoint;
    // The schema requires the id attribute, but a null id is simply left out when marshalling. The
    // attribute is unqualified because the package sets no attribute form. Whitespace is collapsed
    // on read only.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String id;
    // Like id, version is required by the schema but omitted when null, and it is collapsed on
    // read.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String version;

    /**
	 * Gets the value of the dataPoint property.
	 * 
	 * <p>This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will be present inside
	 * the JAXB object. This is why there is not a <CODE>set</CODE> method for the dataPoint property.
	 * 
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getDataPoint().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link DataPoint }
	 * 
	 * 
	 */
    public List<DataPoint> getDataPoint() {
        // The list is created on first access. An empty list writes no DataPoint elements.
        if (dataPoint == null) {
            dataPoint = new ArrayList<DataPoint>();
        }
        return this.dataPoint;
    }

    /**
	 * Gets the value of the id property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
    public String getId() {
        return id;
    }

    /**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
    public void setId(String value) {
        id = value;
    }

    /**
	 * Gets the value of the version property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
    public String getVersion() {
        return version;
    }

    /**
	 * Sets the value of the version property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
    public void setVersion(String value) {
        version = value;
    }

}
