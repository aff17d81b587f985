/*
 * Renders a condensed remediation overview: for each asset, every remediation group becomes a
 * subsection with a two-column table of steps and estimated times. build adds the top-level
 * section and calls the inherited createPlans. The overriding processFixes adds asset sections to
 * the shared m_planSec, so build must run first, and initialize before both, since it loads every
 * pattern. Groups from noSolutionPlans go under a no-match subsection only when that map is
 * non-empty. Section numbering and a "PCI_V12" template attribute are copied from parent sections
 * to the subsections and tables created here.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.content.service.ContentServiceRegistryFactory;
import com.belbeno.doc.ContainerBlockElement;
import com.belbeno.doc.Document;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.doc.URLLink;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.vulnerability.solution.PatchFix;
import com.belbeno.nex.nsc.vulnerability.solution.RollupFix;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionFix;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.plugin.SolutionUtils;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.RemediationGroup;
import com.belbeno.nexpose.report.RemediationStep;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.vuln.solution.IVulnerabilitySolutionManager;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import com.belbeno.util.TimeUtils;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Generate lists of remediation steps for addressing specified vulnerabilities
 * on destination nodes. Steps are grouped by their types.
 */
public class RemediationSynopsis extends BaseRemediationPlan
{

	private String m_title;
	private String m_nodeRemediationTitle;
	private String m_nodeRemediationTitleWithNodeName;
	private String m_nodeRemediationIntroSingle;
	private String m_nodeRemediationIntroMultiple;
	/**
	 * Header of the first table column; m_estimatedTime doubles as the second column's header.
	 */
	private String m_remediationStep;
	private String m_estimatedTime;
	private String m_subPlanTitle;
	private String m_noMatchTitle;
	private String m_noMatchDesc;	
	
	/**
	 * Replaced on each build; asset sections are attached to it, so it must be non-null before
	 * processFixes runs.
	 */
	protected Section m_planSec;

	public String getNoMatchDescResourceValue() {
		return m_noMatchDesc;
	}	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName()
	{
		return "Remediation overview";
	}

	
	@Override
	public void build(final ILegacyReportCreationContext context)
			throws ReportException
	{
		// Skips the section entirely, adding nothing to the document.
		if (disableRemediationReport(context))
		{
			return;
		}

		final Document doc = context.getMainDoc();

		m_planSec = new Section(m_title, "RemediationSynopsis");
		m_planSec.setAttribute("class", "remediationSynopsisTitle");

		doc.addChild(m_planSec);

		createPlans(context);
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialize(final ILegacyReportCreationContext context)
	{
		final ResourceBundle res = context
				.loadResources("com.belbeno.nexpose.report.RemediationSynopsis");

		m_title = res.getString("title");
		m_nodeRemediationTitle = res.getString("nodeRemediationTitle");
		m_nodeRemediationTitleWithNodeName = res
				.getString("nodeRemediationTitleWithNodeName");
		m_nodeRemediationIntroSingle = res
				.getString("nodeRemediationIntroSingle");
		m_nodeRemediationIntroMultiple = res
				.getString("nodeRemediationIntroMultiple");
		m_remediationStep = res.getString("remediationStep");
		m_estimatedTime = res.getString("estimatedTime");
		m_subPlanTitle = res.getString("subPlanTitle");
		m_noMatchTitle = res.getString("noMatchTitle");
		m_noMatchDesc = MessageFormat.format(res.getString("noMatchDesc"), context.getOEMConfig()
				.getProductName());
	}

	@Override
	public void processFixes(final ILegacyReportCreationContext context,
			final long nodeId, final String assetLabel,
			final Map<String, RemediationGroup> plans, final Map<String, RemediationGroup> noSolutionPlans)
			throws ReportException
	{
		String[] deviceNames = null;
		if (context.isNodeNameEnabled())
		{
			try
			{
				// A failed lookup is logged and leaves deviceNames null, which selects the title
				// without a device name.
				deviceNames = context.getCumulativeReportDataStoreManager().getDeviceNames(
						nodeId);
			} catch (final SQLException e)
			{
				LoggerConstants.DEFAULT_LOGGER.error(
						"Failed to load device information for device " + nodeId
								+ ".", e);
			}
		}
		String sectionTitle = null;
		Object[] formatArgs = null;

		if ((deviceNames == null) || (deviceNames.length <= 0)
				|| (!context.isNodeNameEnabled()))
		{
			sectionTitle = m_nodeRemediationTitle;
			formatArgs = new Object[] { assetLabel };
		} else
		{
			sectionTitle = m_nodeRemediationTitleWithNodeName;
			formatArgs = new Object[] { assetLabel, deviceNames[0] };
		}

		final Section main = new Section(MessageFormat.format(sectionTitle, formatArgs),
				"remediation_" + assetLabel);
		m_planSec.addChild(main);

		// Both passes set details to true, so non-link steps reached through this method are shown
		// bold with their full solution text.
		processFixes(main, plans, false, true);
		processFixes(main, noSolutionPlans, true, true);
	}

	/**
	 * details affects only how describe renders fixes that are neither patches nor rollups;
	 * skipIfEmpty with an empty map adds nothing.
	 */
	protected void processFixes(final Section main, final Map<String, RemediationGroup> plans, final boolean skipIfEmpty, final boolean details)
	{
		Section target = main;
		if (skipIfEmpty) {
			if (plans.size() == 0) {
				return;
			}
			final Section moreInfoSection = new Section(m_noMatchTitle);
			moreInfoSection.setUsingSectionNumbers(main.isUsingSectionNumbers());
			// Copying the template to the no-match subsection matters because tables below check
			// target: if main is PCI_V12, the tables under this subsection are marked PCI_V12 too.
			if ("PCI_V12".equals(main.getAttribute("template"))) {
				moreInfoSection.setAttribute("template", "PCI_V12");
			}
			main.addChild(moreInfoSection);
			Paragraph p = new Paragraph();
			moreInfoSection.addChild(p);
			p.addChild(new Text(m_noMatchDesc));
			target = moreInfoSection;
		}
		for (RemediationGroup plan : sortFixes(plans)){
			Section typeSec = null;
			String appliesTo = plan.getAppliesTo();
			if (appliesTo == null) 
			{
				typeSec = new Section("General");
				target.addChild(typeSec);
			}
			else 
			{
				typeSec = new Section(MessageFormat.format(m_subPlanTitle, appliesTo));
				target.addChild(typeSec);
			}

			// Numbering follows target, so groups under the no-match subsection take main's
			// setting through it.
			typeSec.setUsingSectionNumbers(target.isUsingSectionNumbers());
			Paragraph p = new Paragraph();
			typeSec.addChild(p);

			int numSteps = plan.getStepCount();
			String plural = TimeUtils.hms(plan.getFixSeconds());
			// Exactly one step selects the singular intro; zero or several use the multiple form,
			// both with the count and the group's total time as hms text.
			if (1 == numSteps)
			{
				p.addChild(new Text(MessageFormat.format(
						m_nodeRemediationIntroSingle, new Integer(numSteps),
						plural)));
			} else
			{
				p.addChild(new Text(MessageFormat.format(
						m_nodeRemediationIntroMultiple, new Integer(numSteps),
						plural)));
			}
			

			final Table table = new Table(null);

			if ("PCI_V12".equals(target.getAttribute("template"))) {
				table.setAttribute("template", "PCI_V12");
			}
							
			final TableRow row = new TableRow(null);
			table.addChild(row);
			addHeader(row, m_remediationStep);
			// The time column header gets width "10", matching the width set on each time cell in
			// describe.
			addHeader(row, m_estimatedTime).setAttribute("width",
					"10");
			
			
			typeSec.addChild(table);
			

			for (RemediationStep step : sortSteps(plan)){
				describe(step, table, details);
			}
		}
	}

	private void describe(final RemediationStep step, final Table table, final boolean details)
	{			

		//we need the fixes as part of this report section
		final IContentServiceRegistry repo = (IContentServiceRegistry) ContentServiceRegistryFactory.get(IContentServiceRegistry.class);
		final IVulnerabilitySolutionManager tmgr = repo.getVulnerabilitySolutionManager();

		final VulnerabilitySolution solution = step.getSolution();
		// Patch and rollup fixes show the summary as a link to the fix URL with no further detail;
		// any other fix, including a null one since instanceof is false for null, gets plain text
		// instead.
		final SolutionFix solutionFix = solution.getFix();
		
		final String summary = solution.getSummary();
		IDocElement content = null;
		if (solutionFix instanceof PatchFix) {
			content = new URLLink(summary, ((PatchFix)solutionFix).getURL());
		} else if (solutionFix instanceof RollupFix) {
			content = new URLLink(summary, ((RollupFix)solutionFix).getURL());
		} else {
			content = new ContainerBlockElement();
			final Text t = new Text(summary);
			// With details the summary is bolded and followed by the solution body; without it
			// only the plain summary appears.
			if (details) {
				t.setAttribute("class", "boldDefault");
			} else {
				t.setAttribute("class", "normal");
			}	
			content.addChild(t);
			if (details) SolutionUtils.addSolution(tmgr, content, solution, true, false, false);
		}

		// One row per step: the step content in the first column and the step's fix seconds as
		// TimeUtils.hms text, width 10, in the second.
		addCell(addRow(table, content), new Text(TimeUtils.hms(step.getFixSeconds()))).setAttribute("width", "10");
	}

	
}
