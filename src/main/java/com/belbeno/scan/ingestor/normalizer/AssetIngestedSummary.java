package com.belbeno.scan.ingestor.normalizer;

import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.scan.log.id.ScanNodeID;

/**
 * What is known so far of an asset that a scan is ingesting: the node it is in the scan, its
 * address, name and operating system, how many vulnerabilities it has and when its assessment
 * started.
 */
public class AssetIngestedSummary
{
   private final ScanNodeID m_id;
   private final AssetAssessment m_assessment;

   /**
    * @param id the node of the asset in the scan, or null if it is not known.
    */
   public AssetIngestedSummary(ScanNodeID id, AssetAssessment assessment)
   {
      m_id = id;
      m_assessment = assessment;
   }

   public ScanNodeID getID()
   {
      return m_id;
   }

   private Asset getAsset()
   {
      return m_assessment == null ? null : m_assessment.getAsset();
   }

   public IPAddress getIPAddress()
   {
      return getAsset() == null ? null : getAsset().getIP();
   }

   public HostName getHostName()
   {
      return getAsset() == null ? null : getAsset().getHostName();
   }

   public OperatingSystem getOperatingSystem()
   {
      return getAsset() == null ? null : getAsset().getOperatingSystem();
   }

   public int getVulnerabilityCount()
   {
      return m_assessment == null || m_assessment.getVulnerabilityAssessment() == null ? 0 : m_assessment.getVulnerabilityAssessment().getFindings().size();
   }

   /**
    * @return when the assessment started, in milliseconds since the epoch, or 0 if it did not yet.
    */
   public long getScanStartTime()
   {
      Long start = m_assessment == null ? null : m_assessment.getAssetAssessmentStartTime();
      return start == null ? 0L : start;
   }
}
