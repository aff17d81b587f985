package com.belbeno.nex.nsc.asset;

import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.model.asset.Fingerprint;

/**
 * A stored asset, with its ID.
 */
public class IdentifiableAsset extends Asset implements IIdentifiable<AssetID>
{
	private static final long serialVersionUID = 1L;

	private final AssetID m_id;

	public IdentifiableAsset(AssetID id)
	{
		m_id = id;
	}

	/**
	 * Copies the data of the asset.
	 */
	public IdentifiableAsset(AssetID id, Asset asset)
	{
		this(id);
		setIP(asset.getIP());
		setMAC(asset.getMAC());
		addAlternateAddresses(asset.getAlternateAddresses());
		addHostNames(asset.getHostNames());
		if (asset.getHostTypeFingeprint() != null)
			setHostType(asset.getHostTypeFingeprint());
		for (Fingerprint<OperatingSystem> operatingSystem : asset.getOperatingSystems())
			addOperatingSystem(operatingSystem);
		addAttributes(asset.getAttributes());
		addUniqueIDs(asset.getUniqueIDs());
		addUsers(asset.getUsers());
		addUserGroups(asset.getUserGroups());
		addDatabases(asset.getDatabases());
		addFiles(asset.getFiles());
		addSoftware(asset.getSoftware());
		addEndpoints(asset.getEndpoints());
	}

	public AssetID getID()
	{
		return m_id;
	}
}
