package com.belbeno.nexpose.report;

import com.belbeno.content.service.ContentServiceRegistryFactory;
import com.belbeno.fingerprint.IFingerprint;
import com.belbeno.fingerprint.service.IServiceFingerprint;
import com.belbeno.fingerprint.software.ISoftwareFingerprint;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.lang.Collections;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckID;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.net.IAddress;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionFix;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.vuln.solution.IVulnerabilitySolutionManager;
import com.belbeno.nexpose.vuln.solution.SolutionMatch;
import com.belbeno.nexpose.vuln.solution.SolutionMatchResult;
import com.belbeno.nexpose.vuln.solution.SolutionMatcher;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import com.belbeno.util.SortedList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A remediation plan.
 */
public abstract class BaseRemediationPlan extends ReportSection
		implements IRemediationDeviceSynopsisHandler, IRemediationVulnListingHandler {
	
	/**
	 * Comparator of {@link RemediationStep} items.
	 */
	protected static class RSComparator implements Comparator<RemediationStep> {
		public RSComparator() {
		}
		
		/**
		 * Compare two steps to determine the order of application.
		 * 
		 * @param a 
		 *   The first step to compare.
		 * @param b 
		 *   The second step to compare.
		 * @return Less than 0 if a<b, 0 if a==b, greater than 0 if a>b
		 */
		public int compare(RemediationStep a, RemediationStep b) {
			// Steps sort by descending risk score, so a higher score comes first: a step at 9.5
			// sorts before one at 4.0.
			float rankA = a.getRiskScore();
			float rankB = b.getRiskScore();
			if (rankA < rankB) {
				return 1;
			} else if (rankA > rankB) {
				return -1;
			} else {
				SolutionFix fixA = a.getSolution().getFix();
				SolutionFix fixB = b.getSolution().getFix();

				if (fixA == null && fixB != null)
					return -fixB.getPrecedence();
				else if (fixA != null && fixB == null)
					return fixA.getPrecedence();
				else if (fixA == null && fixB == null)
					return 0;

				// On equal risk, the lower fix precedence sorts first. For example, precedences 1
				// and 3 give -2, so a precedes b.
				return (fixA.getPrecedence() - fixB.getPrecedence());
			}
		}
		
		/**
		 * Check the comparator for identity.
		 * 
		 * @return Equality condition.
		 */
		public boolean equals(Object obj) {
			// Equality is by identity only, so two separate RSComparator instances never compare
			// equal.
			return (obj == this);
		}
	}
	
	/**
	 * Comparator of {@link RemediationGroup} items.
	 */
	protected static class RGComparator implements Comparator<RemediationGroup> {
		public RGComparator() {
		}
		
		/**
		 * Compare two groups to determine the order of application.
		 * 
		 * @param a 
		 *   The first group to compare.
		 * @param b 
		 *   The second group to compare.
		 * @return Less than 0 if a<b, 0 if a==b, greater than 0 if a>b
		 */
		public int compare(RemediationGroup a, RemediationGroup b) {
			// Groups sort by descending risk score only. There is no tie-breaker, so groups with
			// equal scores are not ordered by any key.
			float rankA = a.getRiskScore();
			float rankB = b.getRiskScore();
			
			if (rankA < rankB) {
				return 1;
			} else if (rankA > rankB) {
				return -1;
			} else {
				return 0;
			}
		}
		
		/**
		 * Check the comparator for identity.
		 * 
		 * @return Equality condition.
		 */
		public boolean equals(Object obj) {
			// Equality is by identity only, as in RSComparator.
			return (obj == this);
		}
	}
	
	// The system fingerprint for the node under consideration.
	private ISystemFingerprint m_nodeFP;
	// The software fingerprints for the node under consideration.
	private List<ISoftwareFingerprint> m_swFPs;
	// The service fingerprints for the node under consideration.
	private List<IServiceFingerprint> m_svcFPs;
	// The grouped fixes for the node under consideration.
	private Map<String, RemediationGroup> m_fixes;
	// The fixes which match in indeterminate ways for the node.
	private Map<String, RemediationGroup> m_unmatchedFixes;
	
	/**
	 * Default constructor.
	 */
	public BaseRemediationPlan() {
	}
	
	/**
	 * Return a boolean value indicating whether the report should be disabled
	 * or not.
	 * 
	 * @param ctx
	 *   The report context information.
	 * @return True if the report should be disabled, false otherwise.
	 */
	public boolean disableRemediationReport(ILegacyReportCreationContext ctx) {
		// Should we disable the report?
		String tl = getProperty("technicalLevel");
		// A missing or empty technicalLevel keeps the report enabled. Only the exact,
		// case-sensitive value "none" disables it.
		if (tl == null || tl.length() <= 0) {
			return false;
		} else if ("none".equals(tl)) {
			// We can disable the report.
			return true;
		} else {
			// We are enabling the report.
			return false;
		}
	}
	
	/**
	 * Return a boolean value indicating whether the remediation detail should
	 * be limited.
	 * 
	 * @param ctx
	 *   The report context information.
	 * @return True if the remediation plan is limited, false otherwise.
	 */
	public boolean limitRemediationDetail(ILegacyReportCreationContext ctx) {
		// Should we limit the detail?
		String tl = getProperty("technicalLevel");
		// A missing or empty technicalLevel gives full detail. "none", "low" and "medium" limit
		// detail; any other value, including an unrecognised one, gives full detail.
		if (tl == null || tl.length() <= 0) {
			return false;
		} else if ("none".equals(tl) || "low".equals(tl) || "medium".equals(tl)) {
			// We limit the detail.
			return true;
		} else {
			// We show the full detail.
			return false;
		}
	}
	
	/**
	 * Create the plans for all devices of the report.
	 * 
	 * @param ctx 
	 *   The report context.
	 * @throws ReportException
	 */
	public void createPlans(ILegacyReportCreationContext ctx) throws ReportException {
		// Make sure all variables are clean.
		initBRP();
		
		// The datastore calls back into this object as the handler for each device, which is why
		// state is reset first.
		try {
			// Get the datastore manager and generate all solution by device
			// mappings.
			ctx.getDataStoreManager().remediationDevices(this);
		} catch (SQLException ex) {
			// A SQLException is rethrown unchecked, so it does not surface as a ReportException to
			// callers.
			throw new RuntimeException("Error encountered creating section: "
					+ this.getName(), ex);
		}
	}
	
	/**
	 * Create a plan for a single device.
	 * 
	 * @param ctx 
	 *   The report context.
	 * @param dbid 
	 *   The database ID of the device to create the plan for.
	 * @throws ReportException
	 */
	public void createPlans(ILegacyReportCreationContext ctx, long dbid) throws ReportException {
		// Make sure all variables are clean.
		initBRP();
		
		try {
			// Get the datastore manager and generate the plan for the device
			// with the matching database ID.
			ctx.getDataStoreManager().remediationForNode(dbid, this);
		} catch (SQLException ex) {
			// A SQLException is rethrown unchecked, as in the all-devices variant.
			throw new RuntimeException("Error encountered creating section: "
					+ this.getName(), ex);
		}
	}
	
	/**
	 * Process the fixes that the device needs.
	 * 
	 * @param ctx 
	 *   The report creation context.
	 * @param nodeId 
	 *   The unique identifier of this asset in the datastore.
	 * @param ipAddress 
	 *   The IP address of the asset under consideration.
	 * @param fixes 
	 *   The results of the mapping from avenues needed as fixes to the vulnerabilities
	 *   that could be fixed by those avenues.
	 * @param unknowns 
	 *   Vulnerability solutions that could not be matched to specific avenues of
	 *   fixes.
	 * @throws ReportException
	 */
	protected abstract void processFixes(ILegacyReportCreationContext ctx, long nodeId, String ipAddress,
			Map<String, RemediationGroup> fixes, Map<String, RemediationGroup> unknowns) throws ReportException;
	
	/**
	 * Handle a device synopsis. This builds the remediation plan for a single
	 * asset.
	 * 
	 * @param ctx 
	 *   The report creation context.
	 * @param nodeId 
	 *   The unique identifier of this asset in the datastore.
	 * @param ipAddress 
	 *   The IP address of the asset under consideration.
	 * @param nodeFPId 
	 *   The unique identifier of the system fingerprint for the node to be
	 *   analyzed.
	 * @throws ReportException
	 */
	public void handleRemediationDeviceSynopsis(ILegacyReportCreationContext ctx, long nodeId,
			IAddress<?> ipAddress, long nodeFPId) throws ReportException {
		// Convert the IP to a decently printable string.
		String strIP = ipAddress.toString();
		// The state is reset for every device, so fixes and fingerprints from the previous device
		// never leak into this plan. The fields hold one device at a time, so calls for different
		// devices must not overlap.
		try {
			// Initialize all the data.
			initBRP();
			
			// Get the datastore manager.
			ReportDataStoreManager dsm = ctx.getDataStoreManager();
			
			LoggerConstants.DEFAULT_LOGGER.debug("Creating remediation plan for " + nodeId + " (" + strIP + ")");
			
			// Set the system fingerprint.
			if (nodeFPId != -1) {
				// An ID of -1 means there is no system fingerprint. m_nodeFP stays null, and
				// system-specific grouping then falls back to the solution's appliesTo.
				m_nodeFP = dsm.getSystemFP(nodeFPId);
			} else {
				m_nodeFP = null;
			}
			LoggerConstants.DEFAULT_LOGGER.debug("  OS: " + m_nodeFP);

			// Fill the list of software fingerprints.
			dsm.loadSoftwareFPs(nodeId, m_swFPs);
			LoggerConstants.DEFAULT_LOGGER.debug("  SW PKGS: " + m_swFPs.size());
			for (ISoftwareFingerprint fp : m_swFPs)
			{
				LoggerConstants.DEFAULT_LOGGER.debug("   > " + fp.toString());
			}
			// Fill the list of service fingerprints.
			dsm.loadServiceFPs(nodeId, m_svcFPs);
			LoggerConstants.DEFAULT_LOGGER.debug("  SVCS: " + m_svcFPs.size());
			for (IServiceFingerprint fp : m_svcFPs)
			{
				LoggerConstants.DEFAULT_LOGGER.debug("   > " + fp.toString());
			}
			
			// Get all the vulnerabilities, matched and unmatched, for the node.
			dsm.remediationVulnListing(nodeId, this);
			
			// Both maps are filled by handleRemediationVulnListing callbacks during the listing
			// above. processFixes is never called with two empty maps.
			if (m_fixes.size() == 0 && m_unmatchedFixes.size() == 0) {
				// Nothing to do.
				LoggerConstants.DEFAULT_LOGGER.debug("* No fixes for: " + nodeId + " (" + strIP + ")");
				return;
			} else {
				// Finish processing the fixes as necessary.
				processFixes(ctx, nodeId, strIP, m_fixes, m_unmatchedFixes);
			}
		} catch (SQLException ex) {
			// This unchecked exception propagates out of the handler instead of only skipping this
			// device.
			throw new RuntimeException("Failed to load device vulns for " + nodeId + " (" + strIP + ")", ex);
		}
	}
	
	/**
	 * Handle a vulnerability listing from the database. This loads the assorted
	 * data that can be processed up to this point in the process.
	 * 
	 * @param ctx 
	 *   The report creation context.
	 * @param vulnId 
	 *   The unique identifier of the vulnerability in the datastore.
	 * @param checkId 
	 *   The unique identifier of the check under the vulnerability.
	 * @param hostId 
	 *   The IP address for the asset with the vulnerability.
	 * @param svcDesc
	 *   The description of the affected service.
	 * @param svcFpId
	 *   The identifier of the service fingerprint, or -1 if there is none.
	 * @param ipp
	 *   The port number on which the vulnerability was observed.
	 * @param ipv
	 *   The IP protocol associated with the item.
	 * @throws ReportException
	 */
	public void handleRemediationVulnListing(ILegacyReportCreationContext ctx, VulnerabilityNaturalID vulnId,
			VulnerabilityCheckID checkId, String hostId, String svcDesc, long svcFpId, int ipp, byte ipv) throws ReportException {
		try {
			// Get the vulnerability definition from the content store.
			Vulnerability vuln = ctx.getVulnerability(vulnId);
			// An unknown vulnerability is logged and skipped, and it adds nothing to either map.
			if (vuln == null) {
				LoggerConstants.DEFAULT_LOGGER.warn("Failed to load vulnerability {}.", vulnId);
			} else {
				//Begin Solution matching
				//Get the service fingerprints.
				List<IServiceFingerprint> svcFPs = null;
				// When svcFpId is -1, the matcher gets null for this finding's service
				// fingerprints but still gets all of the node's service fingerprints.
				if (svcFpId != -1) {
					svcFPs = Arrays.asList(ctx.getDataStoreManager().getServiceFPs(svcFpId));
				}

				IContentServiceRegistry registry = ContentServiceRegistryFactory.get(IContentServiceRegistry.class);
				IVulnerabilitySolutionManager vulnerabilitySolutionManager = registry.getVulnerabilitySolutionManager();

				//solution matching
				SolutionMatcher solutionMatcher = new SolutionMatcher(registry);
				// This relies on the node fingerprints loaded by handleRemediationDeviceSynopsis
				// for the same node.
				SolutionMatchResult solutionMatchResults = solutionMatcher.matchSolutions(vuln, Collections.setOf(checkId), m_nodeFP, svcFPs, m_svcFPs, m_swFPs);
			
				// Full matches go to m_fixes through addRemediationStep, with their fingerprint.
				// Otherwise, every candidate solution goes to m_unmatchedFixes.
				if (solutionMatchResults.matched()) { //full match
					for (SolutionMatch match : solutionMatchResults) {
						addRemediationStep(vuln, hostId, svcDesc, match.getSolution(), vulnerabilitySolutionManager, match.getFingerprint());
					}
				} else { //unmatched
					for (VulnerabilitySolution vs : solutionMatchResults.getMatchedSolutions()) {
						// The solution is replaced by its best form before grouping, so the key
						// below is the best solution's appliesTo.
						vs = vulnerabilitySolutionManager.getBestSolution(vs);
						
						// Unmatched solutions are grouped by what they apply to.
						String appliesTo = vs.getAppliesTo();
						// A null appliesTo is a valid HashMap key, so all such solutions share one
						// group.
						RemediationGroup grouping = m_unmatchedFixes.get(appliesTo);
						if (grouping == null) {
							grouping = new RemediationGroup(appliesTo);
							m_unmatchedFixes.put(appliesTo, grouping);
						}
						// The same vulnerability can be added to several groups, one per candidate
						// solution.
						grouping.add(vuln, vs, hostId);
					}
				}
			}
		} catch (SQLException ex) {
			// A SQLException here is logged and the method returns normally, so one bad
			// vulnerability does not stop the device's plan.
			LoggerConstants.DEFAULT_LOGGER.error("Failed to load solution for (" + vulnId + ").", ex);
		}
	}
	
	/**
	 * Sort a list of groups and return the sorted list.
	 * 
	 * @param groups 
	 *   The groups to be sorted
	 * @return The sorted list of groups.
	 */
	protected List<RemediationGroup> sortFixes(Map<String, RemediationGroup> groups) {
		// The backing list is presized to the group count, and the input map is left unchanged.
		SortedList<RemediationGroup> sorted = new SortedList<RemediationGroup>(
				new ArrayList<RemediationGroup>(groups.size()), new RGComparator());
		
		Iterator<RemediationGroup> items = groups.values().iterator();
		while (items.hasNext()) {
			sorted.add(items.next());
		}
		
		return sorted;
	}
	
	/**
	 * Sort the steps contained in a group and return the sorted list.
	 * 
	 * @param group 
	 *   The group to be sorted.
	 * @return The sorted list of steps.
	 */
	protected List<RemediationStep> sortSteps(RemediationGroup group) {
		// The step list is presized to the group's step count, and the group itself is left
		// unchanged.
		SortedList<RemediationStep> sorted = new SortedList<RemediationStep>(
				new ArrayList<RemediationStep>(group.getStepCount()), new RSComparator());
		
		Iterator<RemediationStep> items = group.getSteps();
		while (items.hasNext()) {
			sorted.add(items.next());
		}
		
		return sorted;
	}
	
	/**
	 * Add a remediation step to the grouping for the device fix. 
	 * 
	 * @param vuln               the vulnerability for the step
	 * @param ipAddr             the name (IP address) of the asset
	 * @param serviceDescription the description of the affected service
	 * @param solution           the remediation solution for the fix
	 * @param solutionMapper     the mechanism for mapping platform solutions 
	 * @param fingerprint        the associated fingerprint
	 */
	protected void addRemediationStep(Vulnerability vuln, String ipAddr, String serviceDescription,
			VulnerabilitySolution solution, IVulnerabilitySolutionManager solutionMapper, IFingerprint fingerprint) {
		
		// The group key is chosen from the most specific source available. For example, a
		// product-specific solution with fingerprint "httpd 2.4" and system-specific on OS "OS A"
		// gives "httpd 2.4 on OS A".
		String key = null;
		// Key for the group is based on the best fingerprint match possible.
		if (fingerprint != null && solution.isProductSpecific()) {
			key = fingerprint.getDescription();
		}
		
		// For a system-specific solution: a product key gets " on <OS>" only when the OS
		// description is non-null. With no product key, the OS description is used, or appliesTo
		// if there is no system fingerprint.
		if (solution.isSystemSpecific()) {
			if (key != null) {
				String osDesc = m_nodeFP != null ? m_nodeFP.getDescription() : null;
				if (osDesc != null) {
					key += " on " + osDesc;
				}
			} else if (m_nodeFP != null) {
				// If the OS description is null, key stays null and the fallback below applies.
				key = m_nodeFP.getDescription();
			} else {
				key = solution.getAppliesTo();
			}
		}
		
		// The fallback order is fingerprint description, then service protocol, then
		// serviceDescription, then appliesTo. serviceDescription is consulted only when there is
		// no fingerprint at all.
		if (key == null) {
			// We do not have a node or software specific grouping so find an
			// alternative using what we can.
			if (fingerprint != null) {
				key = fingerprint.getDescription();
				
				if (key == null && fingerprint instanceof IServiceFingerprint) {
					key = ((IServiceFingerprint) fingerprint).getProtocol();
				}
			} else if (serviceDescription != null) {
				key = serviceDescription;
			}
			
			if (key == null) {
				// appliesTo may itself be null, which yields a null map key shared by all such
				// steps.
				key = solution.getAppliesTo();
			}
		}
		
		// Select the best solution that can be presented from the remediation context
		VulnerabilitySolution bestRemediationSolution = solutionMapper.getBestSolution(solution);
		
		// Handle the remediation obtained for the vuln/check pair.
		RemediationGroup grouping = m_fixes.get(key);
		// Steps with equal keys from different vulnerabilities merge into one group.
		if (grouping == null) {
			grouping = new RemediationGroup(key);
			m_fixes.put(key, grouping);
		}
		
		// The key came from the matched solution, but the step stores the best solution, so the
		// group's name and its solution's appliesTo can differ.
		grouping.add(vuln, bestRemediationSolution, ipAddr);
	}
	
	// Initialize the instance variables for creating the report, or clear
	// them if they already exist.
	private void initBRP() {
		m_nodeFP = null;
		// The four containers are always created together, so checking one covers all of them.
		if (m_swFPs == null) {
			m_swFPs = new ArrayList<ISoftwareFingerprint>();
			m_svcFPs = new ArrayList<IServiceFingerprint>();
			m_fixes = new HashMap<String, RemediationGroup>();
			m_unmatchedFixes = new HashMap<String, RemediationGroup>();
		} else {
			// Make sure not to leave anything around.
			m_swFPs.clear();
			m_svcFPs.clear();
			m_fixes.clear();
			m_unmatchedFixes.clear();
		}
	}
}
