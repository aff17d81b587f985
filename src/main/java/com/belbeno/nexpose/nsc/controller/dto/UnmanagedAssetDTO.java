/*
 * Builds an unchangeable snapshot of a discovered asset: the constructor reads every value once
 * from a DiscoveryAsset into final fields, and the getters only return them. Missing discovery and
 * last-seen times become 0. The IP depends on the discovery source: mobile sources take it from
 * MobileDeviceUtil, and others use the asset's address text or an empty string.
 */
package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.net.IAddress;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nexpose.discovery.DiscoveryAsset;
import com.belbeno.nexpose.mobile.MobileDeviceUtil;

/**
 * A read-only view of the basic data of a discovered, unmanaged asset.
 */
public class UnmanagedAssetDTO {
    private final NodeID m_assetID;
    private final String m_assetIP;
    private final String m_assetName;
    private final String m_macAddr;
    private final String m_discoverySourceName;
    private final String m_discoverySourceType;
    private final long m_discoveredTime;
    private final long m_timeLastSeen;

    public UnmanagedAssetDTO(DiscoveryAsset asset) {
        m_assetID = asset.getNodeID();
        m_assetName = asset.getName();
        // The times arrive boxed and may be null; the check turns null into 0 before unboxing,
        // which would otherwise throw.
        m_discoveredTime =  (asset.getDiscoveryTime() == null ? 0 : asset.getDiscoveryTime());
        m_timeLastSeen =  (asset.getTimeLastSeen() == null ? 0 : asset.getTimeLastSeen());
        final IAddress ipAddress = (IAddress) asset.getIPAddress();
        
        // The source type string is matched against each DiscoveryType's default connection name
        // to decide whether the asset came from a mobile source.
        if (isMobileDiscoveryType( asset.getSourceType() )) {
            m_assetIP =  MobileDeviceUtil.getMobileDeviceIP();
        } else {
            m_assetIP =  (ipAddress == null ? "" : ipAddress.toString());
        }

        m_macAddr = asset.getMACAddress();
        m_discoverySourceName = asset.getSourceName();
        m_discoverySourceType = asset.getSourceType();
    }
    
    /**
     * Verifies if an Asset's connection type is Mobile
     *
     * @param connectionName the connection name of the asset's discovery source
     * @return true if a mobile DiscoveryType has this default connection name
     */
    private boolean isMobileDiscoveryType(final String connectionName) {
        // Goes through DiscoveryType values in declaration order, and the first one whose default
        // connection name matches decides the result; if none match, the asset is treated as not
        // mobile.
        for (DiscoveryType discoveryType : DiscoveryType.values()) {
            if (discoveryType.getDefaultConnectionName().equals(connectionName)) {
                return discoveryType.isMobile();
            }
        }
        return false;
    }

    public NodeID getAssetID() {
        return m_assetID;
    }

    /**
     * @return asset IP Address or an empty string.
     */
    public String getAssetIP() {
        return m_assetIP;
    }

    public String getAssetName() {
        return m_assetName;
    }

    public String getMacAddr() {
        return m_macAddr;
    }

    public long getDiscoveredTime() {
        return m_discoveredTime;
    }

    public long getTimeLastSeen() {
        return m_timeLastSeen;
    }

    public String getDiscoverySourceName() {
        return m_discoverySourceName;
    }

    public String getDiscoverySourceType() {
        return m_discoverySourceType;
    }
}
