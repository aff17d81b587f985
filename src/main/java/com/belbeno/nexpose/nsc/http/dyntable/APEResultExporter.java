/*
 * Renders a list of policy summaries as a 13-column DynTable XML fragment, writing it straight
 * into the caller's buffered writer and flushing at the end. The asset and node overloads fetch
 * summaries from the policy service and hand them to the list overload. The list overload writes
 * the metadata header, then one row per summary, then closes the table. Result and compliance
 * texts are localized through the shared message source and a percent format built for the given
 * locale.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.assessment.policy.PolicySummary;
import com.belbeno.contracts.Contracts;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.domain.policy.type.PolicyResultType;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.i18n.MessageSourceHelper;
import com.belbeno.nexpose.policy.PolicyService;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * Exports PolicySummary data to a dynamic table.
 *
 */
public class APEResultExporter {
	/**
	 * Supplies the summaries for the asset and node overloads; the list overload never touches it.
	 */
	private PolicyService m_policyService;
		
	public APEResultExporter(PolicyService policyService) {
		m_policyService = policyService;
	}

	/**
	 * Rejects a null asset ID before the lookup; the same ID is then written into the hidden Asset
	 * ID column of every row.
	 */
	public void export(AssetID assetID, BufferedFormattedWriter writer, String tableID, Locale locale) throws IOException {
		Contracts.nonNullValue(assetID, "asset ID");

		List<PolicySummary> summaryList = m_policyService.getPolicySummaries(assetID);
		export(summaryList, assetID, writer, tableID, locale);
	}

	/**
	 * Summaries are looked up by node, but assetID still fills the Asset ID column. It is not
	 * checked here, so it must be non-null whenever any summary has a last node.
	 */
	public void export(NodeID nodeID, AssetID assetID, BufferedFormattedWriter writer, String tableID, Locale locale) throws IOException {
		Contracts.nonNullValue(nodeID, "node ID");

		List<PolicySummary> summaryList = m_policyService.getPolicySummaries(nodeID);
		export(summaryList, assetID, writer, tableID, locale);
	}

	/**
	 * Validation runs before anything is written, so a rejected call leaves the writer untouched.
	 * An empty list still yields a complete table with headers and an empty Data element.
	 */
	public void export(List<PolicySummary> summaryList, AssetID assetID, BufferedFormattedWriter writer, String tableID, Locale locale) throws IOException {
		if (summaryList == null) { throw new IllegalArgumentException("The list of policy summaries cannot be null"); }
		if (writer == null) { throw new IllegalArgumentException("Must pass in a FormattedWriter instance."); }
		if (tableID == null || tableID.isEmpty()) { throw new IllegalArgumentException("Must specify a table ID."); }

		writer.write("<DynTable>");
		// The cols count must match the thirteen Column elements below, and each row must emit its
		// cells in the same order.
		writer.write("<MetaData cols=\"13\" id=\"");
		writer.writeEscaped(tableID);
		writer.write("\">");
		writer.write("<Column name=\"Node ID\" type=\"istring\" hidden=\"true\"/>");
		writer.write("<Column name=\"Asset ID\" type=\"istring\" hidden=\"true\"/>");
		writer.write("<Column name=\"Policy UID\" type=\"istring\" hidden=\"true\"/>");
		writer.write("<Column name=\"Policy ID\" type=\"istring\"/>");
		writer.write("<Column name=\"Benchmark ID\" type=\"istring\"/>");
		writer.write("<Column name=\"Benchmark Version\" type=\"istring\"/>");
		writer.write("<Column name=\"Scope\" type=\"istring\"/>");
		writer.write("<Column name=\"Display Result\" type=\"istring\"/>");
		writer.write("<Column name=\"Rule Compliance Tooltip\" type=\"istring\" hidden=\"true\"/>");
		writer.write("<Column name=\"Policy\" type=\"istring\"/>");
		writer.write("<Column name=\"Result\" type=\"istring\"/>");
		writer.write("<Column name=\"Category\" type=\"istring\"/>");
		writer.write("<Column name=\"Rule Compliance\" type=\"istring\"/>");
		writer.write("</MetaData>");
		writer.write("<Data>");

		// The percent format multiplies by 100 and keeps at most two decimals, so 0.8567 prints as
		// 85.67% and 0.5 as 50% in an English locale.
		NumberFormat nf = NumberFormat.getPercentInstance(locale);
		nf.setMaximumFractionDigits(2);

		MessageSource msgSource = NexsharedAvoidUsingMeBeanProvider.getMessageSource();
		// Looked up once before the loop because the text is the same for every not-applicable
		// row; it fills the hidden tooltip column.
		String rcRuleNA = MessageSourceHelper.getMessage(PolicyResultType.NOT_APPLICABLE.getClass().getSimpleName(), PolicyResultType.NOT_APPLICABLE.getCode(), MessageSourceHelper.MessageKeyType.TOOLTIP, locale, msgSource);
		for (PolicySummary summary: summaryList) {
			// If the node id is null, ignore this row
			NodeID nodeID = summary.getLastNode();
			if (nodeID == null) { continue; }

			PolicySurrogateID surrogateID = summary.getPolicySurrogateID();
			PolicyID policyID = summary.getPolicyID();
			// policyID and its benchmark ID are dereferenced without checks, so each summary that
			// has a last node must carry both.
			PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();
			PolicyResultType policyResult = summary.getPolicyResultType();

			writer.write("<tr><td>");
			writer.writeEscaped(nodeID.getID().toString());
			writer.write("</td><td>");
			writer.writeEscaped(assetID.toString());
			writer.write("</td><td>");
			writer.writeEscaped(surrogateID == null ? "" : surrogateID.getID().toString());
			writer.write("</td><td>");
			writer.writeEscaped(policyID.getID());
			writer.write("</td><td>");
			writer.writeEscaped(benchmarkID.getID());
			writer.write("</td><td>");
			writer.writeEscaped(benchmarkID.getVersion());
			writer.write("</td><td>");
			writer.writeEscaped(benchmarkID.getScope().toString());
			writer.write("</td><td>");
			// Display Result cell: the localized tooltip text, keyed by the result type's class
			// name and code.
			writer.writeEscaped(MessageSourceHelper.getMessage(policyResult.getClass().getSimpleName(), policyResult.getCode(), MessageSourceHelper.MessageKeyType.TOOLTIP, locale, msgSource));
			writer.write("</td><td>");
			// Rule Compliance Tooltip cell: not-applicable results show the localized tooltip text
			// instead of a percentage.
			writer.write(policyResult.equals(PolicyResultType.NOT_APPLICABLE) ? rcRuleNA : nf.format(summary.getRuleCompliancePercentage()));
			writer.write("</td><td>");
			writer.writeEscaped(summary.getPolicyTitle());
			writer.write("</td><td>");
			// Result cell holds the raw code, unlike the localized text written into Display
			// Result.
			writer.writeEscaped(policyResult.getCode());
			writer.write("</td><td>");
			writer.writeEscaped(summary.getPolicyCategoryID().getName());
			writer.write("</td><td>");
			if (policyResult.equals(PolicyResultType.NOT_APPLICABLE)) {
				// Spring's message source returns the default "N/A" when no "NA" message exists
				// for the locale.
				writer.write(msgSource.getMessage("NA", null, "N/A", locale));
			} else {
				writer.writeEscaped(nf.format(summary.getRuleCompliancePercentage()));
			}
			writer.write("</td></tr>");
		}
		writer.write("</Data>");
		writer.write("</DynTable>");
		// Flushing pushes the buffered table to the underlying output, so callers need not flush
		// again.
		writer.flush();
	}
}
