package com.belbeno.nexpose.vuln.solution;

import com.belbeno.fingerprint.IFingerprint;
import com.belbeno.fingerprint.service.IServiceFingerprint;
import com.belbeno.fingerprint.software.ISoftwareFingerprint;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckID;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.plugin.Vulnerability;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Matches the solutions of a vulnerability to the fingerprints of an asset. A candidate is a
 * solution of the vulnerability that answers one of the checks found (or names no check). A
 * candidate that is neither system nor product specific applies to every asset; a system-specific
 * one matches the asset's system fingerprint, a product-specific one a service fingerprint (those
 * of the finding's endpoint first, then all of the asset's) or a software fingerprint, when the
 * platform that it applies to names the fingerprint's product.
 */
public class SolutionMatcher
{
    private final IContentServiceRegistry m_contentServiceRegistry;

    public SolutionMatcher(IContentServiceRegistry contentServiceRegistry)
    {
        m_contentServiceRegistry = contentServiceRegistry;
    }

    /**
     * @param vulnerability the vulnerability found
     * @param checkIDs the checks that found it
     * @param systemFingerprint the asset's system fingerprint, or null
     * @param endpointServiceFingerprints the service fingerprints of the finding's endpoint, or null
     * @param serviceFingerprints all the service fingerprints of the asset, or null
     * @param softwareFingerprints the software fingerprints of the asset, or null
     */
    public SolutionMatchResult matchSolutions(Vulnerability vulnerability, Set<VulnerabilityCheckID> checkIDs, ISystemFingerprint systemFingerprint,
        List<IServiceFingerprint> endpointServiceFingerprints, List<IServiceFingerprint> serviceFingerprints,
        List<ISoftwareFingerprint> softwareFingerprints)
    {
        IVulnerabilitySolutionManager solutionManager = m_contentServiceRegistry == null ? null
            : m_contentServiceRegistry.getVulnerabilitySolutionManager();
        Set<VulnerabilitySolution> candidates = new LinkedHashSet<>();
        for (VulnerabilitySolution solution : vulnerability.getSolutions())
        {
            // A referenced solution is taken as the content loaded now holds it.
            VulnerabilitySolution current = (solutionManager == null || vulnerability.isInlineSolution(solution.getID())) ? null
                : solutionManager.getSolution(solution.getID());
            if (current != null)
                solution = current;
            if (solution.getCheckIDs().isEmpty() || checkIDs == null || !Collections.disjoint(solution.getCheckIDs(), checkIDs))
                candidates.add(solution);
        }

        List<IFingerprint> productFingerprints = new ArrayList<>();
        addAll(productFingerprints, endpointServiceFingerprints);
        addAll(productFingerprints, serviceFingerprints);
        addAll(productFingerprints, softwareFingerprints);

        Set<SolutionMatch> matches = new LinkedHashSet<>();
        for (VulnerabilitySolution solution : candidates)
        {
            if (!solution.isSystemSpecific() && !solution.isProductSpecific())
                matches.add(new SolutionMatch(solution, null));
            else if (solution.isSystemSpecific() && appliesTo(solution, systemFingerprint))
                matches.add(new SolutionMatch(solution, systemFingerprint));
            else if (solution.isProductSpecific())
            {
                for (IFingerprint fingerprint : productFingerprints)
                {
                    if (appliesTo(solution, fingerprint))
                    {
                        matches.add(new SolutionMatch(solution, fingerprint));
                        break;
                    }
                }
            }
        }
        return new SolutionMatchResult(matches, candidates);
    }

    private static void addAll(List<IFingerprint> fingerprints, Collection<? extends IFingerprint> more)
    {
        if (more != null)
            for (IFingerprint fingerprint : more)
                if (fingerprint != null && !fingerprints.contains(fingerprint))
                    fingerprints.add(fingerprint);
    }

    /**
     * @return whether the platform that the solution applies to names the fingerprint's product.
     */
    private static boolean appliesTo(VulnerabilitySolution solution, IFingerprint fingerprint)
    {
        if (fingerprint == null || solution.getAppliesTo() == null || fingerprint.getProduct() == null || fingerprint.getProduct().trim().isEmpty())
            return false;
        return solution.getAppliesTo().toLowerCase(Locale.ROOT).contains(fingerprint.getProduct().trim().toLowerCase(Locale.ROOT));
    }
}
