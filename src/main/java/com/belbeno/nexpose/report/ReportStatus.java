package com.belbeno.nexpose.report;

/**
 * The status of a generated report.
 */
public enum ReportStatus {
    /**
     * fromCode reads these codes from the status column, so each code must stay unique and
     * unchanged.
     */
    ABORTED   ("A", "Aborted"),
    GENERATED ("G", "Generated"),
    FAILED    ("F", "Failed"),
    STARTED   ("S", "Started"),
    UNKNOWN   ("U", "Unknown");

    /** The single-character code which uniquely identifies the report status. */
    final String m_code;

    /** The user-friendly name of the report status. */
    final String m_prettyName;

    /**
     * Constructs a generated report status.
     *
     * @param code The single-character code which uniquely identifies the report status.
     * @param prettyName The user-friendly name of the report status.
     */
    ReportStatus(final String code, final String prettyName) {
        m_code = code;
        m_prettyName = prettyName;
    }

    public String getCode() {
        return m_code;
    }

    /**
     * @return The human-readable name of the report status.
     */
    public String getPrettyName() {
        return m_prettyName;
    }

    /**
     * Derives the {@link ReportStatus} type from its respective code.
     *
     * @param code The code which uniquely identifies the report status.
     * @return The {@code ReportStatus} whose code matches the provided value.
     * @throws IllegalArgumentException if the specified code is not known.
     * @see ReportStatus#getCode()
     */
    public static ReportStatus fromCode(final String code) {
        // This is a linear scan over the constants. A null or unknown code matches nothing and
        // ends in IllegalArgumentException, because equals is called on the constant's code, not
        // on the argument.
        for (final ReportStatus status : ReportStatus.values()) {
            if (status.m_code.equals(code)) {
                return status;
            }
        }
        throw new IllegalArgumentException("Invalid report status code: " + code);
    }
}
