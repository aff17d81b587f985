package com.belbeno.nexpose.report;

import com.belbeno.io.IOTools;
import com.belbeno.nex.nsc.report.ReportID;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Provides basic summary information about a generated report, without any details about the actual report file's
 * content (i.e. what assets the report pertains to, the metrics it contains, etc.).
 */
public class ReportSummary {
    /** The unique ID of the configuration used to generate the report. */
    private final ReportConfigID m_reportCfgID;

    /** The unique ID of the report. */
    private final ReportID m_reportID;

    /** The report's generation status. */
    private final ReportStatus m_reportStatus;

    /** Timestamp indicating when the report was generated. */
    private final long m_generatedOn;

    /**
     * Constructs a new report summary.
     *
     * @param reportCfgID The ID of the configuration used to generate the report.
     * @param reportID The unique ID of the generated report.
     * @param reportStatus The status of the generated report.
     * @param generatedOn Timestamp indicating when the report was generated.
     * @param format The format of the report.
     * @param path The path of the report file. This of course varies across different generated reports.
     * @param size The size of the generated report file in bytes.
     */
    public ReportSummary(final ReportConfigID reportCfgID, final ReportID reportID, final ReportStatus reportStatus,
                         final long generatedOn, final ReportFormat format, final Path path, final long size) {
        m_reportCfgID = reportCfgID;
        m_reportID = reportID;
        m_reportStatus = reportStatus;
        m_generatedOn = generatedOn;
        // Only ReportFormat.DB counts as a database export.
        m_databaseExport = format == ReportFormat.DB;
        // path must be non-null. The File is derived once here and never re-resolved.
        m_reportFile = path.toFile();
        m_reportSize = size;
    }

    /** The unique ID of the report configuration used to generate the report. */
    public ReportConfigID getReportConfigID() {
        return m_reportCfgID;
    }

    /** The unique ID of the report. */
    public ReportID getReportID() {
        return m_reportID;
    }

    /** The report's generation status. */
    public ReportStatus getReportStatus() {
        return m_reportStatus;
    }

    /** Timestamp indicating when the report was generated. */
    public long getGeneratedOn() {
        return m_generatedOn;
    }

    /** Absolute path for the generated report file. */
    private final File m_reportFile;

    /**
     * @return The absolute path of the generated report file.
     */
    public File getReportFile() {
        return m_reportFile;
    }

    /** The size of the report file, in bytes. */
    private final long m_reportSize;

    /**
     * @return the size of the generated report file, in bytes.
     */
    public long getSize() {
        // A size of zero or less counts as unknown. A report stored with size 0 therefore always
        // falls through to a filesystem check.
        if (m_reportSize > 0L) {
            return m_reportSize;
        }

        // If the reportSize was not passed in, then we have to fetch it from the FS.
        if (Files.exists(m_reportFile.toPath())) {
            return IOTools.getSize(m_reportFile.toPath());
        } else {
            return 0L;
        }
    }

    /** Indicates whether this report is a database export or not. */
    private final boolean m_databaseExport;

    /**
     * @return Indicates whether this report is a database export or not.
     */
    public boolean isDatabaseExport() {
        return m_databaseExport;
    }
}
