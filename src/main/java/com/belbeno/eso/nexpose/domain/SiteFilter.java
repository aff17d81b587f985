package com.belbeno.eso.nexpose.domain;

/**
 * Which sites to list: those of a discovery connection, if one is given, and whether sites of
 * the hosted engine, dynamic, agent and discovery only sites are included.
 */
public class SiteFilter
{
   private final Long m_discoveryConfigId;
   private final boolean m_includeHostedEngine;
   private final boolean m_includeDynamicSites;
   private final boolean m_includeAgentSite;
   private final boolean m_includeDiscoveryOnly;

   public SiteFilter(Long discoveryConfigId, boolean includeHostedEngine, boolean includeDynamicSites, boolean includeAgentSite,
      boolean includeDiscoveryOnly)
   {
      m_discoveryConfigId = discoveryConfigId;
      m_includeHostedEngine = includeHostedEngine;
      m_includeDynamicSites = includeDynamicSites;
      m_includeAgentSite = includeAgentSite;
      m_includeDiscoveryOnly = includeDiscoveryOnly;
   }

   public Long getDiscoveryConfigId()
   {
      return m_discoveryConfigId;
   }

   public boolean isIncludeHostedEngine()
   {
      return m_includeHostedEngine;
   }

   public boolean isIncludeDynamicSites()
   {
      return m_includeDynamicSites;
   }

   public boolean isIncludeAgentSite()
   {
      return m_includeAgentSite;
   }

   public boolean isIncludeDiscoveryOnly()
   {
      return m_includeDiscoveryOnly;
   }
}
