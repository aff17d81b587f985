package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is the root element. propOrder fixes the output order as ReportRequest, Subject, then
 * ReportInformation, whatever order the fields are declared in.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "reportRequest",
    "subject",
    "reportInformation"
})
@XmlRootElement(name = "AssetReport", namespace = "http://scap.nist.gov/schema/asset-reporting-format/1.0")
public class AssetReport {

    // Optional: a null value omits the element.
    @XmlElement(name = "ReportRequest", namespace = "http://scap.nist.gov/schema/asset-reporting-format/1.0")
    protected ReportRequest reportRequest;
    // Bound by element reference to the Subject class rather than by this field's name.
    @XmlElementRef(name = "Subject", namespace = "http://scap.nist.gov/schema/asset-reporting-format/1.0", type = Subject.class)
    protected Subject subject;
    // The schema requires this element, but nothing here checks it: a null field simply produces
    // no ReportInformation element.
    @XmlElement(name = "ReportInformation", namespace = "http://scap.nist.gov/schema/asset-reporting-format/1.0", required = true)
    protected ReportInformation reportInformation;

    /**
     * Gets the value of the reportRequest property.
     *
     * @return possible object is
     *         {@link ReportRequest }
     */
    public ReportRequest getReportRequest() {
        return reportRequest;
    }

    /**
     * Sets the value of the reportRequest property.
     *
     * @param value allowed object is
     *              {@link ReportRequest }
     */
    public void setReportRequest(ReportRequest value) {
        this.reportRequest = value;
    }

    /**
     * Gets the value of the subject property.
     *
     * @return possible object is
     *         {@link Subject }
     */
    public Subject getSubject() {
        return subject;
    }

    /**
     * Sets the value of the subject property.
     *
     * @param value allowed object is
     *              {@link Subject }
     */
    public void setSubject(Subject value) {
        this.subject = value;
    }

    /**
     * Gets the value of the reportInformation property.
     *
     * @return possible object is
     *         {@link ReportInformation }
     */
    public ReportInformation getReportInformation() {
        return reportInformation;
    }

    /**
     * Sets the value of the reportInformation property.
     *
     * @param value allowed object is
     *              {@link ReportInformation }
     */
    public void setReportInformation(ReportInformation value) {
        this.reportInformation = value;
    }

}
