package com.belbeno.nexpose.util;

/**
 * A set of custom environment parameters used by the Nexpose™ application. To use these parameters, they must be specified in the CustomEnvironment.properties file.
 */
public final class CustomEnvironmentParameters
{
    /**
     * This key allows users to have access to the old Add Site Web-UI Assistant.
     * NOTE: Specify a non-empty value to allow users to access the old Add Site Web-UI Assistant.
     */
    @Deprecated()
    public static final String ACCESS_OLD_SITE_WIZARD = "com.belbeno.nsc.access.old.site.page";

    /**
     * Enable OVAL Results Excel Report
     * NOTE: Specify a non-empty value to enable the capability.
     */
    public static final String BETA_ENABLE_OVAL_RESULTS_EXCEL_REPORT = "com.belbeno.nsc.beta.enable.oval.results.excel.report";
}
