/*
 * Wraps an ordered list of metadata field descriptions that starts empty; addMetadataField
 * appends, keeps duplicates, and writes into whichever list setMetadataFields last supplied.
 */
package com.belbeno.nexpose.nsc.controller.dto.discovery;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryMetadataDTO {
    private  List<MetadataFieldDTO> m_metadataFields = new ArrayList<>();

    public DiscoveryMetadataDTO(){}

    public List<MetadataFieldDTO> getMetadataFields() {
        return m_metadataFields;
    }

    public void setMetadataFields(List<MetadataFieldDTO> metadataFields) {
        m_metadataFields = metadataFields;
    }

    public void addMetadataField(MetadataFieldDTO field){
        m_metadataFields.add(field);
    }
}
