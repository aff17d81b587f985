package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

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
 *         &lt;element ref="{http://scap.nist.gov/schema/asset-reporting-format/1.0}Report" maxOccurs="unbounded"/>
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
    "report"
})
@XmlRootElement(name = "ReportInformation", namespace = "http://scap.nist.gov/schema/asset-reporting-format/1.0")
public class ReportInformation {

    // This class is the document root. required=true shapes the schema only: marshalling does not
    // check it unless a Schema is set on the Marshaller. An empty list therefore writes a
    // ReportInformation with no Report children, which the schema rejects.
    @XmlElement(name = "Report", namespace = "http://scap.nist.gov/schema/asset-reporting-format/1.0", required = true)
    protected List<Report> report;

    /**
	 * Gets the value of the report property.
	 * 
	 * <p>This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will be present inside
	 * the JAXB object. This is why there is not a <CODE>set</CODE> method for the report property.
	 * 
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getReport().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link ReportInformation.Report }
	 * 
	 * 
	 */
    public List<Report> getReport() {
        // The list is created on first access. Callers add reports through this live list.
        if (report == null) {
            report = new ArrayList<Report>();
        }
        return this.report;
    }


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
	 *         &lt;element ref="{http://scap.nist.gov/schema/asset-reporting-format/1.0}ReportMetadata"/>
	 *         &lt;element ref="{http://scap.nist.gov/schema/asset-reporting-format/1.0}Source" minOccurs="0"/>
	 *         &lt;element ref="{http://scap.nist.gov/schema/asset-reporting-format/1.0}ReportPayloads"/>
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
        "reportMetadata",
        "source",
        "reportPayloads"
    })
    public static class Report {

        // The schema requires these children in this order: ReportMetadata, an optional Source,
        // then ReportPayloads. A null here simply omits the element; nothing checks it before
        // output.
        @XmlElement(name = "ReportMetadata", namespace = "http://scap.nist.gov/schema/asset-reporting-format/1.0", required = true)
        protected ReportMetadata reportMetadata;
        // Source is optional, and a null value omits it.
        @XmlElement(name = "Source", namespace = "http://scap.nist.gov/schema/asset-reporting-format/1.0")
        protected AssetIdentificationReferenceType source;
        // ReportPayloads is required like ReportMetadata. To be schema-valid it must hold at least
        // one ReportPayload.
        @XmlElement(name = "ReportPayloads", namespace = "http://scap.nist.gov/schema/asset-reporting-format/1.0", required = true)
        protected ReportPayloads reportPayloads;

        /**
		 * Gets the value of the reportMetadata property.
		 * 
		 * @return
		 *     possible object is
		 *     {@link ReportMetadata }
		 *     
		 */
        public ReportMetadata getReportMetadata() {
            return reportMetadata;
        }

        /**
		 * Sets the value of the reportMetadata property.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link ReportMetadata }
		 *     
		 */
        public void setReportMetadata(ReportMetadata value) {
            reportMetadata = value;
        }

        /**
		 * Gets the value of the source property.
		 * 
		 * @return
		 *     possible object is
		 *     {@link AssetIdentificationReferenceType }
		 *     
		 */
        public AssetIdentificationReferenceType getSource() {
            return source;
        }

        /**
		 * Sets the value of the source property.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link AssetIdentificationReferenceType }
		 *     
		 */
        public void setSource(AssetIdentificationReferenceType value) {
            source = value;
        }

        /**
		 * Gets the value of the reportPayloads property.
		 * 
		 * @return
		 *     possible object is
		 *     {@link ReportPayloads }
		 *     
		 */
        public ReportPayloads getReportPayloads() {
            return reportPayloads;
        }

        /**
		 * Sets the value of the reportPayloads property.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link ReportPayloads }
		 *     
		 */
        public void setReportPayloads(ReportPayloads value) {
            reportPayloads = value;
        }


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
		 *         &lt;element ref="{http://scap.nist.gov/schema/asset-reporting-format/1.0}ReportPayload" maxOccurs="unbounded"/>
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
            "reportPayload"
        })
        public static class ReportPayloads {

            // The schema requires at least one payload. An empty list still marshals, with no
            // ReportPayload children.
            @XmlElement(name = "ReportPayload", namespace = "http://scap.nist.gov/schema/asset-reporting-format/1.0", required = true)
            protected List<ReportPayload> reportPayload;

            /**
			 * Gets the value of the reportPayload property.
			 * 
			 * <p>This accessor method returns a reference to the live list, not a
			 * snapshot. Therefore any modification you make to the returned list will be present inside
			 * the JAXB object. This is why there is not a <CODE>set</CODE> method for the reportPayload property.
			 * 
			 * <p>For example, to add a new item, do as follows:
			 * <pre>
			 *    getReportPayload().add(newItem);
			 * </pre>
			 * 
			 * 
			 * <p>Objects of the following type(s) are allowed in the list
			 * {@link ReportInformation.Report.ReportPayloads.ReportPayload }
			 * 
			 * 
			 */
            public List<ReportPayload> getReportPayload() {
                // Null and empty both produce no ReportPayload elements.
                if (reportPayload == null) {
                    reportPayload = new ArrayList<ReportPayload>();
                }
                return this.reportPayload;
            }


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
			 *         &lt;any/>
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
                "any"
            })
            public static class ReportPayload {

                // This field holds exactly one child element of any name. With lax=true,
                // unmarshalling turns elements known to the JAXBContext into bound objects or
                // JAXBElements and leaves the rest as DOM Elements. For marshalling, the value
                // must be one of those kinds.
                @XmlAnyElement(lax = true)
                protected Object any;

                /**
				 * Gets the value of the any property.
				 * 
				 * @return
				 *     possible object is
				 *     {@link Object }
				 *     
				 */
                public Object getAny() {
                    return any;
                }

                /**
				 * Sets the value of the any property.
				 * 
				 * @param value
				 *     allowed object is
				 *     {@link Object }
				 *     
				 */
                public void setAny(Object value) {
                    // Any Object is accepted here. A value JAXB cannot map fails only when the
                    // report is marshalled.
                    any = value;
                }

            }

        }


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
		 *         &lt;element ref="{http://scap.nist.gov/schema/asset-reporting-format/1.0}DateTime"/>
		 *         &lt;element ref="{http://scap.nist.gov/schema/asset-reporting-format/1.0}Tool" minOccurs="0"/>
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
            "dateTime",
            "tool"
        })
        public static class ReportMetadata {

            // DateTime is the required report timestamp, typed as xs:dateTime. A null value omits
            // it without error at marshal time.
            @XmlElement(name = "DateTime", namespace = "http://scap.nist.gov/schema/asset-reporting-format/1.0", required = true)
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar dateTime;
            // Tool is optional, and a null value omits the Tool element.
            @XmlElement(name = "Tool", namespace = "http://scap.nist.gov/schema/asset-reporting-format/1.0")
            protected ReportInformation.Report.ReportMetadata.Tool tool;

            /**
			 * Gets the value of the dateTime property.
			 * 
			 * @return
			 *     possible object is
			 *     {@link XMLGregorianCalendar }
			 *     
			 */
            public XMLGregorianCalendar getDateTime() {
                return dateTime;
            }

            /**
			 * Sets the value of the dateTime property.
			 * 
			 * @param value
			 *     allowed object is
			 *     {@link XMLGregorianCalendar }
			 *     
			 */
            public void setDateTime(XMLGregorianCalendar value) {
                dateTime = value;
            }

            /**
			 * Gets the value of the tool property.
			 * 
			 * @return
			 *     possible object is
			 *     {@link ReportMetadata.Tool }
			 *     
			 */
            public ReportInformation.Report.ReportMetadata.Tool getTool() {
                return tool;
            }

            /**
			 * Sets the value of the tool property.
			 * 
			 * @param value
			 *     allowed object is
			 *     {@link ReportMetadata.Tool }
			 *     
			 */
            public void setTool(ReportInformation.Report.ReportMetadata.Tool value) {
                tool = value;
            }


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
			 *         &lt;element ref="{http://scap.nist.gov/schema/asset-identification/1.0}Software" maxOccurs="unbounded"/>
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
                "software"
            })
            public static class Tool {

                // Each entry is a Software wrapper, so its element name comes from Software.NAME
                // in the asset-identification namespace. The schema requires at least one entry
                // whenever Tool is present.
                @XmlElementRef(name = "Software", namespace = "http://scap.nist.gov/schema/asset-identification/1.0", type = Software.class)
                protected List<Software> software;

                /**
				 * Gets the value of the software property.
				 * 
				 * <p>This accessor method returns a reference to the live list, not a
				 * snapshot. Therefore any modification you make to the returned list will be present inside
				 * the JAXB object. This is why there is not a <CODE>set</CODE> method for the software property.
				 * 
				 * <p>For example, to add a new item, do as follows:
				 * <pre>
				 *    getSoftware().add(newItem);
				 * </pre>
				 * 
				 * 
				 * <p>Objects of the following type(s) are allowed in the list
				 * {@link Software }
				 * 
				 * 
				 */
                public List<Software> getSoftware() {
                    // The list is created on first access. An empty list writes a Tool with no
                    // Software children.
                    if (software == null) {
                        software = new ArrayList<Software>();
                    }
                    return this.software;
                }

            }

        }

    }

}
