/*
 * Flattened view of an Asset for the controller layer. The constructor copies the asset's
 * identity, network, OS, risk, exploit, malware and scan values once, so later changes to the
 * Asset do not show here. The per-user flags for deletion and site viewing and the list of site
 * permissions are not taken from the asset and are filled afterwards through setters. Apart from
 * those, the fields have getters only.
 */
package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.fingerprint.HostType;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.os.OperatingSystemID;
import com.belbeno.nexpose.assets.Asset;

import java.util.List;

public class AssetDTO {
	private HostType m_hostType;
    private AssetID m_assetID;
    private String m_assetIP;
    private String m_assetName;
	private OperatingSystemID m_assetOSID;
    private String m_assetOSName;
    private String m_assetCPEname;
    private Float m_riskFactor;
    private String m_macAddr;
    private int m_exploitCount;
    private int m_malwareCount;
    private long m_lastScanDate;
    private float m_riskScore;
    private float m_originalRiskScore;
    private long m_scanID;
    private int m_vulnCount;
    private int m_port;
    private String m_productName;
    /**
     * Defaults to false until setCanDeleteAsset is called, so an unset DTO reports the asset as
     * not deletable.
     */
    private boolean m_canDeleteAsset;
    private boolean m_viewSite;
    private List<SitePermissionDTO> m_sitePermissions;
    private boolean m_assessed;

    /**
     * The asset must be non-null since each field is read from it. The copy is shallow, so objects
     * such as AssetID and OperatingSystemID are shared with the asset.
     */
    public AssetDTO(Asset asset) {
    	
    		m_assetID = asset.getID();
    		m_assetCPEname = asset.getAssetCPEName();
    		m_assetName = asset.getAssetName();
    		m_assetOSID = asset.getAssetOSID();
    		m_assetIP = asset.getAssetIP();
    		m_assetOSName = asset.getAssetOSName();
    		m_exploitCount = asset.getExploitCount();
    		m_malwareCount = asset.getMalwareCount();
    		m_lastScanDate = asset.getLastScanDate();
		m_macAddr = asset.getMacAddr();
		m_originalRiskScore = asset.getOriginalRiskScore();
		m_port = asset.getPort();
		m_riskScore = asset.getRiskScore();
		m_vulnCount = asset.getVulnCount();
		m_productName = asset.getProductName();
		m_hostType = asset.getHostType();
		m_assessed = asset.isAssessed();;
    }

    public HostType getHostType() {
		return m_hostType;
	}

	public void setCanDeleteAsset(boolean canDeleteAsset) {
		this.m_canDeleteAsset = canDeleteAsset;
	}
    
	/**
	 * Uses a get prefix instead of is; bean introspection still names the property
	 * "canDeleteAsset".
	 */
	public boolean getCanDeleteAsset() {
		return this.m_canDeleteAsset;
	}
	
	public boolean isViewSite() {
		return m_viewSite;
	}

	public void setViewSite(boolean viewSite) {
		this.m_viewSite = viewSite;
	}

	public AssetID getAssetID() {
        return m_assetID;
    }

    public String getAssetIP() {
        return m_assetIP;
    }

    public String getAssetName() {
        return m_assetName;
    }

    public OperatingSystemID getAssetOSID() {
        return m_assetOSID;
    }

    public String getAssetOSName() {
        return m_assetOSName;
    }

    public String getAssetCPEName() {
        return m_assetCPEname;
    }

    public Float getRiskFactor() {
        return m_riskFactor;
    }

    public String getMacAddr() {
        return this.m_macAddr;
    }

    public int getExploitCount() {
        return m_exploitCount;
    }

    public int getMalwareCount() {
        return m_malwareCount;
    }
    
    public long getLastScanDate(){
    		return m_lastScanDate;
    }

    public float getRiskScore(){
    		return m_riskScore;
    }

    public float getOriginalRiskScore(){
		return m_originalRiskScore;
    }

    public long getScanID(){
		return m_scanID;
    }

    public int getVulnCount(){
		return m_vulnCount;
    }

    public int getPort(){
		return m_port;
    }

    public String getProductName(){
		return m_productName;
    }
		
	/**
	 * The singular setter name pairs with the plural getter; the list is stored by reference and
	 * stays null unless set.
	 */
	public void setSitePermission(List<SitePermissionDTO> sitePermissions) {
		this.m_sitePermissions = sitePermissions;
	}
	
	public List<SitePermissionDTO> getSitePermissions() {
		return this.m_sitePermissions;
	}
	
	public boolean isAssessed() {
		return m_assessed;
	}
}
