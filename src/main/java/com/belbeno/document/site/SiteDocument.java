package com.belbeno.document.site;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import com.belbeno.document.common.BaseDocument;

/**
 * The document of a site.
 */
public class SiteDocument extends BaseDocument
{
    private Set<String> m_assetUuids = new LinkedHashSet<>();
    private Site m_site;
    private Synopsis m_synopsis;

    public Set<String> getAssetUuids()
    {
        return m_assetUuids;
    }

    public void setAssetUuids(Set<String> assetUuids)
    {
        m_assetUuids = assetUuids;
    }

    public SiteDocument withAssetUuids(Set<String> assetUuids)
    {
        m_assetUuids = assetUuids;
        return this;
    }

    public Site getSite()
    {
        return m_site;
    }

    public void setSite(Site site)
    {
        m_site = site;
    }

    public SiteDocument withSite(Site site)
    {
        m_site = site;
        return this;
    }

    public Synopsis getSynopsis()
    {
        return m_synopsis;
    }

    public void setSynopsis(Synopsis synopsis)
    {
        m_synopsis = synopsis;
    }

    public SiteDocument withSynopsis(Synopsis synopsis)
    {
        m_synopsis = synopsis;
        return this;
    }

    public SiteDocument withId(Long id)
    {
        setId(id);
        return this;
    }

    public SiteDocument withUuid(String uuid)
    {
        setUuid(uuid);
        return this;
    }

    public SiteDocument withSiloId(String siloId)
    {
        setSiloId(siloId);
        return this;
    }

    public SiteDocument withStatus(Status status)
    {
        setStatus(status);
        return this;
    }

    public SiteDocument withTimestamp(Long timestamp)
    {
        setTimestamp(timestamp);
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        if (!super.equals(object))
            return false;
        SiteDocument other = (SiteDocument)object;
        return Objects.equals(m_assetUuids, other.m_assetUuids) && Objects.equals(m_site, other.m_site) && Objects.equals(m_synopsis, other.m_synopsis);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), m_assetUuids, m_site, m_synopsis);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "assetUuids=" + m_assetUuids + ", " + "site=" + m_site + ", " + "synopsis=" + m_synopsis + "]";
    }
}
