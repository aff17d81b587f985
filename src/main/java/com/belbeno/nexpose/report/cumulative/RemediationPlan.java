/*
 * Renders a remediation plan into the report's main document, one section per asset. build adds
 * the top-level plan section and an optional vulnerability filter summary, then calls the
 * inherited createPlans. The overriding processFixes adds each asset's section to the shared
 * m_planSec, so build must have set it first. Within an asset, groups from the first map are
 * listed directly, and groups from noSolutionPlans go under a separate no-match subsection. Each
 * group gets an intro with its step count and total time, and each step gets a subsection with its
 * time, its solution text and the vulnerabilities it covers.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.content.service.ContentServiceRegistryFactory;
import com.belbeno.doc.Document;
import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.plugin.SolutionUtils;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.RemediationGroup;
import com.belbeno.nexpose.report.RemediationStep;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.vuln.solution.IVulnerabilitySolutionManager;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import com.belbeno.util.TimeUtils;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Generate lists of remediation steps for addressing specified vulnerabilities
 * on destination nodes. Steps are grouped by their types.
 */
public class RemediationPlan extends BaseRemediationPlan
{
	/**
	 * Localized MessageFormat patterns, all loaded in initialize; until then they are null, and
	 * formatting with a null pattern fails, so initialize must precede build.
	 */
	private String m_title;
	private String m_nodeRemediationTitle;
	private String m_nodeRemediationTitleWithNodeName;
	private String m_nodeRemediationIntroSingle;
	private String m_nodeRemediationIntroMultiple;
	private String m_willAddressSingleSingle;
	private String m_willAddressSingleMultiple;
	private String m_willAddressMultiple;
	private String m_singleInstance;
	private String m_multipleInstances;
	private String m_estimatedTime;
	private String m_subPlanTitle;
	private String m_noMatchTitle;
	private String m_noMatchDesc;
	private Section m_planSec;

	/**
	 * Returns the no-match text already formatted with the product name, or null before
	 * initialize.
	 */
	public String getNoMatchDescResourceValue() {
		return m_noMatchDesc;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName()
	{
		return "Remediation Plan";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialize(final ILegacyReportCreationContext context)
	{
		final ResourceBundle res = context
				.loadResources("com.belbeno.nexpose.report.RemediationPlan");

		m_title = res.getString("title");
		m_nodeRemediationTitle = res.getString("nodeRemediationTitle");
		m_nodeRemediationTitleWithNodeName = res
				.getString("nodeRemediationTitleWithNodeName");
		m_nodeRemediationIntroSingle = res
				.getString("nodeRemediationIntroSingle");
		m_nodeRemediationIntroMultiple = res
				.getString("nodeRemediationIntroMultiple");
		m_willAddressSingleMultiple = res.getString("willAddressSingleMultiple");
		m_willAddressSingleSingle = res.getString("willAddressSingleSingle");
		m_willAddressMultiple = res.getString("willAddressMultiple");
		m_singleInstance = res.getString("singleInstance");
		m_multipleInstances = res.getString("multipleInstances");
		m_estimatedTime = res.getString("estimatedTime");
		m_subPlanTitle = res.getString("subPlanTitle");
		m_noMatchTitle = res.getString("noMatchTitle");
		// Formatted once here with the OEM product name as argument 0, unlike the other patterns,
		// which are formatted per asset, group or step.
		m_noMatchDesc = MessageFormat.format(res.getString("noMatchDesc"), context.getOEMConfig()
				.getProductName());
	}

	@Override
	public void build(final ILegacyReportCreationContext context)
			throws ReportException
	{
		// Returns before creating any section, so nothing is added to the document and m_planSec
		// keeps its previous value.
		if (disableRemediationReport(context))
		{
			return;
		}

		final Document doc = context.getMainDoc();

		m_planSec = new Section(m_title, "RemediationPlan");
		m_planSec.setAttribute("class", "remediationPlanTitle");
		doc.addChild(m_planSec);

		// If vulnerability filters exist, append the section
		if (context.getReportConfig().hasVulnerabilityFilters())
		{
			VulnerabilityDetailListing lister = new VulnerabilityDetailListing();
			lister.initialize(context);
			m_planSec.addChild(lister.createVulnerabilityFilterSection(context));
		}

		createPlans(context);
	}

	@Override
	protected void processFixes(final ILegacyReportCreationContext context,
			final long nodeId, final String assetLabel,
			final Map<String, RemediationGroup> plans,
			final Map<String, RemediationGroup> noSolutionPlans)
			throws ReportException
	{
		// Stays null when node names are disabled or the lookup throws SQLException; the error is
		// logged and the plain title is used rather than failing the report.
		String[] deviceNames = null;
		if (context.isNodeNameEnabled())
		{
			try
			{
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

		// The first pass writes whatever groups it has; the second adds nothing unless
		// noSolutionPlans has entries.
		processFixes(main, plans, false);
		processFixes(main, noSolutionPlans, true);
	}

	/**
	 * Groups are written in sortFixes order under main, or under a new no-match subsection that
	 * opens with the no-match description when skipIfEmpty is true.
	 */
	private void processFixes(final Section main, final Map<String, RemediationGroup> plans, final boolean skipIfEmpty)
	{
		Section target = main;
		if (skipIfEmpty) {
			if (plans.size() == 0) {
				return;
			}
			final Section moreInfoSection = new Section(m_noMatchTitle);
			main.addChild(moreInfoSection);
			Paragraph p = new Paragraph();
			moreInfoSection.addChild(p);
			p.addChild(new Text(m_noMatchDesc));
			target = moreInfoSection;
		}
		for (RemediationGroup plan : sortFixes(plans)){
			Section typeSec = null;
			String appliesTo = plan.getAppliesTo();
			// Groups without an appliesTo value get the fixed heading "General"; others use
			// subPlanTitle with appliesTo as argument 0.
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

			Paragraph p = new Paragraph();
			typeSec.addChild(p);

			int numSteps = plan.getStepCount();
			// Despite its name, this holds the group's total fix time as TimeUtils.hms text,
			// passed as argument 1 after the step count.
			String plural = TimeUtils.hms(plan.getFixSeconds());
			// Exactly one step selects the singular intro; zero or several steps use the multiple
			// form.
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

			for (RemediationStep step : sortSteps(plan)){
				describe(step, typeSec);
			}
		}
	}

	/**
	 * Adds one subsection per step, titled by its solution summary, containing the estimated time,
	 * the solution body from SolutionUtils.addSolution, and a paragraph stating what the step
	 * fixes.
	 */
	private void describe(final RemediationStep step, final Section plan)
	{
		final IContentServiceRegistry repo = (IContentServiceRegistry) ContentServiceRegistryFactory.get(IContentServiceRegistry.class);
		final IVulnerabilitySolutionManager tmgr = repo.getVulnerabilitySolutionManager();

		final VulnerabilitySolution solution = step.getSolution();
		
		final Section stepSec = new Section(solution.getSummary());
		plan.addChild(stepSec);

		final Paragraph p = new Paragraph();
		stepSec.addChild(p);
		p.addChild(new Text(MessageFormat.format(m_estimatedTime, TimeUtils.hms(step.getFixSeconds()))));
		
		SolutionUtils.addSolution(tmgr, stepSec, solution, true, false, false);

		final Paragraph p1 = new Paragraph();
		stepSec.addChild(p1);

		// p1 is attached before it is filled, so its sentence appears above the list built in the
		// multi-vulnerability branch; with a count of zero it stays empty.
		final Iterator<Vulnerability> vulns = step.getVulns();
		final int vulnCount = step.getVulnCount();
		if (1 == vulnCount)
		{
			// next is called without hasNext, relying on a count of 1 meaning the iterator has an
			// element.
			final Vulnerability vuln = vulns.next();
			final int vulnInstances = step.getVulnInstances(vuln);
			// Instance counts of zero or less write no sentence; both patterns take count, name
			// and id.
			if (1 == vulnInstances) {
				p1.addChild(new Text(MessageFormat.format(m_willAddressSingleSingle,
						new Integer(vulnInstances), vuln.getName(), vuln.getID())));
			} else if (vulnInstances > 1) {
				p1.addChild(new Text(MessageFormat.format(m_willAddressSingleMultiple,
						new Integer(vulnInstances), vuln.getName(), vuln.getID())));
			}
		} else if (vulnCount > 1)
		{
			final UnorderedList ul = new UnorderedList();
			stepSec.addChild(ul);

			// Sums instances across the listed vulnerabilities for the closing sentence, e.g. one
			// with 1 instance and one with 3 gives 4; single-instance items use singleInstance
			// with only name and id.
			int totalInstances = 0;
			while (vulns.hasNext())
			{
				final ListItem li = new ListItem();
				ul.addChild(li);

				final Vulnerability vuln = vulns.next();
				final int vulnInstances = step.getVulnInstances(vuln);
				if (1 == vulnInstances) {
					li.addChild(new Text(MessageFormat.format(m_singleInstance,
							vuln.getName(), vuln.getID())));
				} else if (vulnInstances > 1) {
					li.addChild(new Text(MessageFormat.format(m_multipleInstances,
							new Integer(vulnInstances), vuln.getName(), vuln.getID())));
				}

				totalInstances += vulnInstances;
			}

			p1.addChild(new Text(MessageFormat.format(m_willAddressMultiple,
					new Integer(totalInstances))));
		}
	}

	

}
