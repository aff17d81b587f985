package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

/**
 * <p>Java class for the SummaryReport element.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;elementDecl name="SummaryReport" type="{http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0}SummaryReportType"/>
 * </pre>
 * 
 * 
 */
public class SummaryReport
    extends JAXBElement<SummaryReportType>
{

    /**
     * This element is in the lightweight-asset-summary-results namespace, not the package default
     * namespace.
     */
    protected final static QName NAME = new QName("http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", "SummaryReport");;

    public SummaryReport(SummaryReportType value) {
        super(NAME, SummaryReportType.class, null, value);
    }

    /**
     * The wrapped SummaryReportType stays null until setValue is called.
     */
    public SummaryReport() {
        super(NAME, SummaryReportType.class, null, null);
    }

}
