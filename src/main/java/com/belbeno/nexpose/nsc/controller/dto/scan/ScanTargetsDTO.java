/*
 * Groups scan targets into three independent lists of address strings, asset groups and tags, each
 * starting empty. The add methods append to whichever list is current, including one handed to a
 * setter. Tags have no add method, so they change through the list from getTags or are replaced
 * with setTags.
 */
package com.belbeno.nexpose.nsc.controller.dto.scan;

import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nexpose.nsc.controller.dto.AssetGroupDTO;

import java.util.ArrayList;
import java.util.List;

public class ScanTargetsDTO {
    private List<String> m_addresses = new ArrayList<String>();
    private List<AssetGroupDTO> m_assetGroups = new ArrayList<AssetGroupDTO>();
    private List<Tag> m_tags = new ArrayList<Tag>();

    public List<String> getAddresses() {
        return m_addresses;
    }

    public void setAddresses(List<String> addresses) {
        this.m_addresses = addresses;
    }


    /**
     * Appends the string exactly as given; no parsing, validation or duplicate check happens here.
     */
    public void addAddress(String s) {
        m_addresses.add(s);
    }

    public List<AssetGroupDTO> getAssetGroups() {
        return m_assetGroups;
    }

    public void setAssetGroups(List<AssetGroupDTO> assetGroups) {
        this.m_assetGroups = assetGroups;
    }

    public List<Tag> getTags() {
        return m_tags;
    }

    public void setTags(List<Tag> tags) {
        this.m_tags = tags;
    }

    public void addAssetGroup(AssetGroupDTO assetGroup) {
        m_assetGroups.add(assetGroup);
    }

}
