/*
 * Lists scan targets as address strings and asset group IDs, with the IDs keyed asset_groups in
 * JSON. Both lists start empty, and the add methods append to them.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * V2 API scan targets JSON object
 * 
 *
 */
public class ScanTargetsResource
{
    private List<String> m_addresses = new ArrayList<String>();

    private List<Integer> m_assetGroups = new ArrayList<Integer>();

    public List<String> getAddresses()
    {
        return m_addresses;
    }

    /**
     * Stores the caller's list itself, so the add methods later append into that list, and a null
     * list makes them throw NullPointerException.
     */
    public void setAddresses(List<String> addresses)
    {
        m_addresses = addresses;
    }

    public void addAddress(String addr)
    {
        m_addresses.add(addr);
    }

    public void addAllAddress(List<String> addr)
    {
        m_addresses.addAll(addr);
    }

    @JsonProperty ("asset_groups")
    public List<Integer> getAssetGroups()
    {
        return m_assetGroups;
    }

    public void setAssetGroups(List<Integer> assets)
    {
        m_assetGroups = assets;
    }

    public void addAssetGroup(Integer assets)
    {
        m_assetGroups.add(assets);
    }
}
