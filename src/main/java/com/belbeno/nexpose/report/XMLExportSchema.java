package com.belbeno.nexpose.report;

import com.belbeno.framework.plugin.vulnck.VulnStatusUtils;

/**
 * What each version of the raw XML export schema accepts: the vulnerability test results that
 * it lists as tests and the sources of the references that it lists.
 */
public final class XMLExportSchema
{
    /** The result codes (VulnStatusUtils) of the exceptions to vulnerable results. */
    private static final byte FIRST_EXCEPTION_STATUS = 11;
    private static final byte LAST_EXCEPTION_STATUS = 13;

    private XMLExportSchema()
    {
    }

    /**
     * @return whether the schema of the version lists a test of the result: every version the
     *         vulnerable results, and version 2.0 the exceptions to them too
     */
    public static boolean isValidVulnerabilityCheckStatus(byte status, String version)
    {
        if (VulnStatusUtils.isVulnerableClass(status))
            return true;
        return IRawVulnExportHandler.VERSION_2.equals(version) && status >= FIRST_EXCEPTION_STATUS
            && status <= LAST_EXCEPTION_STATUS;
    }

    /**
     * @return whether the schema of the version lists a reference of the source: the SCAP
     *         version only CVE names (NVD references are written as CVE), the others every named
     *         source
     */
    public static boolean isValidReferenceSource(String source, String version)
    {
        if (source == null || source.isEmpty())
            return false;
        if (IRawVulnExportHandler.SCAP.equals(version))
            return "CVE".equalsIgnoreCase(source) || "NVD".equalsIgnoreCase(source);
        return true;
    }
}
