package com.belbeno.eso.nexpose.domain;

/**
 * The asset last scanned in a silo: its ID, its site and when it was scanned.
 */
public class AssetSummary
{
   private final long m_assetId;
   private final int m_siteId;
   private final long m_latestScannedDate;

   public AssetSummary(long assetId, int siteId, long latestScannedDate)
   {
      m_assetId = assetId;
      m_siteId = siteId;
      m_latestScannedDate = latestScannedDate;
   }

   public long getAssetId()
   {
      return m_assetId;
   }

   public int getSiteId()
   {
      return m_siteId;
   }

   /**
    * @return when the asset was last scanned, in milliseconds since the epoch.
    */
   public long getLatestScannedDate()
   {
      return m_latestScannedDate;
   }
}
