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
   public void nodeStatus(ScanNodeID nodeId, NodeNetworkResponseStatus status) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodeStart(ScanNodeID nodeID, long time) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodeName(ScanNodeID nodeID, HostName name) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodeAddress(ScanNodeID nodeID, IPAddress address) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodeAlternateAddress(ScanNodeID nodeID, IPAddress address, MACAddress mac) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodeMAC(ScanNodeID nodeID, MACAddress address) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodeHostType(ScanNodeID nodeID, Fingerprint<HostType> type) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodeUniqueID(ScanNodeID nodeID, UniqueID uid) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodeOperatingSystemFingerprint(ScanNodeID nodeID, Fingerprint<OperatingSystem> fingerprint) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodeChosenOSFingerprint(ScanNodeID nodeID, Fingerprint<OperatingSystem> fingerprint) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodeSoftwareFingerprint(ScanNodeID nodeID, Fingerprint<Software> fingerprint) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodeEndpoint(ScanEndpointID endpointID, Endpoint endpoint) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodeUser(ScanNodeID nodeID, User user) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodeUserGroup(ScanNodeID nodeID, UserGroup group) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodeFile(ScanNodeID nodeID, File file) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodeDatabase(ScanNodeID nodeID, Database db) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodeData(ScanNodeID nodeID, NodeData data) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodeVulnerabilityCheckResult(ScanNodeID nodeID, VulnerabilityCheckResult result) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodePolicyCheckResult(ScanNodeID nodeID, PolicyRuleCheckResult result) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodeCPE(ScanNodeID nodeID, String cpe) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodeARFResult(ScanNodeID nodeID, File arf) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodeLegacyPolicyEvaluation(ScanNodeID nodeID, LegacyPolicyEvaluation evaluation) throws ScanEventHandlingException
   {
   }

   @Override
   public void endpointFingerprint(ScanEndpointID endpointID, Fingerprint<Service> fingerprint) throws ScanEventHandlingException
   {
   }

   @Override
   public void endpointConfiguration(ScanEndpointID endpointID, Set<Attribute> config) throws ScanEventHandlingException
   {
   }

   @Override
   public void endpointUser(ScanEndpointID endpointID, User user) throws ScanEventHandlingException
   {
   }

   @Override
   public void endpointUserGroup(ScanEndpointID endpointID, UserGroup group) throws ScanEventHandlingException
   {
   }

   @Override
   public void endpointDatabase(ScanEndpointID endpointID, Database db) throws ScanEventHandlingException
   {
   }

   @Override
   public void endpointVulnerabilityCheckResult(ScanEndpointID endpointID, VulnerabilityCheckResult result) throws ScanEventHandlingException
   {
   }

   @Override
   public void endpointCredentialStatus(ScanEndpointID endpointID, CredentialStatus status) throws ScanEventHandlingException
   {
   }

   @Override
   public void endpointPolicyCheckResult(ScanEndpointID endpointID, PolicyRuleCheckResult result) throws ScanEventHandlingException
   {
   }

   @Override
   public void endpointWebApplication(ScanEndpointID endpointID, ScanWebApplicationID webApplicationID, WebApplication webApplication) throws ScanEventHandlingException
   {
   }

   @Override
   public void endpointWebPage(ScanWebApplicationID endpointID, ScanWebPageID webPageID, WebPage webPage) throws ScanEventHandlingException
   {
   }

   @Override
   public void nodeComplete(ScanNodeID nodeID, long time, AssetAssessmentStatus status) throws ScanEventHandlingException
   {
   }

   @Override
   public void scanDuration(Duration duration) throws ScanEventHandlingException
   {
   }

   @Override
   public void scanPolicyEnabledRuleCount(String first, String second, String third, String fourth, int enabledRuleCount) throws ScanEventHandlingException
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
