package com.belbeno.nexpose.credentials;

import com.belbeno.nex.nsc.site.SiteID;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The sites for which a shared credential is explicitly enabled or disabled. A site has at most one
 * entry: enabling a site removes its disabled entry, and the other way round.
 */
public class CredentialSiteAssociations implements Cloneable
{
    private Set<SiteID> m_enabledSites = new LinkedHashSet<>();
    private Set<SiteID> m_disabledSites = new LinkedHashSet<>();

    public CredentialSiteAssociations()
    {
    }

    /**
     * @return associations with the given sites enabled.
     */
    public static CredentialSiteAssociations createWithEnabled(SiteID... siteIDs)
    {
        return createWithEnabled(Arrays.asList(siteIDs));
    }

    /**
     * @return associations with the given sites enabled.
     */
    public static CredentialSiteAssociations createWithEnabled(Collection<SiteID> siteIDs)
    {
        CredentialSiteAssociations associations = new CredentialSiteAssociations();
        for (SiteID siteID : siteIDs)
            associations.enableSite(siteID);
        return associations;
    }

    /**
     * @return associations with the given sites disabled.
     */
    public static CredentialSiteAssociations createWithDisabled(SiteID... siteIDs)
    {
        return createWithDisabled(Arrays.asList(siteIDs));
    }

    /**
     * @return associations with the given sites disabled.
     */
    public static CredentialSiteAssociations createWithDisabled(Collection<SiteID> siteIDs)
    {
        CredentialSiteAssociations associations = new CredentialSiteAssociations();
        for (SiteID siteID : siteIDs)
            associations.disableSite(siteID);
        return associations;
    }

    public void enableSite(SiteID siteID)
    {
        m_disabledSites.remove(siteID);
        m_enabledSites.add(siteID);
    }

    public void disableSite(SiteID siteID)
    {
        m_enabledSites.remove(siteID);
        m_disabledSites.add(siteID);
    }

    /**
     * Removes the site's entry, enabled or disabled.
     */
    public void removeSite(SiteID siteID)
    {
        m_enabledSites.remove(siteID);
        m_disabledSites.remove(siteID);
    }

    public boolean hasEnabledEntry(SiteID siteID)
    {
        return m_enabledSites.contains(siteID);
    }

    public boolean hasDisabledEntry(SiteID siteID)
    {
        return m_disabledSites.contains(siteID);
    }

    public SiteID[] getEnabledSites()
    {
        return m_enabledSites.toArray(new SiteID[m_enabledSites.size()]);
    }

    public SiteID[] getDisabledSites()
    {
        return m_disabledSites.toArray(new SiteID[m_disabledSites.size()]);
    }

    /**
     * Removes every entry.
     */
    public void clearAllAssociations()
    {
        m_enabledSites.clear();
        m_disabledSites.clear();
    }

    @Override
    public Object clone()
    {
        try
        {
            CredentialSiteAssociations copy = (CredentialSiteAssociations) super.clone();
            copy.m_enabledSites = new LinkedHashSet<>(m_enabledSites);
            copy.m_disabledSites = new LinkedHashSet<>(m_disabledSites);
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }
}
