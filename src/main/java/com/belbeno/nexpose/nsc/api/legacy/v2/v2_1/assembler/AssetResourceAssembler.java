/*
 * Builds the outward-facing AssetResource for a stored asset: its numeric ID, links to the asset's
 * sub-resources, and a summary of its addresses, host names, MAC, host type and OS name. Every
 * link comes from LinkBuilder, which combines a controller class, a handler method name and the
 * same asset_id path variable with the current request. Optional fields are set only when the
 * asset has them, so absent values stay unset on the resource.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import com.google.common.collect.ImmutableMap;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.nexpose.nsc.api.legacy.v2.LinkBuilder;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.controller.AssetResourceController;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.controller.VulnerabilityInstanceResourceController;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.controller.VulnerabilityResourceController;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.AssetResource;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class AssetResourceAssembler
{
    public AssetResource toResource(Asset asset, final long assetId, final HttpServletRequest httpServletRequest)
    {
        Objects.requireNonNull(asset, "The asset value object parameter cannot be null");
        final AssetResource resource = new AssetResource();
        resource.setAssetID(assetId);
        // The ID is read back from the resource after it is set, so every link uses the same
        // asset_id text; an assetId of 42 gives "42".
        final Map<String, String> ids = ImmutableMap.of("asset_id", String.valueOf(resource.getAssetID()));
        resource.setUrl(LinkBuilder.buildURL(AssetResourceController.class, "getAsset", ids, httpServletRequest));
        resource.setServices(new Resource(LinkBuilder.buildURL(AssetResourceController.class, "getServices", ids, httpServletRequest)));
        resource.setSoftware(new Resource(LinkBuilder.buildURL(AssetResourceController.class, "getSoftware", ids, httpServletRequest)));
        resource.setUniqueIDs(new Resource(LinkBuilder.buildURL(AssetResourceController.class, "getUniqueIDs", ids, httpServletRequest)));
        resource.setUserAccounts(new Resource(LinkBuilder.buildURL(AssetResourceController.class, "getUsers", ids, httpServletRequest)));
        resource.setGroupAccounts(new Resource(LinkBuilder.buildURL(AssetResourceController.class, "getUserGroups", ids, httpServletRequest)));
        resource.setFiles(new Resource(LinkBuilder.buildURL(AssetResourceController.class, "getFiles", ids, httpServletRequest)));
        resource.setStatistics(new Resource(LinkBuilder.buildURL(AssetResourceController.class, "getStatistics", ids, httpServletRequest)));
        resource.setVulnerabilities(new Resource(LinkBuilder.buildURL(VulnerabilityResourceController.class, "getVulnerabilities", ids, httpServletRequest)));
        resource.setVulnerabilityInstances(new Resource(LinkBuilder.buildURL(VulnerabilityInstanceResourceController.class, "getVulnerabilityInstancesForAsset", ids, httpServletRequest)));
        addIPs(asset, resource);
        addHostNames(asset, resource);
        if (asset.getMAC() != null)
        {
            resource.setMac(asset.getMAC().colonNotation());
        }

        if (asset.getHostType() != null)
        {
            resource.setHostType(asset.getHostType().name());
        }

        if(asset.getOperatingSystem() != null)
        {
            resource.setOsName(asset.getOperatingSystem().getDescription());
        }

        return resource;
    }

    /**
     * A HashSet collapses repeated names, so a name held under both NETBIOS and DNS sources
     * appears once, and order is not kept; with no host names the field stays unset.
     */
    private static void addHostNames(final Asset asset, final AssetResource resource)
    {
        if (!asset.getHostNames().isEmpty())
        {
            final Set hostNames = new HashSet();
            for (HostName hostName : asset.getHostNames())
            {
                hostNames.add(hostName.getName());
            }
            resource.setHostNames(hostNames);
        }
    }

    private static void addIPs(final Asset asset, final AssetResource resource)
    {
        final Set ips = new HashSet();
        // Addresses are filled only when a primary IP exists, so alternate IPs of an asset with no
        // primary IP are not reported; the primary IP appears both in ip and in the addresses set.
        if (asset.getIP() != null)
        {
            ips.add(asset.getIP().toString());
            resource.setIp(asset.getIP().toString());

            if (!asset.getAlternateIPs().isEmpty())
            {
                for (final IPAddress ipAddress : asset.getAlternateIPs())
                {
                    ips.add(ipAddress.toString());
                }
            }

            resource.setAddresses(ips);
        }
    }
}
