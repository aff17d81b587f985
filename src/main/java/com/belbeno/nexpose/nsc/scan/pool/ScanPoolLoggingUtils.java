/*
 * Formats bracketed log prefixes that identify an engine, a silo, a silo scan or an engine
 * sub-scan; the sub-scan form reuses the EngineID-based engine prefix and appends the remote scan
 * ID.
 */
package com.belbeno.nexpose.nsc.scan.pool;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.NSEManager;
import com.belbeno.nexpose.nsc.NSEScanManager;
import com.belbeno.nexpose.scan.IScanManager;
import com.belbeno.nexpose.scan.id.EngineSubScanID;

public class ScanPoolLoggingUtils
{
    private static final String ENGINE_PREFIX = "[Engine ID: %s] [Engine Name: %s]";
    private static final String SILO_PREFIX = "[Silo ID: %s]";
    private static final String SILO_SCAN_PREFIX = "[Silo ID: %s] [Scan ID: %s]";
    private static final String ENGINE_INFO_FORMAT_STRING = "%s [Remote Scan ID: %s]";

    /**
     * A null manager gives "[Engine ID: -1] [Engine Name: Unknown]"; otherwise both the ID and the
     * name come from the manager.
     */
    public static String getEnginePrefix(NSEScanManager scanManager)
    {
        int engineID;
        String engineName;

        if (scanManager == null)
        {
            engineID = -1;
            engineName = "Unknown";
        }
        else
        {
            engineID = scanManager.getScanEngineID();
            engineName = scanManager.getScanEngineName();
        }

        return String.format(ENGINE_PREFIX, engineID, engineName);
    }

    /**
     * Looks the engine up through the console's scan manager. If there is no manager, or none for
     * this engine, the output uses -1 and "Unknown" even for a valid ID, so unregistered engine 5
     * still prints -1.
     */
    public static String getEnginePrefix(EngineID engineID)
    {
        int tmpEngineID;
        String engineName;

        NSEManager nseMgr = NSC.getScanManager();
        IScanManager scanManager = (nseMgr == null ? null : nseMgr.getScanManager(engineID));

        if (scanManager == null)
        {
            tmpEngineID = -1;
            engineName = "Unknown";
        }
        else
        {
            tmpEngineID = engineID.getID();
            engineName = scanManager.getScanEngineName();
        }

        return String.format(ENGINE_PREFIX, tmpEngineID, engineName);
    }

    /**
     * The silo ID goes through %s, so a null prints "null".
     */
    public static String getSiloPrefix(SiloID siloID)
    {
        return String.format(SILO_PREFIX, siloID);
    }

    public static String getSiloScanPrefix(SiloID siloID, ScanID scanID)
    {
        return String.format(SILO_SCAN_PREFIX, siloID, scanID);
    }

    public static String getEngineSubScanPrefix(EngineSubScanID engineSubScanID)
    {
        // Engine 4 named "east" with remote scan 12 gives "[Engine ID: 4] [Engine Name: east]
        // [Remote Scan ID: 12]".
        return String.format(ENGINE_INFO_FORMAT_STRING, getEnginePrefix(engineSubScanID.getEngineID()), engineSubScanID.getScanID().getID());
    }

}
