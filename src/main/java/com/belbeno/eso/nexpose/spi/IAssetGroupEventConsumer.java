package com.belbeno.eso.nexpose.spi;

/**
 * Learns of the asset groups that change or are deleted.
 */
public interface IAssetGroupEventConsumer
{
   void assetGroupChanged(Number assetGroupID, String siloID);

   void assetGroupDeleted(Number assetGroupID, String siloID);
}
