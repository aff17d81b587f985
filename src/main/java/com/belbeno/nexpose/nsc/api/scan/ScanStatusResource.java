/*
 * Request body for the PATCH endpoint. Jackson fills m_scanStatus from the JSON status field
 * through the setter, and the controller reads it with getScanStatus. If the field is absent, the
 * status stays null.
 */
package com.belbeno.nexpose.nsc.api.scan;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.belbeno.nex.nsc.scan.ScanStatus;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.Supported;

public class ScanStatusResource {

    private ScanStatus m_scanStatus;

    @Supported(from = APIVersion.V3)
    @JsonProperty("status")
    public ScanStatus getScanStatus(){
        return m_scanStatus;
    }

    @JsonSetter("status")
    @Supported(from = APIVersion.V3)
    public ScanStatusResource setScanStatus(ScanStatus status){
        m_scanStatus = status;
        return this;
    }
}
