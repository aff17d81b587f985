/*
 * Immutable holder for one generated report: its config ID, its report ID and its output file. The
 * constructor accepts any values, including null.
 */
package com.belbeno.nexpose.report;

import com.belbeno.nex.nsc.report.ReportID;

import java.io.File;

public final class ReportOutputInfo
{
    private final File m_reportFile;
    private final ReportConfigID m_configID;
    private final ReportID m_reportID;

    public ReportOutputInfo(final ReportConfigID configID, final File reportFile, final ReportID reportID)
    {
        m_configID = configID;
        m_reportFile = reportFile;
        m_reportID = reportID;
    }

    public File getReportFile()
    {
        return m_reportFile;
    }

    public ReportConfigID getConfigID()
    {
        return m_configID;
    }

    public ReportID getReportID()
    {
        return m_reportID;
    }
}
