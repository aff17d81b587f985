/*
 * Asset-group summary of ID, name and asset count whose equality and hash depend on the ID alone.
 */
package com.belbeno.nexpose.nsc.controller.dto;

public class AssetGroupDTO {
    private int m_id;
    private String m_name;
    private int m_assetCount;
	
    public AssetGroupDTO(){
    }
    
	public AssetGroupDTO(int id, String name, int assetCount) {
		super();
		this.m_id = id;
		this.m_name = name;
		m_assetCount = assetCount;
	}
	public int getID() {
		return m_id;
	}
	public void setID(int id) {
		this.m_id = id;
	}
	public String getName() {
		return m_name;
	}
	public void setName(String name) {
		this.m_name = name;
	}
	public int getAssetCount() {
		return m_assetCount;
	}
	public void setAssetCount(int assetCount) {
		m_assetCount = assetCount;
	}
	
	/**
	 * Two groups with the same ID are equal even if their name or count differ, and hashCode
	 * returns the ID, so equal objects hash alike in sets and maps.
	 */
	@Override
	public boolean equals(Object object) {
		if (object != null) {
			AssetGroupDTO asg = (AssetGroupDTO) object;
			return this.getID() == asg.getID();
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return m_id;
	}
}
