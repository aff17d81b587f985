package com.belbeno.scan.log.handler.impl;

import com.belbeno.model.asset.Database;
import com.belbeno.model.asset.Endpoint;
import com.belbeno.model.asset.File;
import com.belbeno.model.asset.Fingerprint;
import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.model.asset.Service;
import com.belbeno.model.asset.Software;
import com.belbeno.model.asset.User;
import com.belbeno.model.asset.UserGroup;
import com.belbeno.model.asset.WebApplication;
import com.belbeno.model.asset.WebPage;
import com.belbeno.model.asset.assessment.policy.PolicyRuleCheckResult;
import com.belbeno.model.asset.assessment.policy.legacy.LegacyPolicyEvaluation;
import com.belbeno.model.asset.assessment.type.AssetAssessmentStatus;
import com.belbeno.model.asset.assessment.type.CredentialStatus;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckResult;
import com.belbeno.model.asset.types.Attribute;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.HostType;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.model.asset.types.MACAddress;
import com.belbeno.model.asset.types.UniqueID;
import com.belbeno.scan.log.id.ScanEndpointID;
import com.belbeno.scan.log.id.ScanNodeID;
import com.belbeno.scan.log.id.ScanWebApplicationID;
import com.belbeno.scan.log.id.ScanWebPageID;
import com.belbeno.scan.log.nodedata.NodeData;
import com.belbeno.scan.log.record.types.NodeNetworkResponseStatus;
import com.belbeno.scan.log.handler.IScanLogEventHandler;
import com.belbeno.scan.log.handler.ScanEventHandlingException;

import java.time.Duration;
import java.util.Set;

/**
 * Ignores every scan log event; handlers extend it to act on the events they care about.
 */
public class NoOpScanEventHandler implements IScanLogEventHandler
{
   @Override
   public void nodeStatus(ScanNodeID nodeId, NodeNetworkResponseStatus status)
   {
   }

   @Override
   public void nodeStart(ScanNodeID nodeID, long time)
   {
   }

   @Override
   public void nodeName(ScanNodeID nodeID, HostName name)
   {
   }

   @Override
   public void nodeAddress(ScanNodeID nodeID, IPAddress address)
   {
   }

   @Override
   public void nodeAlternateAddress(ScanNodeID nodeID, IPAddress address, MACAddress mac)
   {
   }

   @Override
   public void nodeMAC(ScanNodeID nodeID, MACAddress address)
   {
   }

   @Override
   public void nodeHostType(ScanNodeID nodeID, Fingerprint<HostType> type)
   {
   }

   @Override
   public void nodeUniqueID(ScanNodeID nodeID, UniqueID uid)
   {
   }

   @Override
   public void nodeOperatingSystemFingerprint(ScanNodeID nodeID, Fingerprint<OperatingSystem> fingerprint)
   {
   }

   @Override
   public void nodeChosenOSFingerprint(ScanNodeID nodeID, Fingerprint<OperatingSystem> fingerprint)
   {
   }

   @Override
   public void nodeSoftwareFingerprint(ScanNodeID nodeID, Fingerprint<Software> fingerprint)
   {
   }

   @Override
   public void nodeEndpoint(ScanEndpointID endpointID, Endpoint endpoint)
   {
   }

   @Override
   public void nodeUser(ScanNodeID nodeID, User user)
   {
   }

   @Override
   public void nodeUserGroup(ScanNodeID nodeID, UserGroup group)
   {
   }

   @Override
   public void nodeFile(ScanNodeID nodeID, File file)
   {
   }

   @Override
   public void nodeDatabase(ScanNodeID nodeID, Database db)
   {
   }

   @Override
   public void nodeData(ScanNodeID nodeID, NodeData data)
   {
   }

   @Override
   public void nodeVulnerabilityCheckResult(ScanNodeID nodeID, VulnerabilityCheckResult result)
   {
   }

   @Override
   public void nodePolicyCheckResult(ScanNodeID nodeID, PolicyRuleCheckResult result)
   {
   }

   @Override
   public void nodeCPE(ScanNodeID nodeID, String clockworks)
   {
   }

   @Override
   public void nodeARFResult(ScanNodeID nodeID, File arf)
   {
   }

   @Override
   public void nodeLegacyPolicyEvaluation(ScanNodeID nodeID, LegacyPolicyEvaluation evaluation)
   {
   }

   @Override
   public void endpointFingerprint(ScanEndpointID endpointID, Fingerprint<Service> fingerprint)
   {
   }

   @Override
   public void endpointConfiguration(ScanEndpointID endpointID, Set<Attribute> config)
   {
   }

   @Override
   public void endpointUser(ScanEndpointID endpointID, User user)
   {
   }

   @Override
   public void endpointUserGroup(ScanEndpointID endpointID, UserGroup group)
   {
   }

   @Override
   public void endpointDatabase(ScanEndpointID endpointID, Database db)
   {
   }

   @Override
   public void endpointVulnerabilityCheckResult(ScanEndpointID endpointID, VulnerabilityCheckResult result)
   {
   }

   @Override
   public void endpointCredentialStatus(ScanEndpointID endpointID, CredentialStatus status)
   {
   }

   @Override
   public void endpointPolicyCheckResult(ScanEndpointID endpointID, PolicyRuleCheckResult result)
   {
   }

   @Override
   public void endpointWebApplication(ScanEndpointID endpointID, ScanWebApplicationID webApplicationID, WebApplication webApplication)
   {
   }

   @Override
   public void endpointWebPage(ScanWebApplicationID endpointID, ScanWebPageID webPageID, WebPage webPage)
   {
   }

   @Override
   public void nodeComplete(ScanNodeID nodeID, long time, AssetAssessmentStatus status)
   {
   }

   @Override
   public void scanDuration(Duration duration)
   {
   }

   @Override
   public void scanPolicyEnabledRuleCount(String first, String second, String third, String fourth, int enabledRuleCount)
   {
   }

   @Override
   public void scanComplete() throws ScanEventHandlingException
   {
   }

   @Override
   public void scanPause(String reason) throws ScanEventHandlingException
   {
   }

   @Override
   public void scanStop(String reason) throws ScanEventHandlingException
   {
   }

   @Override
   public void scanFail(String reason) throws ScanEventHandlingException
   {
   }

   @Override
   public void close() throws ScanEventHandlingException
   {
   }
}
