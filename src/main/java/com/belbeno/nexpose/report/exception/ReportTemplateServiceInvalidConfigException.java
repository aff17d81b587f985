package com.belbeno.nexpose.report.exception;

/**
 * Raised when a report template is given an invalid configuration for a report section.
 */
public class ReportTemplateServiceInvalidConfigException extends RuntimeException {
    /**
     * Section name kept apart from the message and returned unchanged by getReportSection; it may
     * be null.
     */
    private String m_reportSection;

    public ReportTemplateServiceInvalidConfigException(String message, String reportSection, Exception cause) {
        super(message, cause);
        m_reportSection = reportSection;
    }

    /**
     * @return the report section that the configuration is invalid for.
     */
    public String getReportSection() {
        return m_reportSection;
    }
}
