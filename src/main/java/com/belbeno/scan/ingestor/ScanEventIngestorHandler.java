package com.belbeno.scan.ingestor;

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
import com.belbeno.scan.ingestor.normalizer.ScanEventAssetNormalizer;
import com.belbeno.scan.log.handler.IScanEventHandler;
import com.belbeno.scan.log.handler.IScanLogEventHandler;
import com.belbeno.scan.log.handler.ScanEventHandlingException;

import java.time.Duration;
import java.util.Set;

/**
 * Handles the events read from scan logs: those of the scan go to the scan's event handler, those
 * of its nodes to the normalizer, which builds the asset assessments. Closing it hands on the
 * assessments of the nodes that did not complete; the scan's event handler stays open.
 */
public class ScanEventIngestorHandler implements IScanLogEventHandler, AutoCloseable
{
   private final ScanEventAssetNormalizer m_normalizer;
   private final IScanEventHandler m_scanEventHandler;

   public ScanEventIngestorHandler(ScanEventAssetNormalizer normalizer, IScanEventHandler scanEventHandler)
   {
      m_normalizer = normalizer;
      m_scanEventHandler = scanEventHandler;
   }

   @Override
   public void nodeStatus(ScanNodeID nodeId, NodeNetworkResponseStatus status) throws ScanEventHandlingException
   {
      m_normalizer.nodeStatus(nodeId, status);
   }

   @Override
   public void nodeStart(ScanNodeID nodeID, long time) throws ScanEventHandlingException
   {
      m_normalizer.nodeStart(nodeID, time);
   }

   @Override
   public void nodeName(ScanNodeID nodeID, HostName name) throws ScanEventHandlingException
   {
      m_normalizer.nodeName(nodeID, name);
   }

   @Override
   public void nodeAddress(ScanNodeID nodeID, IPAddress address) throws ScanEventHandlingException
   {
      m_normalizer.nodeAddress(nodeID, address);
   }

   @Override
   public void nodeAlternateAddress(ScanNodeID nodeID, IPAddress address, MACAddress mac) throws ScanEventHandlingException
   {
      m_normalizer.nodeAlternateAddress(nodeID, address, mac);
   }

   @Override
   public void nodeMAC(ScanNodeID nodeID, MACAddress address) throws ScanEventHandlingException
   {
      m_normalizer.nodeMAC(nodeID, address);
   }

   @Override
   public void nodeHostType(ScanNodeID nodeID, Fingerprint<HostType> type) throws ScanEventHandlingException
   {
      m_normalizer.nodeHostType(nodeID, type);
   }

   @Override
   public void nodeUniqueID(ScanNodeID nodeID, UniqueID uid) throws ScanEventHandlingException
   {
      m_normalizer.nodeUniqueID(nodeID, uid);
   }

   @Override
   public void nodeOperatingSystemFingerprint(ScanNodeID nodeID, Fingerprint<OperatingSystem> fingerprint) throws ScanEventHandlingException
   {
      m_normalizer.nodeOperatingSystemFingerprint(nodeID, fingerprint);
   }

   @Override
   public void nodeChosenOSFingerprint(ScanNodeID nodeID, Fingerprint<OperatingSystem> fingerprint) throws ScanEventHandlingException
   {
      m_normalizer.nodeChosenOSFingerprint(nodeID, fingerprint);
   }

   @Override
   public void nodeSoftwareFingerprint(ScanNodeID nodeID, Fingerprint<Software> fingerprint) throws ScanEventHandlingException
   {
      m_normalizer.nodeSoftwareFingerprint(nodeID, fingerprint);
   }

   @Override
   public void nodeEndpoint(ScanEndpointID endpointID, Endpoint endpoint) throws ScanEventHandlingException
   {
      m_normalizer.nodeEndpoint(endpointID, endpoint);
   }

   @Override
   public void nodeUser(ScanNodeID nodeID, User user) throws ScanEventHandlingException
   {
      m_normalizer.nodeUser(nodeID, user);
   }

   @Override
   public void nodeUserGroup(ScanNodeID nodeID, UserGroup group) throws ScanEventHandlingException
   {
      m_normalizer.nodeUserGroup(nodeID, group);
   }

   @Override
   public void nodeFile(ScanNodeID nodeID, File file) throws ScanEventHandlingException
   {
      m_normalizer.nodeFile(nodeID, file);
   }

   @Override
   public void nodeDatabase(ScanNodeID nodeID, Database db) throws ScanEventHandlingException
   {
      m_normalizer.nodeDatabase(nodeID, db);
   }

   @Override
   public void nodeData(ScanNodeID nodeID, NodeData data) throws ScanEventHandlingException
   {
      m_normalizer.nodeData(nodeID, data);
   }

   @Override
   public void nodeVulnerabilityCheckResult(ScanNodeID nodeID, VulnerabilityCheckResult result) throws ScanEventHandlingException
   {
      m_normalizer.nodeVulnerabilityCheckResult(nodeID, result);
   }

   @Override
   public void nodePolicyCheckResult(ScanNodeID nodeID, PolicyRuleCheckResult result) throws ScanEventHandlingException
   {
      m_normalizer.nodePolicyCheckResult(nodeID, result);
   }

   @Override
   public void nodeCPE(ScanNodeID nodeID, String cpe) throws ScanEventHandlingException
   {
      m_normalizer.nodeCPE(nodeID, cpe);
   }

   @Override
   public void nodeARFResult(ScanNodeID nodeID, File arf) throws ScanEventHandlingException
   {
      m_normalizer.nodeARFResult(nodeID, arf);
   }

   @Override
   public void nodeLegacyPolicyEvaluation(ScanNodeID nodeID, LegacyPolicyEvaluation evaluation) throws ScanEventHandlingException
   {
      m_normalizer.nodeLegacyPolicyEvaluation(nodeID, evaluation);
   }

   @Override
   public void endpointFingerprint(ScanEndpointID endpointID, Fingerprint<Service> fingerprint) throws ScanEventHandlingException
   {
      m_normalizer.endpointFingerprint(endpointID, fingerprint);
   }

   @Override
   public void endpointConfiguration(ScanEndpointID endpointID, Set<Attribute> config) throws ScanEventHandlingException
   {
      m_normalizer.endpointConfiguration(endpointID, config);
   }

   @Override
   public void endpointUser(ScanEndpointID endpointID, User user) throws ScanEventHandlingException
   {
      m_normalizer.endpointUser(endpointID, user);
   }

   @Override
   public void endpointUserGroup(ScanEndpointID endpointID, UserGroup group) throws ScanEventHandlingException
   {
      m_normalizer.endpointUserGroup(endpointID, group);
   }

   @Override
   public void endpointDatabase(ScanEndpointID endpointID, Database db) throws ScanEventHandlingException
   {
      m_normalizer.endpointDatabase(endpointID, db);
   }

   @Override
   public void endpointVulnerabilityCheckResult(ScanEndpointID endpointID, VulnerabilityCheckResult result) throws ScanEventHandlingException
   {
      m_normalizer.endpointVulnerabilityCheckResult(endpointID, result);
   }

   @Override
   public void endpointCredentialStatus(ScanEndpointID endpointID, CredentialStatus status) throws ScanEventHandlingException
   {
      m_normalizer.endpointCredentialStatus(endpointID, status);
   }

   @Override
   public void endpointPolicyCheckResult(ScanEndpointID endpointID, PolicyRuleCheckResult result) throws ScanEventHandlingException
   {
      m_normalizer.endpointPolicyCheckResult(endpointID, result);
   }

   @Override
   public void endpointWebApplication(ScanEndpointID endpointID, ScanWebApplicationID webApplicationID, WebApplication webApplication) throws ScanEventHandlingException
   {
      m_normalizer.endpointWebApplication(endpointID, webApplicationID, webApplication);
   }

   @Override
   public void endpointWebPage(ScanWebApplicationID endpointID, ScanWebPageID webPageID, WebPage webPage) throws ScanEventHandlingException
   {
      m_normalizer.endpointWebPage(endpointID, webPageID, webPage);
   }

   @Override
   public void nodeComplete(ScanNodeID nodeID, long time, AssetAssessmentStatus status) throws ScanEventHandlingException
   {
      m_normalizer.nodeComplete(nodeID, time, status);
   }

   @Override
   public void scanDuration(Duration duration) throws ScanEventHandlingException
   {
      m_scanEventHandler.scanDuration(duration);
   }

   @Override
   public void scanPolicyEnabledRuleCount(String first, String second, String third, String fourth, int enabledRuleCount) throws ScanEventHandlingException
   {
      m_scanEventHandler.scanPolicyEnabledRuleCount(first, second, third, fourth, enabledRuleCount);
   }

   @Override
   public void scanComplete() throws ScanEventHandlingException
   {
      m_scanEventHandler.scanComplete();
   }

   @Override
   public void scanPause(String reason) throws ScanEventHandlingException
   {
      m_scanEventHandler.scanPause(reason);
   }

   @Override
   public void scanStop(String reason) throws ScanEventHandlingException
   {
      m_scanEventHandler.scanStop(reason);
   }

   @Override
   public void scanFail(String reason) throws ScanEventHandlingException
   {
      m_scanEventHandler.scanFail(reason);
   }

   @Override
   public void close() throws ScanEventHandlingException
   {
      m_normalizer.flush();
   }
}
