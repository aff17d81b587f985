package com.belbeno.nexpose.nsc.controller.dto;

import java.util.List;

/**
 * The result of a policy rule on an asset: the asset, its sites, the result and its relevance with their tooltips, and the proof.
 */
public class PolicyAssetRuleResultDTO
{
    private final String m_assetIP;
    private final String m_siteName;
    private final String m_result;
    private final String m_resultTooltip;
    private final String m_relevantIcon;
    private final String m_relevantTooltip;
    private final List<SitePermissionDTO> m_sites;
    private final String m_proof;
    private final int m_port;

    public PolicyAssetRuleResultDTO(String assetIP, String siteName, String result, String resultTooltip, String relevantIcon, String relevantTooltip, List<SitePermissionDTO> sites, String proof, int port)
    {
        m_assetIP = assetIP;
        m_siteName = siteName;
        m_result = result;
        m_resultTooltip = resultTooltip;
        m_relevantIcon = relevantIcon;
        m_relevantTooltip = relevantTooltip;
        m_sites = sites;
        m_proof = proof;
        m_port = port;
    }

    public String getAssetIP()
    {
        return m_assetIP;
    }

    public String getSiteName()
    {
        return m_siteName;
    }

    public String getResult()
    {
        return m_result;
    }

    public String getResultTooltip()
    {
        return m_resultTooltip;
    }

    public String getRelevantIcon()
    {
        return m_relevantIcon;
    }

    public String getRelevantTooltip()
    {
        return m_relevantTooltip;
    }

    public List<SitePermissionDTO> getSites()
    {
        return m_sites;
    }

    public String getProof()
    {
        return m_proof;
    }

    public int getPort()
    {
        return m_port;
    }
}
