package com.belbeno.nexpose.report.cumulative;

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
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.RemediationGroup;
import com.belbeno.nexpose.report.RemediationStep;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportSection;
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
 * Abstract base class shared by those sections which provide a remediation plan
 *
 */
public abstract class BaseRemediationPlan extends ReportSection
    implements IRemediationDeviceSynopsisHandler, IRemediationVulnListingHandler
{
    /**
     * Cached system fingerprint
     */
    private ISystemFingerprint m_nodeFP;

    /**
     * Software and service fingerprints of the current device. They are null until the first
     * initBRP, then reused and cleared for each device.
     */
    private List< ISoftwareFingerprint > m_swFPs;
    private List< IServiceFingerprint > m_svcFPs;

    /**
     * Contains RemediationGroup instances which process fixes for technical products (or tech platform if no products are
     *  referenced in the solution WRT a vulnerability). For example, Linux. If a successful match in vulnerability, solution,
     *  and product fingerprint is found then just the product fingerprint's description is used as the key. If no product fingerprint
     *  is matched, then the tech platform, ala Solution#getAppliesTo(), is used.
     */
    private Map< String, RemediationGroup > m_fixes;

    /**
     * Contains RemediationGroup instances which process fixes for vulnerabilities whose solutions could not be
     *  matched to a fingerprint. The key is the tech platform of the best solution, ala Solution#getAppliesTo().
     */
    private Map< String, RemediationGroup > m_unmatchedFixes;


    /**
     * Determines if a remediation section is even to be generated based upon the technical
     *  level provided on the report configuration.<br>
     *  <br>
     *  If the technical level is "none", this method will always return a result indicating
     *  that remediation plan content should not be generated.
     *
     * @param reportContext Report creation context; must not be null.
     *
     * @return True indicates remediation content should not be generated.
     */
    public boolean disableRemediationReport( ILegacyReportCreationContext reportContext )
    {
        String level;

        level = getProperty( "technicalLevel" );
        // Matches exactly "none", case-sensitively. A missing or empty property yields false.
        if ( level != null && level.length() > 0  && "none".equals( level ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Determines if remediation detail should be limited WRT to the given report context
     * <br>
     * If the technical level is "none", "low" or "medium", this method will return a result indicating
     *  that remediation detail should be limited.
     *
     * @param reportContext to be used to determine if remediation detail should be limited; must not be null.
     *
     * @return True indicates remediation detail should be limited
     */
    public boolean limitRemediationDetail( ILegacyReportCreationContext reportContext )
    {
        String level;

        level = getProperty( "technicalLevel" );
        // True only for exactly "none", "low" or "medium". A missing property or any other value,
        // including other casing, yields false.
        if ( level != null && level.length() > 0 &&
             ( "none".equals( level ) ||
               "low".equals( level ) ||
               "medium".equals( level ) ) )
        {
            return true;
        }

        return false;
    }

 

    /**
     * Generates remediation plan content for all devices that have matching vulnerabilities
     *
     * @param reportContext Report creation context to use when creating the plan
     *
     * @throws ReportException if encountered
     */
    public void createPlans( ILegacyReportCreationContext reportContext )
        throws ReportException
    {
        // initialize the cache
        initBRP();

        // SQL failures are rethrown unchecked with the section name, since the method declares
        // only ReportException.
        try
        {
            // fetch a list of devices with matching vulnerabilities
            ( reportContext.getCumulativeReportDataStoreManager() ).remediationDevices( this );
        }
        catch ( SQLException sqle )
        {
           throw new RuntimeException( "Error encountered creating section: " + this.getName(), sqle );
        }
    }

    /**
     * Generates remediation plan content for a particular device
     *
     * @param reportContext Report creation context to use when creating the plan
     * @param deviceId Device ID for which a plan is to be created
     *
     * @throws ReportException If encountered
     */
    public void createPlans( ILegacyReportCreationContext reportContext, long deviceId )
        throws ReportException
    {
        // initialize the cache
        initBRP();

        try
        {
            // Scan-based reports treat deviceId as a node ID, and other reports treat it as an
            // asset ID.
            CumulativeReportDataStoreManager csource = reportContext.getCumulativeReportDataStoreManager();
            // are we dealing with multi-nodal assets or is this asset-based
            //  (protocol based) reporting?
            if ( csource.isReportScanBased() )
            {
                // fetch a list of node with matching vulnerabilities for this device
                csource.remediationForNode( deviceId, this );
            }
            else
            {
                // fetch a list of node with matching vulnerabilities for this device
                csource.remediationForAsset( deviceId, this );
            }
        }
        catch ( SQLException sqle )
        {
           throw new RuntimeException( "Error encountered creating section: " + this.getName(), sqle );
        }
    }


    /**
     * Instructs child to process the fixes. <br><Br>
     *
     * <b>WARN: DUE TO CALLBACK METHODS, CALLEE WILL NEED TO RETAIN DESIRED
     *  CONTENT TO USE IN PLAN PROCESSING AND COPY THEM TO OWN STRUCTURE;
     *  DATA STRUCTURES ARE CLEARED AFTER COMPLETION</b>
     *
     * @param reportContext to use when processing fixes; must not be null.
     * @param deviceId Represents the ID of the device; eg. asset ID or node ID. -1 indicates not provided.
     * @param displayId Represents the physical device name; eg. IP address. null or empty string indicates not provided.
     * @param fixes Map containing product specific fix grouping for likes
     * @param unmatchedFixes Map containing non-product specific or unmatched fixes (by system)
     *
     * @throws ReportException If encountered
     */
    protected abstract void processFixes(
    	ILegacyReportCreationContext reportContext, 
    	long deviceId,
    	String displayId,
    	Map< String, RemediationGroup > fixes,
    	Map< String, RemediationGroup > unmatchedFixes )
    		throws ReportException;

    /**
     * Processes the device's synopsis
     *
     * @param reportContext Report creation context in use
     * @param deviceId Represents the ID of the device; eg. asset ID or node ID
     * @param displayId Represents the physical device name; eg. IP address
     * @param nodeId Node ID to use to when loading in supporting data stuff
     *
     * @throws ReportException If encountered
     */
    @Override
    public void handleRemediationDeviceSynopsis(
        ILegacyReportCreationContext reportContext,
        long deviceId,
        IAddress< ? > displayId,
        long nodeId )
            throws ReportException
    {
        // A null address becomes the empty string, which is the "not provided" value for
        // processFixes' displayId.
        String dName = ( displayId == null ? "" : displayId.toString() );

        // Caches are reset per device so that fixes and fingerprints from the previous device do
        // not carry into this one. The fingerprints loaded below must be in place before
        // remediationVulnListing runs, because its callbacks match against them.
        try
        {
            // clear out cached elements
            initBRP();

            CumulativeReportDataStoreManager csource = reportContext.getCumulativeReportDataStoreManager();

            // log...
            LoggerConstants.DEFAULT_LOGGER.debug( "Creating remediation plan for " + deviceId + " (" + dName + ")" );

            // load in the system FP (if available)
            if ( nodeId != -1L )
            {
                // -1 marks a device without a node. m_nodeFP stays null, so system-specific
                // solutions fall back to appliesTo for their platform.
                m_nodeFP = ( csource.getSystemFP( nodeId ) );
            }
            else
            {
                m_nodeFP = null; // clear it out
            }

            // log...
            LoggerConstants.DEFAULT_LOGGER.debug( "  OS: " + m_nodeFP );

            // load in the package fp list
            csource.loadSoftwareFPs( deviceId, m_swFPs );

            // log...
            LoggerConstants.DEFAULT_LOGGER.debug( "  SW PKGS: " + m_swFPs.size() );
            for ( ISoftwareFingerprint swfp : m_swFPs )
            {
                LoggerConstants.DEFAULT_LOGGER.debug( "   > " + swfp.toString() );
            }

            // load in the service fp list
            csource.loadServiceFPs( deviceId, m_svcFPs );

            // log...
            LoggerConstants.DEFAULT_LOGGER.debug( "  SVCS: " + m_svcFPs.size() );
            for ( IServiceFingerprint svcfp : m_svcFPs )
            {
                LoggerConstants.DEFAULT_LOGGER.debug( "   > " + svcfp.toString() );
            }

            // start the vuln listing process which will result in a callback
            //  (below) for matched solutions
            csource.remediationVulnListing( deviceId, this );

            // are there fixes to process?
            if ( m_fixes.size() == 0 && m_unmatchedFixes.size() == 0 )
            {
                // Devices without any fixes never reach processFixes, so subclasses only see
                // devices with at least one group.
                LoggerConstants.DEFAULT_LOGGER.debug( "* No fixes for: " + deviceId + " (" + dName + ")" );
                return;
            }

            // just the pure cache plz
            processFixes( reportContext,
            			deviceId,
            			dName,
            			m_fixes,
            			m_unmatchedFixes );
        }
        catch ( SQLException sqle )
        {
            // wrap in runtime...
            throw new RuntimeException( "Failed to load device vulns for " + deviceId + " (" + dName + ")", sqle );
        }
    }

    /**
     * Processes an individual vulnerability with possible matching solutions
     *
     * @param reportContext Report creation context in use
     * @param vulnerabilityID Vulnerability ID with matching solution
     * @param vulnerabilityKey Vulnerability key with matching solution
     * @param proof (optional) corresponding proof string
     * @param detailedProof (optional) detailed proof string
     * @param deviceId Represents the ID of the device; eg. asset ID or node ID
     * @param port (optional) service port with verifies the vulnerability
     * @param protocol (optional) service protocol that verifies the vulnerability
     * @param nodeId (optional) represents a node ID
     *
     * @throws ReportException If encountered
     */
    @Override
    public void handleRemediationVulnListing(
        ILegacyReportCreationContext reportContext,
        VulnerabilityNaturalID vulnerabilityID,
        VulnerabilityCheckID vulnerabilityKey,
        String proof,
        String detailedProof,
        long deviceId,
        int port,
        byte protocol,
        long nodeId )
            throws ReportException
    {
        // SQLException is logged here rather than rethrown, so one vulnerability whose solution
        // fails to load does not stop the rest of the device's listing.
        try
        {
            // load in the info for the vulnerability
            Vulnerability vuln = reportContext.getVulnerability( vulnerabilityID );
            if ( vuln == null )
            {
                // log and bail out
                LoggerConstants.DEFAULT_LOGGER.warn( "Failed to load vulnerability {}.", vulnerabilityID );
                return;
            }

            // second, if we have a service provided, load in the relevant fingerprint Stuff
            List< IServiceFingerprint > portFps = null;
            // -1 means no service port; portFps is then passed to the matcher as null.
            if ( port != -1 )
            {
                CumulativeReportDataStoreManager csource = reportContext.getCumulativeReportDataStoreManager();
                // node based or asset based?
                if ( csource.isReportScanBased() )
                {
                    // Scan-based reports take every service fingerprint of the node, without
                    // regard to port or protocol. Asset-based reports look them up by device, port
                    // and protocol.
                    portFps = Arrays.asList( csource.getServiceFPs( nodeId ) );
                }
                else
                {
                    portFps = Arrays.asList( csource.getAssetServiceFPs( deviceId, port, protocol ) );
                }
            }

            // matched solutions for service impacted (if any), but cumulative impact
            //  to the device (minus fps!!)

            IContentServiceRegistry contentServiceRegistry = ContentServiceRegistryFactory.get( IContentServiceRegistry.class );
            IVulnerabilitySolutionManager solMgr = contentServiceRegistry.getVulnerabilitySolutionManager();
            // Matching uses m_nodeFP, m_svcFPs and m_swFPs as loaded for the current device by
            // handleRemediationDeviceSynopsis.
            SolutionMatchResult matches = new SolutionMatcher( contentServiceRegistry ).matchSolutions( vuln, Collections.setOf( vulnerabilityKey ), m_nodeFP, portFps, m_svcFPs, m_swFPs );

            // any matches?
            if ( matches.matched() )
            {
                // yes
                for ( SolutionMatch match : matches )
                {
                    this.addRemediationStep( vuln, proof, detailedProof, match.getSolution(), solMgr, match.getFingerprint() );
                }
            }
            else // no...post as unmatched fix
            {
                // Without a match, each candidate solution is reduced to its best solution and
                // grouped in m_unmatchedFixes by that solution's appliesTo. No step is built
                // through addRemediationStep.
                for ( VulnerabilitySolution solution : matches.getMatchedSolutions() )
                {
                    // fetch the "best" solution
                    VulnerabilitySolution bestSolution = solMgr.getBestSolution( solution );

                    // just capture the solution; no step; must use max solution brevity
                    String techPlatform = bestSolution.getAppliesTo();

                    // add in a vuln listing off the unmatched tech platform
                    RemediationGroup rg = m_unmatchedFixes.get( techPlatform );
                    // Groups are created on first use, so all vulnerabilities with the same
                    // platform string accumulate in one group. A null platform is a valid HashMap
                    // key and gets a group of its own.
                    if ( rg == null )
                    {
                        m_unmatchedFixes.put(
                            techPlatform, ( rg = new RemediationGroup( techPlatform ) ) );
                    }
                    rg.add( vuln, bestSolution, proof );
                }
            }
        }
        catch ( SQLException sqle )
        {
            // log it and move on for now
            LoggerConstants.DEFAULT_LOGGER.error(
                "Failed to load solution for (" + vulnerabilityID + ").", sqle );
        }
    }

    /**
     * Sorts the remediation groups by descending risk score
     *
     * @param fixes remediation groups keyed by platform
     *
     * @return sorted List of the groups
     */
    protected List< RemediationGroup > sortFixes( Map< String, RemediationGroup > fixes )
    {
        RemediationGroup    rg;
        SortedList<RemediationGroup > targets;

        // Sorted by RGComparator, highest group risk first; the source map itself is not modified.
        targets = new SortedList<RemediationGroup >(
                                new ArrayList<RemediationGroup >( fixes.size() ),
                                    new RGComparator() );

        for ( Iterator<RemediationGroup > iter = fixes.values().iterator();
                iter.hasNext(); )
        {
            rg = iter.next();

            targets.add( rg );
        }

        return targets;
    }

    /**
     * Sorts the remediation vuln steps contained within the group argument WRT to
     *  their risk score and fix precedence and produces a sorted list
     *
     * @param fixes remediation group whose steps are sorted
     *
     * @return sorted List of steps predicated by sort within passed fix group
     */
    protected List< RemediationStep > sortSteps( RemediationGroup fixes )
    {
        RemediationStep     rs;
        SortedList<RemediationStep > targets;

        // Sorted by RSComparator: descending risk, then fix precedence.
        targets = new SortedList<RemediationStep >(
                                new ArrayList<RemediationStep >( fixes.getStepCount() ),
                                    new RSComparator() );

        for ( Iterator< RemediationStep > iter = fixes.getSteps();
                iter.hasNext(); )
        {
            rs = iter.next();

            targets.add( rs );
        }

        return targets;
    }

    /**
     * Files a matched solution under a platform key in m_fixes. The key is chosen in this order. A
     * product-specific solution uses the matched fingerprint's description. A system-specific
     * solution appends " on " and the node description to that, or else uses the node description
     * alone, or else the solution's appliesTo. Any other case uses the matched fingerprint's
     * description, then a service fingerprint's protocol, then the detailed proof, and finally
     * appliesTo. For example, a solution that is both product- and system-specific, matched to
     * "libfoo 1.2" on a node described as "Linux", is keyed "libfoo 1.2 on Linux".
     */
    protected void addRemediationStep(
        Vulnerability vuln,
        String proof,
        String detailedProof,
        VulnerabilitySolution solution,
        IVulnerabilitySolutionManager solMgr,
        IFingerprint matchedFp )
    {
        String adjPlatform = null;

        // determine the adjusted tech platform
        if ( matchedFp != null )
        {
            // specific?
            if ( solution.isProductSpecific() )
            {
                // Only product-specific solutions take the fingerprint description at this point.
                // Others reach it below, and only if the system-specific step leaves the key null.
                adjPlatform = matchedFp.getDescription();
            }
        }

        // system specific?
        if ( solution.isSystemSpecific() )
        {
            // adjusted platform present?
            if ( adjPlatform != null )
            {
                // append system info description
                String nodeDesc = ( m_nodeFP != null ? m_nodeFP.getDescription() : null );

                // A node fingerprint without a description leaves the product description
                // unchanged.
                if ( nodeDesc != null )
                {
                    adjPlatform += ( " on " + nodeDesc );
                }
            }
            else // no...
            {
                // use it
                adjPlatform = ( m_nodeFP != null ? m_nodeFP.getDescription() :
                    solution.getAppliesTo() );
            }
        }

        // adjusted platform present?
        if ( adjPlatform == null )
        {
            // no; is matched fp present?
            if ( matchedFp != null )
            {
                // yes
                adjPlatform = matchedFp.getDescription();

                // is the description NULL in instances like service only matching
                //  and is it of protocol type?
                if ( adjPlatform == null && matchedFp instanceof IServiceFingerprint )
                {
                    // use protocol name info
                    adjPlatform = ( ( IServiceFingerprint ) matchedFp ).getProtocol();
                }
            }
            else if ( detailedProof != null ) // no; detailedProof not null?
            {
                // use it
                adjPlatform = detailedProof;
            }

            // last chance...
            if ( adjPlatform == null )
            {
                // The key is still null here only if appliesTo is null; the step is then filed
                // under the null key.
                adjPlatform = solution.getAppliesTo();
            }
        }

        // register the solution
        VulnerabilitySolution bestSolution = solMgr.getBestSolution( solution );
        // Equal platform keys share one group. When detailedProof became the key, each distinct
        // proof text yields its own group.
        RemediationGroup rg = m_fixes.get( adjPlatform );
        if ( rg == null )
        {
            m_fixes.put(
                adjPlatform, ( rg = new RemediationGroup( adjPlatform ) ) );
        }
        rg.add( vuln, bestSolution, proof );
    }


    /**
     * The first call allocates the caches, and later calls clear the same instances in place. The
     * maps handed to processFixes are therefore emptied when the next device starts.
     * loadSoftwareFPs and loadServiceFPs fill the two lists in place. m_nodeFP is reset on every
     * call.
     */
    private void initBRP()
    {
    	// clear the cached system fp
    	m_nodeFP = null;
    	
    	if ( m_swFPs == null )
        {
	    	m_swFPs = new ArrayList< ISoftwareFingerprint >();
	        m_svcFPs = new ArrayList< IServiceFingerprint >();
	        m_fixes = new HashMap< String, RemediationGroup >();
	        m_unmatchedFixes = new HashMap< String, RemediationGroup >();
        }
        else
        {
        	m_swFPs.clear();
            m_svcFPs.clear();
            m_fixes.clear();
            m_unmatchedFixes.clear();
        }
    }

    protected static class RSComparator implements Comparator<RemediationStep >
    {
        /**
         * {@inheritDoc}
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare( RemediationStep c1, RemediationStep c2 )
        {
            float diff;

            // base off risk; descending
            diff = c1.getRiskScore() - c2.getRiskScore();
            // Risk 9.0 against 7.5 gives 1.5 and returns -1, so the higher risk sorts first. Only
            // a difference that is neither below nor above zero falls through to fix precedence.
            if ( diff < 0.f )
            {
                return 1;
            }
            else if ( diff > 0.f )
            {
                return -1;
            }

            // next; base off fix precedence
            SolutionFix fix1 = c1.getSolution().getFix();
            SolutionFix fix2 = c2.getSolution().getFix();
            
            // safety first
            if ( fix1 == null && fix2 != null )
            {
                return -fix2.getPrecedence();
            }
            else if ( fix1 != null && fix2 == null )
            {
                return fix1.getPrecedence();
            }
            else if ( fix1 == null && fix2 == null )
            {
                return 0;
            }
            
            // When risk ties, steps order by ascending precedence. Precedences 1 and 3 give -2, so
            // the step with precedence 1 sorts first.
            return ( fix1 ).getPrecedence() - ( fix2 ).getPrecedence();
        }


        /**
         * {@inheritDoc}
         * @see Object#equals(Object)
         */
        @Override
        public boolean equals( Object o )
        {
            return ( o == this );
        }
    }

    protected static class RGComparator implements Comparator< RemediationGroup >
    {
        /**
         * {@inheritDoc}
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare( RemediationGroup c1, RemediationGroup c2 )
        {
            float diff;

            // base off overall risk; descending
            diff = c1.getRiskScore() -
                   c2.getRiskScore();
            // Same descending order as for steps: 7.5 against 9.0 gives -1.5 and returns 1. Groups
            // with equal risk compare as 0, with no further tie-break.
            if ( diff < 0.f )
            {
                return 1;
            }
            else if ( diff > 0.f )
            {
                return -1;
            }

            return 0;
        }


        /**
         * {@inheritDoc}
         * @see Object#equals(Object)
         */
        @Override
        public boolean equals( Object o )
        {
            return ( o == this );
        }
    }
}
