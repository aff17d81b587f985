/*
 * Writes, for each benchmark, CSV rows that pair a CCE identifier with the XCCDF result name of
 * the rule carrying it. The benchmark proxy is built from the benchmark alone, and the results
 * come straight from the policy result summaries given to export. For each benchmark, export reads
 * only the first summary and looks up each rule result's item in that benchmark's proxy. It then
 * collects the rule's CCE_5 identifiers into a map that is rebuilt per benchmark. It appends that
 * benchmark's rows to the shared temporary file before moving to the next benchmark.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.scap.cce.CCESystemType;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFBenchmarkProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFRuleItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFParsingException;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.nexpose.policy.PolicyResultSummary;
import com.belbeno.nexpose.policy.PolicyRuleResultSummary;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportGenerator;
import com.belbeno.nexpose.scap.xccdf.XCCDFBenchmarkProxyFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Creates a human-readable XCCDF report.
 */
public class XCCDFHumanReadableReportExporter extends BaseXCCDFReportExporter
{
	/**
	 * Constructor.
	 */
	public XCCDFHumanReadableReportExporter()
	{
	}

	@Override
	protected String getDefaultFilename()
	{
		// The default name has a CSV extension because export writes comma-separated text, not
		// XCCDF XML.
		return "xccdf.csv";
	}

	@Override
	protected <T, S> IXCCDFBenchmarkProxy<T, S> createXCCDFBenchmarkProxy(PolicyBenchmark pb,
			Collection<PolicyResultSummary> prsCollection, String policyTestResultID,
			ILegacyReportCreationContext rcc,  Path path, Map<String, Map<String, String>> arfOvalLookup)
			throws ValidatorException
	{
		// Only the benchmark reaches the factory; the summaries, test result ID, context, path and
		// ARF OVAL lookup go unused here, since export reads results itself from the summary map.
		IXCCDFBenchmarkProxy<T, S> xccdfBenchmark = new XCCDFBenchmarkProxyFactory().createXCCDFBenchmarkProxy(pb);
		return xccdfBenchmark;
	}
	
	@Override
	protected void export(Map<PolicyBenchmark, IXCCDFBenchmarkProxy<?, ?>> xccdfBenchmarkMap,
			Map<PolicyBenchmark, Collection<PolicyResultSummary>> prsCollectionMap, File tmpFile)
			throws IOException, ReportException
	{

		Map<String, String> cceIdToXCCDFResultNameMap = new HashMap<String, String>();
		try {
			for (PolicyBenchmark pb : xccdfBenchmarkMap.keySet()) {
				// Clearing per benchmark means each pass writes only the pairs found for the
				// current benchmark, not those left over from earlier ones.
				cceIdToXCCDFResultNameMap.clear();
				Collection<PolicyResultSummary> policyResultSummaries = 
						prsCollectionMap.get(pb);
				
				// Only the first policy result summary of the benchmark is used
				Iterator<PolicyResultSummary> summaryIterator = policyResultSummaries.iterator();
				// An empty summary collection gives no pairs, but the file is still opened in
				// append mode and closed for that benchmark.
				if (summaryIterator.hasNext()) {
					PolicyResultSummary prs = summaryIterator.next();
					// For each Policy Rule Result, find the XCCDF Rule Item
					for (PolicyRuleResultSummary policyRuleResultSummary : prs.getPolicyRuleResults()) {
						// Checked once per rule result, so a cancelled report can stop partway
						// through a benchmark.
						ReportGenerator.checkInterrupted();

						String xccdfResultName = policyRuleResultSummary.getXCCDFResultName();

						IXCCDFItemProxy xccdfItem = xccdfBenchmarkMap.get(pb).getItemProxy(policyRuleResultSummary.getPolicyRuleID().getID());
						// Items not found by rule ID, or whose type is anything other than "Rule",
						// add no rows.
						if (xccdfItem != null && xccdfItem.getType().equals("Rule")) {
							IXCCDFRuleItemProxy xccdfRuleItem = (IXCCDFRuleItemProxy)xccdfItem;
							@SuppressWarnings("rawtypes")
							Set identTypeValues = xccdfRuleItem.getIdentTypeValues(CCESystemType.CCE_5);
							for (Iterator iterator = identTypeValues.iterator(); iterator.hasNext();) {
								String cceId = (String) iterator.next();
								// A CCE ID shared by several rules keeps the result name of the
								// last rule visited; for example "pass" then "fail" for the same
								// ID leaves "fail".
								cceIdToXCCDFResultNameMap.put(cceId, xccdfResultName);
							}
						}
					}
				}
				// Appending (true) makes each benchmark's rows follow those already written for
				// earlier benchmarks instead of replacing them.
				BufferedWriter csvFile = new BufferedWriter(new FileWriter(tmpFile, true));
				try {
					for (String cceId : cceIdToXCCDFResultNameMap.keySet()) {
						ReportGenerator.checkInterrupted();

						String xccdfResultName = cceIdToXCCDFResultNameMap.get(cceId);
						csvFile.write(cceId);
						csvFile.write(",");
						csvFile.write(xccdfResultName);
						// Rows end with CRLF, and both values are written as they are, without
						// quoting.
						csvFile.write("\r\n");
					}
				} finally {
					csvFile.close();
				}
			}
		} catch (XCCDFParsingException e) {
			// Parsing failures raised while reading proxies reach callers only as a
			// ReportException.
			throw new ReportException("Error getting policy results.", e);
		}
	}


}
