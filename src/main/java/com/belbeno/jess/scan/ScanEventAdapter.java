package com.belbeno.jess.scan;

import com.belbeno.jess.scan.jess.IScanEventAdapter;
import com.belbeno.scan.log.IScanLogWriter;
import com.belbeno.scan.log.handler.ScanEventHandlingException;

/**
 * Passes the end of a scan, whichever way it ends, to the scan log, with the port scan results and
 * counts of the scan at hand.
 */
public class ScanEventAdapter
{
   private final IScanLogWriter m_logWriter;
   private final PortScanRepository m_portScanRepository;
   private final IScanEventAdapter m_statistics;

   public ScanEventAdapter(IScanLogWriter logWriter, PortScanRepository portScanRepository, IScanEventAdapter statistics)
   {
      m_logWriter = logWriter;
      m_portScanRepository = portScanRepository;
      m_statistics = statistics;
   }

   public PortScanRepository getPortScanRepository()
   {
      return m_portScanRepository;
   }

   public IScanEventAdapter getStatistics()
   {
      return m_statistics;
   }

   public void scanPaused(String reason) throws ScanEventHandlingException
   {
      m_logWriter.scanPause(reason);
   }

   public void scanStopped(String reason) throws ScanEventHandlingException
   {
      m_logWriter.scanStop(reason);
   }

   public void scanCompleted() throws ScanEventHandlingException
   {
      m_logWriter.scanComplete();
   }

   public void scanFailed(String reason) throws ScanEventHandlingException
   {
      m_logWriter.scanFail(reason);
   }
}
