/*
 * Holds scan targets for a scheduled job in one of two forms, chosen by the constructor. The first
 * constructor flattens a ScanTargets into address range strings, host names and asset group
 * integers, and getScanTargets rebuilds a new ScanTargets from them. The second stores the
 * included and excluded targets and asset group lists as given. The two forms do not mix: after
 * the second constructor the flattened lists stay empty, so getScanTargets returns empty targets,
 * and after the first constructor the four included and excluded getters return null.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nexpose.scan.ScanTargets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HostsPayload implements Serializable {

	private List<IPBundle> m_addressRanges = new ArrayList<IPBundle>();
	private List<String> m_dnsNames = new ArrayList<String>();
	private List<Integer> m_assetGroupIDs = new ArrayList<Integer>();
    private ScanTargets m_includedTargets;
    private ScanTargets m_excludedTargets;

    private List<Integer> m_includedAssetGroups;
	private List<Integer> m_excludedAssetGroups;

	private static final long serialVersionUID = 3914653238198001086L;

	/**
	 * The casts require every range endpoint to be an IPAddress; any other address type throws
	 * ClassCastException.
	 */
	public HostsPayload(ScanTargets scanTargets) {

		for(AddressRange range : scanTargets.addressRanges()) {
			m_addressRanges.add(new IPBundle(((IPAddress) range.from()).toString(), ((IPAddress) range.to()).toString()));
		}
		for(DNSName dnsName : scanTargets.namedHosts()) {
			m_dnsNames.add(dnsName.getName());
		}
		for(AssetGroupID id : scanTargets.assetGroupIDs()) {
			m_assetGroupIDs.add(id.getID());
		}
	}

	public HostsPayload(ScanTargets includedTargets, ScanTargets excludedTargets, List<Integer> includedAssetGroups, List<Integer> excludedAssetGroups) {
		m_includedTargets = includedTargets;
		m_excludedTargets = excludedTargets;
		m_includedAssetGroups = includedAssetGroups;
		m_excludedAssetGroups = excludedAssetGroups;
	}

	/**
	 * Builds fresh objects from the stored strings on each call. An InvalidAddressException can
	 * arise while rebuilding addresses from those strings.
	 */
	public ScanTargets getScanTargets() throws InvalidAddressException {

		ScanTargets scanTargets = new ScanTargets();

		for(String hostname : m_dnsNames) {
			scanTargets.add(new DNSName(hostname));
		}
		for(Integer assetID : m_assetGroupIDs) {
			scanTargets.addAssetGroupID(new AssetGroupID(assetID));
		}
		for(IPBundle bundle : m_addressRanges) {
			scanTargets.add(new AddressRange<IPAddress>((IAddress) new IPAddress(bundle.getFrom()), (IAddress) new IPAddress(bundle.getTo())));
		}

		return scanTargets;
	}

    public ScanTargets getIncludedTargets() {
        return m_includedTargets;
    }

    public ScanTargets getExcludedTargets() {
        return m_excludedTargets;
    }

    public List<Integer> getIncludedAssetGroups() {
        return m_includedAssetGroups;
    }

    public List<Integer> getExcludedAssetGroups() {
        return m_excludedAssetGroups;
    }
}
