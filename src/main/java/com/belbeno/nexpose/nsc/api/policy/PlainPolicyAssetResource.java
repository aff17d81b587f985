/*
 * Adapts one policy asset into a flat JSON object typed "Asset", reading each value from the
 * wrapped asset when its getter is called. The constructor takes the asset and a map of the
 * caller's privileges per site. getSites joins the two: it lists every site the asset belongs to
 * and adds the delete and view permissions found for that site in the map. The scalar getters
 * return null instead of failing when the asset has no assessment or no last scan date.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.belbeno.nex.domain.policy.PolicyAsset;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.site.Site;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.SitePrivileges;
import com.belbeno.nexpose.nsc.api.asset.ExperimentalOperatingSystemResource;
import com.belbeno.nexpose.nsc.controller.dto.SitePermissionDTO;
import com.belbeno.spring.hateoas.resource.ComposedResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonTypeName("Asset")
public class PlainPolicyAssetResource extends ComposedResource<PolicyAsset>
{
    /**
     * Privileges keyed by site ID and read only by getSites. It is never null after construction,
     * so lookups need no null check.
     */
    private Map<SiteID, SitePrivileges> m_sitePrivilegeMap;

    public PlainPolicyAssetResource(PolicyAsset policyAsset, Map<SiteID, SitePrivileges> sitePrivilegeMap)
    {
        super(policyAsset);

        // A null map becomes an empty one. Every site then simply has no privileges entry instead
        // of causing a failure in getSites.
        if(sitePrivilegeMap != null) {
            m_sitePrivilegeMap = sitePrivilegeMap;
        }else{
            m_sitePrivilegeMap = new HashMap<>();
        }

    }

    @JsonProperty("id")
    public AssetID getID() { return m_object.getID();}

    @JsonProperty("hostname")
    public String getHostname(){ return m_object.getHostname(); }

    @JsonProperty("ip")
    public String getIPAddress(){return m_object.getIPAddress();}

    /**
     * Null when the asset has no assessment or the assessment has no compliance status; otherwise
     * the status's locale code.
     */
    @JsonProperty("status")
    public String getStatus(){return m_object.getAssessment() == null || m_object.getAssessment().getComplianceStatus() == null ? null : m_object.getAssessment().getComplianceStatus().getLocaleCode();}

    /**
     * Builds a new list on every call, with one DTO per site in the asset's iteration order. A
     * null site collection gives an empty list.
     */
    @JsonProperty("sites")
    public Collection<SitePermissionDTO> getSites()
    {
        final Collection<Site> sites = m_object.getSites();
        final List<SitePermissionDTO> sitePerms = new ArrayList<>();
        if (sites != null) {
            for (final Site site : sites) {
                final SitePermissionDTO siteDTO = new SitePermissionDTO();
                siteDTO.setSiteID(site.getID());
                siteDTO.setSiteName(site.getName());
                // A site ID missing from the privilege map gives null here.
                final SitePrivileges sitePrivs = m_sitePrivilegeMap.get(site.getID());
                // With no privileges entry, canDeleteAssets and viewable are never set on the DTO
                // and keep the DTO's own defaults.
                if(sitePrivs != null) {
                    siteDTO.setCanDeleteAssets(sitePrivs.hasPrivilege(Privilege.SITE_PURGE_ASSET_DATA));
                    siteDTO.setViewable(sitePrivs.canViewSite());
                }
                sitePerms.add(siteDTO);
            }
        }
        return sitePerms;
    }

    @JsonProperty("os")
    public ExperimentalOperatingSystemResource getOperatingSystem() {return new ExperimentalOperatingSystemResource(m_object.getOperatingSystem(), m_object.getCPEName());}

    @JsonProperty("rules")
    public PolicyRuleAssessmentResource getRulesAssessment()
    {
        return new PolicyRuleAssessmentResource(m_object.getAssessment());
    }

    @JsonProperty("complianceTrend")
    public Double getComplianceTrend() {return m_object.getAssessment() == null ? null : m_object.getAssessment().getComplianceTrend();}

    @JsonProperty("complianceValue")
    public Double getComplianceValue() {return m_object.getAssessment() == null ? null : m_object.getAssessment().getComplianceValue();}

    /**
     * The scan date is converted to epoch milliseconds, and the value is null when the asset has
     * no last scan date.
     */
    @JsonProperty("lastScanDate")
    public Long getLastScanDate() {return m_object.getLastScanDate() == null ? null : m_object.getLastScanDate().toEpochMilli();}

    @JsonProperty("policyCount")
    public Integer getPolicyCount() {return m_object.getPolicyCount();}

}
