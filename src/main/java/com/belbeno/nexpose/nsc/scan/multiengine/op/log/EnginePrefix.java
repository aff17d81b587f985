/*
 * Builds a log prefix labelled "Engine ID" whose value pairs the engine's numeric ID with the kind
 * of engine that the type service reports, so scanner log lines can say which engine they concern.
 */
package com.belbeno.nexpose.nsc.scan.multiengine.op.log;

import com.belbeno.log.ScannerLogSink;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nexpose.nsc.scan.multiengine.op.EngineIDTypeService;

public class EnginePrefix {
    public static ScannerLogSink.Prefix enginePrefix(EngineIDTypeService engineIDTypeService, EngineID engineID) {
        String typeStr;
        Integer id;

        // A null engine gives "-1(unknown)". Engine 7, reported as remote, gives "7(remote)".
        if (engineID == null) {
            typeStr = "unknown";
            id = -1;
        } else {
            id = engineID.getID();

            if (engineIDTypeService == null) {
                typeStr = "unknown";
            } else if (engineIDTypeService.isLocalEngine(engineID)) {
                typeStr = "local";
            } else if (engineIDTypeService.isRemoteEngine(engineID)) {
                typeStr = "remote";
            } else if (engineIDTypeService.isDefaultEnginePool(engineID)) {
                typeStr = "default-pool";
            } else if (engineIDTypeService.isEnginePool(engineID)) {
                typeStr = "pool";
            } else {
                typeStr = "unknown";
            }
        }
        return ScannerLogSink.prefix(
                "Engine ID",
                String.format("%s(%s)", id, typeStr));
    }
}
