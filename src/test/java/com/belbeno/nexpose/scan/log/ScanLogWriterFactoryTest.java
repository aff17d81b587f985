package com.belbeno.nexpose.scan.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.scan.ScanType;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.scan.log.IScanLogWriter;
import com.belbeno.scan.log.ScanLog;
import com.belbeno.scan.log.ScanLogReader;
import com.belbeno.scan.log.handler.IScanLogEventHandler;
import com.belbeno.scan.log.id.ScanNodeID;
import com.belbeno.scan.log.id.ScanNodeIDType;
import com.belbeno.scan.log.record.types.NodeNetworkResponseStatus;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A scan of a silo gets the next scan ID and a log in its own results directory; what the scan
 * writes there is read back in order.
 */
class ScanLogWriterFactoryTest
{
    @TempDir
    File m_scans;

    @Test
    void scansGetNumberedLogsThatReadBackInOrder() throws Exception
    {
        SiloID silo = new SiloID("north");
        ScannableScanConfig config = new ScannableScanConfig(ScanType.SCAN_TYPE_ADHOC, silo);
        ScanLogWriterFactory factory = new ScanLogWriterFactory(m_scans);
        ScanID first = factory.newScanID(silo, config, null);
        assertEquals(first.getID() + 1, factory.newScanID(silo, config, null).getID());

        ScanNodeID node = new ScanNodeID(ScanNodeIDType.NODE_TYPE_IP4, "10.0.0.5");
        IScanLogWriter writer = factory.newScanLogWriter(config, null, first, "scan");
        writer.nodeStart(node, 1000L);
        writer.nodeStatus(node, NodeNetworkResponseStatus.ALIVE);
        writer.nodeAddress(node, new IPAddress("10.0.0.5"));
        writer.scanDuration(Duration.ofSeconds(42));
        writer.scanComplete();
        writer.close();

        File results = ScanDirectoryService.getScanResultsDirectory(m_scans, first, silo);
        List<String> events = new ArrayList<>();
        IScanLogEventHandler handler = (IScanLogEventHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IScanLogEventHandler.class}, (proxy, method, args) -> {
                events.add(method.getName() + (args == null ? "" : args[args.length - 1].toString()));
                return null;
            });
        try (ScanLogReader reader = new ScanLogReader(new ScanLog(results.toPath()).getOrderedInputSources(false).get(0), handler))
        {
            reader.readAll();
        }
        assertEquals(List.of("nodeStart1000", "nodeStatusALIVE", "nodeAddress10.0.0.5", "scanDurationPT42S", "scanComplete"), events);
    }
}
