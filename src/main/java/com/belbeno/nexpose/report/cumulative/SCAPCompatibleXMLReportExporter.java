package com.belbeno.nexpose.report.cumulative;

/**
 * Exports the raw XML of the cumulative report in its SCAP compatible form: version 1.0 of the
 * schema, with the references that SCAP names (CVE).
 */
public class SCAPCompatibleXMLReportExporter extends RawXMLReportExporter
{
    @Override
    public String getXMLVersion()
    {
        return IRawVulnExportHandler.SCAP;
    }
}
