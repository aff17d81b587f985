package com.belbeno.nexpose.vuln.solution;

import com.belbeno.fingerprint.IFingerprint;

import java.util.Objects;

/**
 * A solution that applies to an asset, with the fingerprint of the asset that it matched; the
 * fingerprint is null for a solution that applies whatever the asset runs.
 */
public class SolutionMatch
{
    private final VulnerabilitySolution m_solution;
    private final IFingerprint m_fingerprint;

    public SolutionMatch(VulnerabilitySolution solution, IFingerprint fingerprint)
    {
        m_solution = Objects.requireNonNull(solution);
        m_fingerprint = fingerprint;
    }

    public VulnerabilitySolution getSolution()
    {
        return m_solution;
    }

    public IFingerprint getFingerprint()
    {
        return m_fingerprint;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SolutionMatch))
            return false;
        SolutionMatch other = (SolutionMatch) obj;
        return m_solution.getID().equals(other.m_solution.getID()) && Objects.equals(m_fingerprint, other.m_fingerprint);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_solution.getID(), m_fingerprint);
    }
}
