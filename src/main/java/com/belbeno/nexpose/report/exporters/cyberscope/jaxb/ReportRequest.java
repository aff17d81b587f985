package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://scap.nist.gov/schema/asset-reporting-format/1.0}BaseReportRequestSubstitutionGroup"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "baseReportRequestSubstitutionGroup"
})
@XmlRootElement(name = "ReportRequest", namespace = "http://scap.nist.gov/schema/asset-reporting-format/1.0")
public class ReportRequest {

    // This field is typed as Object, so any mapped value can be set. JAXB writes it under this
    // element name and adds xsi:type when the value's class maps to a schema type other than
    // anyType. The schema requires it, but nothing checks this at marshal time.
    @XmlElement(name = "BaseReportRequestSubstitutionGroup", namespace = "http://scap.nist.gov/schema/asset-reporting-format/1.0", required = true)
    protected Object baseReportRequestSubstitutionGroup;

    /**
	 * Gets the value of the baseReportRequestSubstitutionGroup property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Object }
	 *     
	 */
    public Object getBaseReportRequestSubstitutionGroup() {
        return baseReportRequestSubstitutionGroup;
    }

    /**
	 * Sets the value of the baseReportRequestSubstitutionGroup property.
	 * 
	 */
    public void setBaseReportRequestSubstitutionGroup(Object value) {
        // Passing null leaves the element out of the output.
        baseReportRequestSubstitutionGroup = value;
    }

}
