package com.belbeno.scan.log;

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
import com.belbeno.scan.log.handler.IScanEventHandler;
import com.belbeno.scan.log.handler.ScanEventHandlingException;

import java.util.Set;

/**
 * Takes the events of a scan log: the scan's, and those of each node (asset) and endpoint
 * (service) that it found.
 */
public interface IScanLogWriter extends IScanEventHandler
{
   void nodeStatus(ScanNodeID nodeId, NodeNetworkResponseStatus status) throws ScanEventHandlingException;

   void nodeStart(ScanNodeID nodeID, long time) throws ScanEventHandlingException;

   void nodeName(ScanNodeID nodeID, HostName name) throws ScanEventHandlingException;

   void nodeAddress(ScanNodeID nodeID, IPAddress address) throws ScanEventHandlingException;

   void nodeAlternateAddress(ScanNodeID nodeID, IPAddress address, MACAddress mac) throws ScanEventHandlingException;

   void nodeMAC(ScanNodeID nodeID, MACAddress address) throws ScanEventHandlingException;

   void nodeHostType(ScanNodeID nodeID, Fingerprint<HostType> type) throws ScanEventHandlingException;

   void nodeUniqueID(ScanNodeID nodeID, UniqueID uid) throws ScanEventHandlingException;

   void nodeOperatingSystemFingerprint(ScanNodeID nodeID, Fingerprint<OperatingSystem> fingerprint) throws ScanEventHandlingException;

   void nodeChosenOSFingerprint(ScanNodeID nodeID, Fingerprint<OperatingSystem> fingerprint) throws ScanEventHandlingException;

   void nodeSoftwareFingerprint(ScanNodeID nodeID, Fingerprint<Software> fingerprint) throws ScanEventHandlingException;

   void nodeEndpoint(ScanEndpointID endpointID, Endpoint endpoint) throws ScanEventHandlingException;

   void nodeUser(ScanNodeID nodeID, User user) throws ScanEventHandlingException;

   void nodeUserGroup(ScanNodeID nodeID, UserGroup group) throws ScanEventHandlingException;

   void nodeFile(ScanNodeID nodeID, File file) throws ScanEventHandlingException;

   void nodeDatabase(ScanNodeID nodeID, Database db) throws ScanEventHandlingException;

   void nodeData(ScanNodeID nodeID, NodeData data) throws ScanEventHandlingException;

   void nodeVulnerabilityCheckResult(ScanNodeID nodeID, VulnerabilityCheckResult result) throws ScanEventHandlingException;

   void nodePolicyCheckResult(ScanNodeID nodeID, PolicyRuleCheckResult result) throws ScanEventHandlingException;

   void nodeCPE(ScanNodeID nodeID, String cpe) throws ScanEventHandlingException;

   void nodeARFResult(ScanNodeID nodeID, File arf) throws ScanEventHandlingException;

   void nodeLegacyPolicyEvaluation(ScanNodeID nodeID, LegacyPolicyEvaluation evaluation) throws ScanEventHandlingException;

   void endpointFingerprint(ScanEndpointID endpointID, Fingerprint<Service> fingerprint) throws ScanEventHandlingException;

   void endpointConfiguration(ScanEndpointID endpointID, Set<Attribute> config) throws ScanEventHandlingException;

   void endpointUser(ScanEndpointID endpointID, User user) throws ScanEventHandlingException;

   void endpointUserGroup(ScanEndpointID endpointID, UserGroup group) throws ScanEventHandlingException;

   void endpointDatabase(ScanEndpointID endpointID, Database db) throws ScanEventHandlingException;

   void endpointVulnerabilityCheckResult(ScanEndpointID endpointID, VulnerabilityCheckResult result) throws ScanEventHandlingException;

   void endpointCredentialStatus(ScanEndpointID endpointID, CredentialStatus status) throws ScanEventHandlingException;

   void endpointPolicyCheckResult(ScanEndpointID endpointID, PolicyRuleCheckResult result) throws ScanEventHandlingException;

   void endpointWebApplication(ScanEndpointID endpointID, ScanWebApplicationID webApplicationID, WebApplication webApplication) throws ScanEventHandlingException;

   void endpointWebPage(ScanWebApplicationID endpointID, ScanWebPageID webPageID, WebPage webPage) throws ScanEventHandlingException;

   void nodeComplete(ScanNodeID nodeID, long time, AssetAssessmentStatus status) throws ScanEventHandlingException;
}
