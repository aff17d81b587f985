package com.belbeno.scan.ingestor.normalizer;

import com.belbeno.ingestor.IDataOriginFactory;
import com.belbeno.ingestor.IngestorException;
import com.belbeno.ingestor.asset.assessment.IResumableAssetAssessmentListener;
import com.belbeno.logging.ILogHandler;
import com.belbeno.model.asset.Asset;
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
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.model.asset.assessment.type.AssetAssessmentStatus;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityAssessment;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckResult;
import com.belbeno.model.asset.types.Attribute;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.HostType;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.model.asset.types.MACAddress;
import com.belbeno.model.asset.types.UniqueID;
import com.belbeno.scan.log.handler.ScanEventHandlingException;
import com.belbeno.scan.log.handler.impl.NoOpScanEventHandler;
import com.belbeno.scan.log.id.ScanEndpointID;
import com.belbeno.scan.log.id.ScanNodeID;
import com.belbeno.scan.log.id.ScanWebApplicationID;
import com.belbeno.scan.log.id.ScanWebPageID;
import com.belbeno.scan.log.nodedata.NodeData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the assessment of each node of a scan from the node's events: its addresses, names,
 * fingerprints, endpoints, users, files, data and vulnerability results. When the node completes,
 * its assessment goes to the listener, stamped with an origin of the time the node started. The
 * other events of a node (its network status, policy results, CPE and ARF results) have no place
 * in the assessment and are passed over. Scan events are not its concern.
 */
public class ScanEventAssetNormalizer extends NoOpScanEventHandler
{
   private static final Logger LOGGER = LoggerFactory.getLogger(ScanEventAssetNormalizer.class);

   private final IDataOriginFactory m_dataOriginFactory;
   private final IResumableAssetAssessmentListener m_listener;

   /** The assessments of the nodes that have not completed, in the order they started. */
   private final Map<ScanNodeID, AssetAssessment> m_assessments = new LinkedHashMap<>();
   private final Map<ScanEndpointID, Endpoint> m_endpoints = new HashMap<>();
   private final Map<ScanWebApplicationID, WebApplication> m_webApplications = new HashMap<>();
   private ILogHandler m_logHandler;

   public ScanEventAssetNormalizer(IDataOriginFactory dataOriginFactory, IResumableAssetAssessmentListener listener)
   {
      m_dataOriginFactory = dataOriginFactory;
      m_listener = listener;
   }

   public void setLogHandler(ILogHandler logHandler)
   {
      m_logHandler = logHandler;
   }

   private synchronized AssetAssessment assessment(ScanNodeID nodeID)
   {
      return m_assessments.computeIfAbsent(nodeID, id -> new AssetAssessment(new Asset(), new VulnerabilityAssessment()));
   }

   private Asset asset(ScanNodeID nodeID)
   {
      return assessment(nodeID).getAsset();
   }

   private synchronized Endpoint endpoint(ScanEndpointID endpointID) throws ScanEventHandlingException
   {
      Endpoint endpoint = m_endpoints.get(endpointID);
      if (endpoint == null)
         throw new ScanEventHandlingException("An event of the unknown endpoint " + endpointID + ".");
      return endpoint;
   }

   @Override
   public void nodeStart(ScanNodeID nodeID, long time)
   {
      assessment(nodeID).setAssetAssessmentStartTime(time);
   }

   @Override
   public void nodeName(ScanNodeID nodeID, HostName name)
   {
      asset(nodeID).addHostName(name);
   }

   @Override
   public void nodeAddress(ScanNodeID nodeID, IPAddress address)
   {
      asset(nodeID).setIP(address);
   }

   @Override
   public void nodeAlternateAddress(ScanNodeID nodeID, IPAddress address, MACAddress mac)
   {
      asset(nodeID).addAlternateAddress(address, mac);
   }

   @Override
   public void nodeMAC(ScanNodeID nodeID, MACAddress address)
   {
      asset(nodeID).setMAC(address);
   }

   @Override
   public void nodeHostType(ScanNodeID nodeID, Fingerprint<HostType> type)
   {
      asset(nodeID).setHostType(type);
   }

   @Override
   public void nodeUniqueID(ScanNodeID nodeID, UniqueID uid)
   {
      asset(nodeID).addUniqueID(uid);
   }

   @Override
   public void nodeOperatingSystemFingerprint(ScanNodeID nodeID, Fingerprint<OperatingSystem> fingerprint)
   {
      asset(nodeID).addOperatingSystem(fingerprint);
   }

   @Override
   public void nodeChosenOSFingerprint(ScanNodeID nodeID, Fingerprint<OperatingSystem> fingerprint)
   {
      asset(nodeID).setChosenOS(fingerprint.getData());
   }

   @Override
   public void nodeSoftwareFingerprint(ScanNodeID nodeID, Fingerprint<Software> fingerprint)
   {
      asset(nodeID).addSoftware(fingerprint);
   }

   @Override
   public synchronized void nodeEndpoint(ScanEndpointID endpointID, Endpoint endpoint)
   {
      asset(endpointID.getNodeID()).addEndpoint(endpoint);
      m_endpoints.put(endpointID, endpoint);
   }

   @Override
   public void nodeUser(ScanNodeID nodeID, User user)
   {
      asset(nodeID).addUser(user);
   }

   @Override
   public void nodeUserGroup(ScanNodeID nodeID, UserGroup group)
   {
      asset(nodeID).addUserGroup(group);
   }

   @Override
   public void nodeFile(ScanNodeID nodeID, File file)
   {
      asset(nodeID).addFile(file);
   }

   @Override
   public void nodeDatabase(ScanNodeID nodeID, Database db)
   {
      asset(nodeID).addDatabases(Collections.singleton(db));
   }

   @Override
   public void nodeData(ScanNodeID nodeID, NodeData data)
   {
      asset(nodeID).addAttribute(new Attribute(data.getName(), data.getValue()));
   }

   @Override
   public void nodeVulnerabilityCheckResult(ScanNodeID nodeID, VulnerabilityCheckResult result)
   {
      assessment(nodeID).getVulnerabilityAssessment().addAssetResult(result);
   }

   @Override
   public void endpointFingerprint(ScanEndpointID endpointID, Fingerprint<Service> fingerprint) throws ScanEventHandlingException
   {
      endpoint(endpointID).addService(fingerprint);
   }

   @Override
   public void endpointConfiguration(ScanEndpointID endpointID, Set<Attribute> config) throws ScanEventHandlingException
   {
      endpoint(endpointID).addConfigurations(config);
   }

   @Override
   public void endpointUser(ScanEndpointID endpointID, User user) throws ScanEventHandlingException
   {
      endpoint(endpointID).addUsers(Collections.singleton(user));
   }

   @Override
   public void endpointUserGroup(ScanEndpointID endpointID, UserGroup group) throws ScanEventHandlingException
   {
      endpoint(endpointID).addUserGroups(Collections.singleton(group));
   }

   @Override
   public void endpointDatabase(ScanEndpointID endpointID, Database db) throws ScanEventHandlingException
   {
      endpoint(endpointID).addDatabases(Collections.singleton(db));
   }

   @Override
   public void endpointVulnerabilityCheckResult(ScanEndpointID endpointID, VulnerabilityCheckResult result) throws ScanEventHandlingException
   {
      assessment(endpointID.getNodeID()).getVulnerabilityAssessment().addEndpointResults(endpoint(endpointID).getID(), Collections.singletonList(result));
   }

   @Override
   public synchronized void endpointWebApplication(ScanEndpointID endpointID, ScanWebApplicationID webApplicationID, WebApplication webApplication)
      throws ScanEventHandlingException
   {
      endpoint(endpointID).addWebApplication(webApplication);
      m_webApplications.put(webApplicationID, webApplication);
   }

   @Override
   public synchronized void endpointWebPage(ScanWebApplicationID webApplicationID, ScanWebPageID webPageID, WebPage webPage) throws ScanEventHandlingException
   {
      WebApplication webApplication = m_webApplications.get(webApplicationID);
      if (webApplication == null)
         throw new ScanEventHandlingException("A page of the unknown web application " + webApplicationID + ".");
      webApplication.addWebPage(webPage);
   }

   /**
    * Hands on the node's assessment, ended at the time and with the status.
    */
   @Override
   public void nodeComplete(ScanNodeID nodeID, long time, AssetAssessmentStatus status) throws ScanEventHandlingException
   {
      AssetAssessment assessment = remove(nodeID);
      if (assessment == null)
         assessment = new AssetAssessment(new Asset(), new VulnerabilityAssessment());
      assessment.setAssetAssessmentEndTime(time).setStatus(status);
      ingest(nodeID, assessment);
   }

   /**
    * Hands on the assessments of the nodes that did not complete, as they stand.
    */
   public void flush() throws ScanEventHandlingException
   {
      List<ScanNodeID> nodes;
      synchronized (this)
      {
         nodes = new ArrayList<>(m_assessments.keySet());
      }
      for (ScanNodeID nodeID : nodes)
         ingest(nodeID, remove(nodeID));
   }

   /**
    * Drops the assessments of the nodes that did not complete.
    */
   public synchronized void discard()
   {
      m_assessments.clear();
      m_endpoints.clear();
      m_webApplications.clear();
   }

   private synchronized AssetAssessment remove(ScanNodeID nodeID)
   {
      m_endpoints.keySet().removeIf(endpointID -> endpointID.getNodeID().equals(nodeID));
      m_webApplications.keySet().removeIf(webApplicationID -> webApplicationID.getEndpointID().getNodeID().equals(nodeID));
      return m_assessments.remove(nodeID);
   }

   private void ingest(ScanNodeID nodeID, AssetAssessment assessment) throws ScanEventHandlingException
   {
      Long start = assessment.getAssetAssessmentStartTime();
      Long end = assessment.getAssetAssessmentEndTime();
      Date time = new Date(start != null ? start : end != null ? end : System.currentTimeMillis());
      try
      {
         m_listener.ingested(assessment, m_dataOriginFactory.newInstance(time));
      }
      catch (IngestorException e)
      {
         throw new ScanEventHandlingException("Failed to ingest the assessment of node " + nodeID + ".", e);
      }
      if (m_logHandler != null)
         m_logHandler.debug(LOGGER, "Ingested the assessment of node {}.", nodeID);
   }

   /**
    * @return the assets of the nodes that have not completed.
    */
   public synchronized Collection<AssetIngestedSummary> getIngestingAssets()
   {
      List<AssetIngestedSummary> summaries = new ArrayList<>();
      for (Map.Entry<ScanNodeID, AssetAssessment> entry : m_assessments.entrySet())
         summaries.add(new AssetIngestedSummary(entry.getKey(), entry.getValue()));
      return summaries;
   }

   /**
    * @return the assessment of the node, not yet complete, with the address (its address in the
    *         scan or its IP address), or null.
    */
   public synchronized AssetAssessment getIngestingAssetAssessment(String address)
   {
      for (Map.Entry<ScanNodeID, AssetAssessment> entry : m_assessments.entrySet())
      {
         IPAddress ip = entry.getValue().getAsset().getIP();
         if (entry.getKey().getAddress().equals(address) || (ip != null && address.equals(ip.toString())))
            return entry.getValue();
      }
      return null;
   }
}
