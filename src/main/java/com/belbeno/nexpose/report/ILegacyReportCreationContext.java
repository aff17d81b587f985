/*
 * Extends the report creation context with what legacy report sections use while building. That
 * includes the main document, data store managers, vulnerability and solution lookups, section
 * iteration, the exporter, report image files, a key-value parameter store and resource bundle
 * loading.
 */
package com.belbeno.nexpose.report;

import com.belbeno.auth.UserCredentials;
import com.belbeno.doc.Document;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionNaturalID;
import com.belbeno.nexpose.plugin.ServiceInfo;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.report.cumulative.CumulativeReportDataStoreManager;
import com.belbeno.nexpose.report.service.ReportImageServiceException;
import com.belbeno.nexpose.vuln.solution.IVulnerabilitySolutionManager;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.ResourceBundle;

public interface ILegacyReportCreationContext extends IReportCreationContext
{
	IVulnerabilitySolutionManager getSolutionManager();

	CumulativeReportDataStoreManager getCumulativeReportDataStoreManager();
    
    ReportDataStoreManager getDataStoreManager();

    boolean isNodeNameEnabled();
    
    Document getMainDoc();
    
    Iterator<ReportSection> getSections();
    
    ReportExporter getExporter();

    File getReportImageFile(String name) throws ReportImageServiceException;
    
    ServiceInfo getServiceInfo(String svcName);
    
	/**
	 * Callers in this package check the result for null and skip the vulnerability when it is
	 * missing.
	 */
	Vulnerability getVulnerability(VulnerabilityNaturalID vulnerabilityID);
	
	VulnerabilitySolution getSolution(SolutionNaturalID solutionID);

	UserCredentials decrypt(String password, String userAccountName,
			String authx500Domain, String authX500Username)
			throws GeneralSecurityException;

    /**
     * setParam, getParam and removeParam together form a key-value store held by the context.
     */
    void setParam(String key, Object value);
    
    Object getParam(String key);
    
    Object removeParam(String key);

	boolean isReportLandscape();

	void setReportLandscape(boolean landscape);

	/**
	 * HighestRiskVulnerabilities passes its own class name here as the bundle name.
	 */
	ResourceBundle loadResources(String name);
}
