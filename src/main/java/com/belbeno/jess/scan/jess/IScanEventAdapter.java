package com.belbeno.jess.scan.jess;

import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckResult;
import com.belbeno.scan.log.record.types.NodeNetworkResponseStatus;

/**
 * Counts the events of a scan as they happen.
 */
public interface IScanEventAdapter
{
   void addNode(NodeNetworkResponseStatus status);

   void addNodeStarted();

   void addNodeCompleted();

   void addVulnerabilityCheck(VulnerabilityCheckResult result);
}
