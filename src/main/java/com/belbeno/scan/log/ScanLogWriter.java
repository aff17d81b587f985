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
import com.belbeno.scan.log.handler.ScanEventHandlingException;
import com.belbeno.scan.log.xlog.source.TransactionLogFileOutputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.Set;

/**
 * Writes the events of a scan to a scan log, one record an event: the event's name and its
 * arguments, Java-serialized with an object stream of their own, that {@link ScanLogReader} reads.
 * Results of vulnerability checks that found nothing are left out when the scan does not store
 * invulnerable results.
 */
public class ScanLogWriter implements IScanLogWriter
{
   private final TransactionLogFileOutputSource m_output;
   private final boolean m_skipInvulnerable;

   /**
    * @param skipInvulnerable whether to leave out the check results that are not vulnerable
    */
   public ScanLogWriter(TransactionLogFileOutputSource output, boolean skipInvulnerable)
   {
      m_output = output;
      m_skipInvulnerable = skipInvulnerable;
   }

   /**
    * Appends and commits the record of an event.
    */
   private void write(String event, Object... arguments) throws ScanEventHandlingException
   {
      Object[] record = new Object[arguments.length + 1];
      record[0] = event;
      System.arraycopy(arguments, 0, record, 1, arguments.length);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes))
      {
         out.writeObject(record);
      }
      catch (IOException e)
      {
         throw new ScanEventHandlingException("Cannot encode the scan log event " + event + ".", e);
      }
      try
      {
         m_output.append(bytes.toByteArray());
      }
      catch (IOException e)
      {
         throw new ScanEventHandlingException("Cannot write the scan log event " + event + ".", e);
      }
   }

   @Override
   public void nodeStatus(ScanNodeID nodeId, NodeNetworkResponseStatus status) throws ScanEventHandlingException
   {
      write("nodeStatus", nodeId, status);
   }

   @Override
   public void nodeStart(ScanNodeID nodeID, long time) throws ScanEventHandlingException
   {
      write("nodeStart", nodeID, time);
   }

   @Override
   public void nodeName(ScanNodeID nodeID, HostName name) throws ScanEventHandlingException
   {
      write("nodeName", nodeID, name);
   }

   @Override
   public void nodeAddress(ScanNodeID nodeID, IPAddress address) throws ScanEventHandlingException
   {
      write("nodeAddress", nodeID, address);
   }

   @Override
   public void nodeAlternateAddress(ScanNodeID nodeID, IPAddress address, MACAddress mac) throws ScanEventHandlingException
   {
      write("nodeAlternateAddress", nodeID, address, mac);
   }

   @Override
   public void nodeMAC(ScanNodeID nodeID, MACAddress address) throws ScanEventHandlingException
   {
      write("nodeMAC", nodeID, address);
   }

   @Override
   public void nodeHostType(ScanNodeID nodeID, Fingerprint<HostType> type) throws ScanEventHandlingException
   {
      write("nodeHostType", nodeID, type);
   }

   @Override
   public void nodeUniqueID(ScanNodeID nodeID, UniqueID uid) throws ScanEventHandlingException
   {
      write("nodeUniqueID", nodeID, uid);
   }

   @Override
   public void nodeOperatingSystemFingerprint(ScanNodeID nodeID, Fingerprint<OperatingSystem> fingerprint) throws ScanEventHandlingException
   {
      write("nodeOperatingSystemFingerprint", nodeID, fingerprint);
   }

   @Override
   public void nodeChosenOSFingerprint(ScanNodeID nodeID, Fingerprint<OperatingSystem> fingerprint) throws ScanEventHandlingException
   {
      write("nodeChosenOSFingerprint", nodeID, fingerprint);
   }

   @Override
   public void nodeSoftwareFingerprint(ScanNodeID nodeID, Fingerprint<Software> fingerprint) throws ScanEventHandlingException
   {
      write("nodeSoftwareFingerprint", nodeID, fingerprint);
   }

   @Override
   public void nodeEndpoint(ScanEndpointID endpointID, Endpoint endpoint) throws ScanEventHandlingException
   {
      write("nodeEndpoint", endpointID, endpoint);
   }

   @Override
   public void nodeUser(ScanNodeID nodeID, User user) throws ScanEventHandlingException
   {
      write("nodeUser", nodeID, user);
   }

   @Override
   public void nodeUserGroup(ScanNodeID nodeID, UserGroup group) throws ScanEventHandlingException
   {
      write("nodeUserGroup", nodeID, group);
   }

   @Override
   public void nodeFile(ScanNodeID nodeID, File file) throws ScanEventHandlingException
   {
      write("nodeFile", nodeID, file);
   }

   @Override
   public void nodeDatabase(ScanNodeID nodeID, Database db) throws ScanEventHandlingException
   {
      write("nodeDatabase", nodeID, db);
   }

   @Override
   public void nodeData(ScanNodeID nodeID, NodeData data) throws ScanEventHandlingException
   {
      write("nodeData", nodeID, data);
   }

   @Override
   public void nodeVulnerabilityCheckResult(ScanNodeID nodeID, VulnerabilityCheckResult result) throws ScanEventHandlingException
   {
      if (!m_skipInvulnerable || result.getStatus().isVulnerable())
         write("nodeVulnerabilityCheckResult", nodeID, result);
   }

   @Override
   public void nodePolicyCheckResult(ScanNodeID nodeID, PolicyRuleCheckResult result) throws ScanEventHandlingException
   {
      write("nodePolicyCheckResult", nodeID, result);
   }

   @Override
   public void nodeCPE(ScanNodeID nodeID, String cpe) throws ScanEventHandlingException
   {
      write("nodeCPE", nodeID, cpe);
   }

   @Override
   public void nodeARFResult(ScanNodeID nodeID, File arf) throws ScanEventHandlingException
   {
      write("nodeARFResult", nodeID, arf);
   }

   @Override
   public void nodeLegacyPolicyEvaluation(ScanNodeID nodeID, LegacyPolicyEvaluation evaluation) throws ScanEventHandlingException
   {
      write("nodeLegacyPolicyEvaluation", nodeID, evaluation);
   }

   @Override
   public void endpointFingerprint(ScanEndpointID endpointID, Fingerprint<Service> fingerprint) throws ScanEventHandlingException
   {
      write("endpointFingerprint", endpointID, fingerprint);
   }

   @Override
   public void endpointConfiguration(ScanEndpointID endpointID, Set<Attribute> config) throws ScanEventHandlingException
   {
      write("endpointConfiguration", endpointID, config);
   }

   @Override
   public void endpointUser(ScanEndpointID endpointID, User user) throws ScanEventHandlingException
   {
      write("endpointUser", endpointID, user);
   }

   @Override
   public void endpointUserGroup(ScanEndpointID endpointID, UserGroup group) throws ScanEventHandlingException
   {
      write("endpointUserGroup", endpointID, group);
   }

   @Override
   public void endpointDatabase(ScanEndpointID endpointID, Database db) throws ScanEventHandlingException
   {
      write("endpointDatabase", endpointID, db);
   }

   @Override
   public void endpointVulnerabilityCheckResult(ScanEndpointID endpointID, VulnerabilityCheckResult result) throws ScanEventHandlingException
   {
      if (!m_skipInvulnerable || result.getStatus().isVulnerable())
         write("endpointVulnerabilityCheckResult", endpointID, result);
   }

   @Override
   public void endpointCredentialStatus(ScanEndpointID endpointID, CredentialStatus status) throws ScanEventHandlingException
   {
      write("endpointCredentialStatus", endpointID, status);
   }

   @Override
   public void endpointPolicyCheckResult(ScanEndpointID endpointID, PolicyRuleCheckResult result) throws ScanEventHandlingException
   {
      write("endpointPolicyCheckResult", endpointID, result);
   }

   @Override
   public void endpointWebApplication(ScanEndpointID endpointID, ScanWebApplicationID webApplicationID, WebApplication webApplication) throws ScanEventHandlingException
   {
      write("endpointWebApplication", endpointID, webApplicationID, webApplication);
   }

   @Override
   public void endpointWebPage(ScanWebApplicationID endpointID, ScanWebPageID webPageID, WebPage webPage) throws ScanEventHandlingException
   {
      write("endpointWebPage", endpointID, webPageID, webPage);
   }

   @Override
   public void nodeComplete(ScanNodeID nodeID, long time, AssetAssessmentStatus status) throws ScanEventHandlingException
   {
      write("nodeComplete", nodeID, time, status);
   }

   @Override
   public void scanDuration(Duration duration) throws ScanEventHandlingException
   {
      write("scanDuration", duration);
   }

   @Override
   public void scanPolicyEnabledRuleCount(String first, String second, String third, String fourth, int enabledRuleCount) throws ScanEventHandlingException
   {
      write("scanPolicyEnabledRuleCount", first, second, third, fourth, enabledRuleCount);
   }

   @Override
   public void scanComplete() throws ScanEventHandlingException
   {
      write("scanComplete");
   }

   @Override
   public void scanPause(String reason) throws ScanEventHandlingException
   {
      write("scanPause", reason);
   }

   @Override
   public void scanStop(String reason) throws ScanEventHandlingException
   {
      write("scanStop", reason);
   }

   @Override
   public void scanFail(String reason) throws ScanEventHandlingException
   {
      write("scanFail", reason);
   }

   @Override
   public void close() throws ScanEventHandlingException
   {
      try
      {
         m_output.close();
      }
      catch (IOException e)
      {
         throw new ScanEventHandlingException("Cannot close the scan log.", e);
      }
   }
}
