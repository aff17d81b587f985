/*
 * Reports whether a beta flag in the JVM system properties enables an extra report type.
 */
package com.belbeno.nexpose.report;

public class ReportFeatureService
{
    public boolean isOvalResultsExcelReportEnabled()
    {
        boolean enabled = false;
        try
        {
            String isEnabled = Boolean.FALSE.toString();
            if( System.getProperties().containsKey( "com.belbeno.nsc.beta.enable.oval.results.excel.report" ) )
            {
                isEnabled = System.getProperty( "com.belbeno.nsc.beta.enable.oval.results.excel.report" );
            }
            // Boolean.valueOf yields true only for "true" ignoring case; any other text means
            // disabled.
            enabled = Boolean.valueOf( isEnabled );
        }
        catch( Throwable t )
        {
            // Default to disabled on any failure.
            enabled = false;
        }

        return enabled;
    }
}
