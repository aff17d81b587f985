/*
 * Raw XML exporter variant whose getXMLVersion returns "2.0".
 */
package com.belbeno.nexpose.report.cumulative;

public class RawXMLReportExporterV2
  extends RawXMLReportExporter
{
  public static final String EXPORTER_NAME = "RawXMLReportExporterV2";
  
  public String getXMLVersion()
  {
    return "2.0";
  }
}
