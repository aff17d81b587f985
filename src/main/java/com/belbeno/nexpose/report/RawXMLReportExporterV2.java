/*
 * Raw XML exporter variant that reports its XML format version as "2.0".
 */
package com.belbeno.nexpose.report;

public class RawXMLReportExporterV2 extends RawXMLReportExporter {

    public final static String EXPORTER_NAME = "RawXMLReportExporterV2";


    @Override
    public String getXMLVersion() {
        return "2.0";
    }

}
