package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.net.IPAddress;
import com.belbeno.nex.domain.database.querybuilder.discovery.AttributeColumn;
import com.belbeno.nexpose.discovery.DiscoveryAsset;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A discovered asset as the discovery pages and their CSV exports show it. Its columns are the
 * attributes that the discovery query loaded under the back-end names of
 * DiscoveryAssetColumnMappings; the JSON names are the front-end names.
 */
public class DiscoveryAssetDTO {
    private final DiscoveryAsset m_asset;

    public DiscoveryAssetDTO(DiscoveryAsset asset) {
        m_asset = asset;
    }

    @JsonProperty("assetDiscoveryName")
    public String getAssetDiscoveryName() {
        String name = m_asset.getAttribute(AttributeColumn.getSortAlias("vmname"));
        return name != null ? name : m_asset.getName();
    }

    @JsonProperty("IPAddress")
    public IPAddress getIPAddress() {
        return m_asset.getIPAddress();
    }

    @JsonProperty("OSName")
    public String getOSName() {
        String osName = m_asset.getAttribute(AttributeColumn.getSortAlias("operatingSystem"));
        return osName != null ? osName : m_asset.getOSName();
    }

    @JsonProperty("datacenter")
    public String getDatacenter() {
        return m_asset.getAttribute(AttributeColumn.getSortAlias("Datacenter"));
    }

    @JsonProperty("host")
    public String getHost() {
        return m_asset.getAttribute(AttributeColumn.getSortAlias("HostSystem"));
    }

    @JsonProperty("cluster")
    public String getCluster() {
        return m_asset.getAttribute(AttributeColumn.getSortAlias("Cluster"));
    }

    @JsonProperty("resourcePool")
    public String getResourcePool() {
        return m_asset.getAttribute(AttributeColumn.getSortAlias("ResourcePool"));
    }

    /**
     * @return the power status of a virtual machine; empty when unknown.
     */
    @JsonProperty("powerStatus")
    public String getPowerStatus() {
        return nonNull(m_asset.getAttribute("PowerStatus"));
    }

    @JsonProperty("instanceID")
    public String getInstanceID() {
        return m_asset.getAttribute("InstanceID");
    }

    @JsonProperty("availabilityZone")
    public String getAvailabilityZone() {
        return m_asset.getAttribute("AvailabilityZone");
    }

    @JsonProperty("region")
    public String getRegion() {
        return m_asset.getAttribute("Region");
    }

    @JsonProperty("instanceType")
    public String getInstanceType() {
        return m_asset.getAttribute("InstanceType");
    }

    /**
     * @return the state of a cloud instance; empty when unknown.
     */
    @JsonProperty("instanceState")
    public String getInstanceState() {
        return nonNull(m_asset.getAttribute("InstanceState"));
    }

    @JsonProperty("deviceUserDisplayName")
    public String getDeviceUserDisplayName() {
        return m_asset.getAttribute("deviceUserDisplayName");
    }

    @JsonProperty("deviceLastSyncTime")
    public String getDeviceLastSyncTime() {
        return m_asset.getAttribute("deviceLastSyncTime");
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
