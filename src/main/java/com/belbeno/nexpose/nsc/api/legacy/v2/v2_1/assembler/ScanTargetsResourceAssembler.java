/*
 * Converts a ScanTargets value to and from the API's ScanTargetsResource. Outbound, address ranges
 * and named hosts are formatted through a HostListDTO into one address list, and asset group IDs
 * are listed as integers. Inbound, the address strings are parsed by ScanTargetUtils into a new
 * ScanTargets, and then the asset group IDs are added to it.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import com.google.common.collect.ImmutableSet;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ScanTargetsResource;
import com.belbeno.nexpose.nsc.controller.dto.HostListDTO;
import com.belbeno.nexpose.scan.ScanTargetUtils;
import com.belbeno.nexpose.scan.ScanTargets;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ScanTargetsResourceAssembler {

    /**
     * Assembles scan targets resources in the API span.
     */
    public ScanTargetsResource toResource(ScanTargets p_scanTargets, HttpServletRequest p_request) {
        ScanTargetsResource scanTargetsResource = new ScanTargetsResource();
        // ImmutableSet.copyOf drops duplicate ranges and hosts but keeps first-seen order.
        HostListDTO hostListDTO = new HostListDTO(null, ImmutableSet.copyOf(p_scanTargets.addressRanges()).asList(),
                ImmutableSet.copyOf(p_scanTargets.namedHosts()).asList(), null, null);
        // Ranges are added before hosts, so the address list starts with the ranges.
        scanTargetsResource.addAllAddress(hostListDTO.getInclusions().get("ranges"));
        scanTargetsResource.addAllAddress(hostListDTO.getInclusions().get("hosts"));

        for (AssetGroupID id : p_scanTargets.assetGroupIDs()) {
            scanTargetsResource.addAssetGroup(id.getID());
        }
        return scanTargetsResource;
    }

    public ScanTargets toScanTargets(ScanTargetsResource p_scanTargetsResource) {
        // The exclusion list passed in is empty, so the targets built here exclude nothing.
        List exclusions = new ArrayList<>();
        ScanTargets scanTargets = ScanTargetUtils.buildScanTargets(p_scanTargetsResource.getAddresses(), exclusions,
                false);

        // Asset groups are added after the addresses are parsed, each integer wrapped in an
        // AssetGroupID.
        for (Integer assetGroupId: p_scanTargetsResource.getAssetGroups()) {
            scanTargets.addAssetGroupID(new AssetGroupID(assetGroupId));
        }

        return scanTargets;
    }

}
