package com.belbeno.document.asset;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The operating system fingerprints of an asset, with the best one.
 */
public class OsFingerprints
{
    private OperatingSystem m_bestFingerprint;
    private Set<OperatingSystem> m_alternativeFingerprints = new LinkedHashSet<>();

    public OperatingSystem getBestFingerprint()
    {
        return m_bestFingerprint;
    }

    public void setBestFingerprint(OperatingSystem bestFingerprint)
    {
        m_bestFingerprint = bestFingerprint;
    }

    public OsFingerprints withBestFingerprint(OperatingSystem bestFingerprint)
    {
        m_bestFingerprint = bestFingerprint;
        return this;
    }

    public Set<OperatingSystem> getAlternativeFingerprints()
    {
        return m_alternativeFingerprints;
    }

    public void setAlternativeFingerprints(Set<OperatingSystem> alternativeFingerprints)
    {
        m_alternativeFingerprints = alternativeFingerprints;
    }

    public OsFingerprints withAlternativeFingerprints(Set<OperatingSystem> alternativeFingerprints)
    {
        m_alternativeFingerprints = alternativeFingerprints;
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        OsFingerprints other = (OsFingerprints)object;
        return Objects.equals(m_bestFingerprint, other.m_bestFingerprint) && Objects.equals(m_alternativeFingerprints, other.m_alternativeFingerprints);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_bestFingerprint, m_alternativeFingerprints);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "bestFingerprint=" + m_bestFingerprint + ", " + "alternativeFingerprints=" + m_alternativeFingerprints + "]";
    }
}
