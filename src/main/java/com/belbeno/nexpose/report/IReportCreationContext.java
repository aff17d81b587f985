/*
 * Describes a report being generated: its configuration, name and title, locale, output directory
 * and file, and generated report ID. It is a Callable that returns its own type, and it also
 * declares generateReport, clock and close.
 */
package com.belbeno.nexpose.report;

import com.belbeno.nex.nsc.report.ReportID;
import com.belbeno.nexpose.oem.OEMConfig;

import java.io.File;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.Callable;

public interface IReportCreationContext extends Callable<IReportCreationContext>
{
    ReportConfig getReportConfig();

    String getReportName();

    String getReportTitle();

    String getShortReportSummary() throws ReportException, SQLException;

    ReportID getGeneratedReportID();

    OEMConfig getOEMConfig() ;

    Locale getReportLocale();
    
    NSCLocator getNSCLocator();

    File getReportDirectory();

    Path getReportFile();

    String getReportFileName();

    boolean isNodeNameEnabled();

	void generateReport() throws Exception;

	void clock(String string, boolean b);

	void close();
}
