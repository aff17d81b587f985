/*
 * Contract for one report section, with methods to initialize, build and finish it against a
 * report context, plus a string property map and a key section lookup.
 */
package com.belbeno.nexpose.report;

import com.belbeno.nex.system.silo.SiloServiceException;

import java.util.Iterator;
import java.util.Map;

public interface IReportSection
{
    String getName();

    String getLicenseOption();
    
    void initialize(ILegacyReportCreationContext context) throws SiloServiceException;

    /**
     * HighestRiskVulnerabilities reads its resource strings in initialize and uses them in build,
     * so for that section initialize must run first.
     */
    void build(ILegacyReportCreationContext context) throws ReportException;

    void finish(ILegacyReportCreationContext context);

    void setProperty(String name, String value);

    String getProperty(String name);

    Iterator<String> getPropertyNames();

	boolean getKeySections(ILegacyReportCreationContext context, Map<String, String> map);
}
