/*
 * Extends the asset payload with a scan template, site and scan name, and renames the inherited id
 * property to asset_id.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.nex.nsc.site.SiteID;

public class AssetScanResource extends AssetResource
{

    private ScanTemplateID m_scanTemplateID;
    private SiteID m_siteID;
    private String m_scanName;

    public AssetScanResource()
    {
    }

    /**
     * Overridden only to re-annotate: the subclass annotation replaces the parent's id name for
     * both reading and writing.
     */
    @JsonProperty("asset_id")
    @Override
    public void setAssetID(Long assetID)
    {
        super.setAssetID(assetID);
    }

    @JsonProperty("asset_id")
    @Override
    public Long getAssetID()
    {
        return super.getAssetID();
    }

    /**
     * Takes the raw JSON string and wraps it in a ScanTemplateID, so the getter returns the
     * wrapper rather than the string.
     */
    @JsonProperty("scan_template_id")
    public void setScanTemplateID(String scanTemplateId)
    {
        m_scanTemplateID = new ScanTemplateID(scanTemplateId);
    }

    @JsonProperty("scan_template_id")
    public ScanTemplateID getScanTemplateID()
    {
        return m_scanTemplateID;
    }

    @JsonProperty("site_id")
    public SiteID getSiteID()
    {
        return m_siteID;
    }

    /**
     * Accepts the integer site number from JSON and stores it wrapped as a SiteID.
     */
    @JsonProperty("site_id")
    public void setSiteID(Integer siteID)
    {
        m_siteID = new SiteID(siteID);
    }

    @JsonProperty("scan_name")
    public String getScanName()
    {
        return m_scanName;
    }

    @JsonProperty("scan_name")
    public void setScanName(String scanName)
    {
        m_scanName = scanName;
    }
}
