package com.belbeno.scan.log.handler;

import java.time.Duration;

/**
 * Handles the events of a scan as a whole.
 */
public interface IScanEventHandler
{
   void scanDuration(Duration duration) throws ScanEventHandlingException;

   /**
    * Reports how many rules of a policy the scan checks.
    */
   void scanPolicyEnabledRuleCount(String first, String second, String third, String fourth, int enabledRuleCount) throws ScanEventHandlingException;

   void scanComplete() throws ScanEventHandlingException;

   void scanPause(String reason) throws ScanEventHandlingException;

   void scanStop(String reason) throws ScanEventHandlingException;

   void scanFail(String reason) throws ScanEventHandlingException;

   void close() throws ScanEventHandlingException;
}
