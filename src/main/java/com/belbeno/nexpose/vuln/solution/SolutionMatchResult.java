package com.belbeno.nexpose.vuln.solution;

import com.belbeno.nex.nsc.vulnerability.solution.SolutionMatchConfidence;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The solutions of one vulnerability that match an asset. When none matches the asset's
 * fingerprints, the matched solutions are all the candidate solutions and the confidence is
 * {@link SolutionMatchConfidence#NONE}.
 */
public class SolutionMatchResult implements Iterable<SolutionMatch>
{
    private final Set<SolutionMatch> m_matches;
    private final Set<VulnerabilitySolution> m_candidates;

    /**
     * @param matches the solutions that match the asset's fingerprints
     * @param candidates every solution of the vulnerability that answers the checks
     */
    public SolutionMatchResult(Set<SolutionMatch> matches, Set<VulnerabilitySolution> candidates)
    {
        m_matches = Collections.unmodifiableSet(new LinkedHashSet<>(matches));
        m_candidates = Collections.unmodifiableSet(new LinkedHashSet<>(candidates));
    }

    /**
     * @return whether any solution matched the asset.
     */
    public boolean matched()
    {
        return !m_matches.isEmpty();
    }

    public Set<SolutionMatch> getMatches()
    {
        return m_matches;
    }

    /**
     * @return the matched solutions, or every candidate solution when none matched.
     */
    public Set<VulnerabilitySolution> getMatchedSolutions()
    {
        if (!matched())
            return m_candidates;
        Set<VulnerabilitySolution> solutions = new LinkedHashSet<>();
        for (SolutionMatch match : m_matches)
            solutions.add(match.getSolution());
        return solutions;
    }

    public SolutionMatchConfidence getConfidence()
    {
        return matched() ? SolutionMatchConfidence.EXACT : SolutionMatchConfidence.NONE;
    }

    @Override
    public Iterator<SolutionMatch> iterator()
    {
        return m_matches.iterator();
    }
}
