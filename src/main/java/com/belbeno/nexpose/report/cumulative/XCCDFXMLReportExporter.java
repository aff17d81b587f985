/*
 * Serializes the XCCDF benchmark proxies of all benchmarks as XML into one UTF-8 file. Each proxy
 * is built by the factory from the benchmark together with its result summaries, test result ID,
 * report context, path and ARF OVAL lookup, so the results travel inside the proxied item. Export
 * then marshals each proxied item in map order, using the validator for that proxy's schema
 * version.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFBenchmarkProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFParsingException;
import com.belbeno.io.IOTools;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.model.scap.XCCDFValidatorFactory;
import com.belbeno.nexpose.policy.PolicyResultSummary;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.scap.xccdf.XCCDFBenchmarkProxyFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

/**
 * Creates an XCCDF report.
 */
public class XCCDFXMLReportExporter extends BaseXCCDFReportExporter
{
	public static final String ASSET_IP_TO_ARF_ASSET_ID_MAP = "assetIPToARFAssetIDMap";

	/**
	 * Key of the map from asset IP address and policy ID to the ARF OVAL report ID.
	 */
	public static final String ASSET_IP_POLICY_ID_TO_ARF_OVAL_REPORT_ID_MAP = "assetIPPolicyIDOVALReportIDMap";

	/**
	 * This class only defines the name of this flag and never reads its value.
	 */
	public static final String GENERATE_XCCDF120_REPORT_FLAG = "generateXCCDF120ReportFlag";

	@Override
	protected String getDefaultFilename()
	{
		return "xccdf.xml";
	}
	
	@Override
	protected <T, S> IXCCDFBenchmarkProxy<T, S> createXCCDFBenchmarkProxy(PolicyBenchmark pb,
			Collection<PolicyResultSummary> prsCollection, String policyTestResultID,
			ILegacyReportCreationContext rcc,  Path path, Map<String, Map<String, String>> arfOvalLookup)
			throws ValidatorException, XCCDFParsingException
	{
		IXCCDFBenchmarkProxy<T, S> xccdfBenchmark = new XCCDFBenchmarkProxyFactory().createXCCDFBenchmarkProxy(pb, prsCollection, policyTestResultID, rcc, path, arfOvalLookup);
		return xccdfBenchmark;
	}
	
	@Override
	protected void export(Map<PolicyBenchmark, IXCCDFBenchmarkProxy<?, ?>> xccdfBenchmarkMap,
			Map<PolicyBenchmark, Collection<PolicyResultSummary>> prsCollectionMap, File tmpFile)
			throws IOException, ReportException
	{
    	// UTF-8 is set explicitly rather than taken from the platform, and the stream opens
    	// without append, so any earlier content of the temporary file is replaced.
    	OutputStreamWriter streamWriter = new OutputStreamWriter(new FileOutputStream(tmpFile), "UTF-8");
    	BufferedWriter fileWriter = new BufferedWriter(streamWriter);

		boolean includeXMLHeader = false;
		try {
			for (IXCCDFBenchmarkProxy proxy : xccdfBenchmarkMap.values()) {
				// The validator is chosen per proxy, so benchmarks with different schema versions
				// can be written into the same file.
				XCCDFValidatorFactory.getInstance().getValidator(proxy.getSchema().getVersion())
						.marshal(proxy.getProxiedItem(), fileWriter, includeXMLHeader);
				// The header flag passed to marshal is false for the first benchmark written and
				// true for every later one.
				if (!includeXMLHeader) includeXMLHeader = true;
			}
		} catch (ValidatorException e) {
			// Marshalling failures reach callers only as a ReportException.
			throw new ReportException("Error getting policy results.", e);
		} finally {
			// This runs on every exit path, including a validator failure, so the file handle is
			// released.
			IOTools.quietClose(fileWriter);
		}
	}

}
