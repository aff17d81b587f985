package com.belbeno.nexpose.nsc.scan.multiengine;

import com.belbeno.nexpose.scan.id.EngineSubScanID;

public interface IExecutiveScanManagerProxy
{
    void setEngineScanStatus(EngineSubScanID subScanId, byte status, String message, boolean isInfrastructureError);
    /**
     * Unlike setEngineScanStatus, this variant takes no infrastructure-error flag.
     */
    void setEngineScanStatusInDatabase(EngineSubScanID subScanId, byte status, String message);
}
