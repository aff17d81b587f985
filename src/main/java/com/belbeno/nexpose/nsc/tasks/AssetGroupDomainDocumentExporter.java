/*
 * Exports asset groups by posting one UPDATED AssetGroupEvent per asset group ID for the current
 * silo. No document is built here, and the method behaves the same whether or not backfill is
 * requested. Progress is logged every 100 groups and again at the end.
 */
package com.belbeno.nexpose.nsc.tasks;

import com.belbeno.document.export.NexposeDomainIOException;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nexpose.assetgroups.IAssetGroupService;
import com.belbeno.nexpose.events.domain.AssetGroupEvent;
import com.belbeno.nexpose.events.domain.NexposeDomainSiloEventAction;

import java.util.Collection;

public class AssetGroupDomainDocumentExporter extends BaseDomainDocumentExporter {

    private IAssetGroupService m_assetGroupService;

    public void setAssetGroupService(IAssetGroupService assetGroupService) {
        m_assetGroupService = assetGroupService;
    }

    @Override
    public String getDocumentType() {
        return "asset-group";
    }

    @Override
    public void exportDomainDocuments(boolean backfill) throws NexposeDomainIOException, NumberFormatException, InterruptedException {
        // The IDs are read once; the collection size is reused for every progress message.
        Collection<AssetGroupID> assetgroupIDS = m_assetGroupService.getAssetGroupIDs();
        LoggerConstants.DEFAULT_LOGGER.info("Exporting {} asset groups to Exposure Analytics", assetgroupIDS.size());
        int currentRecord = 0;
        for(AssetGroupID assetGroupID : assetgroupIDS){
            m_eventBus.post(new AssetGroupEvent(m_siloIDProvider.getID(),assetGroupID, NexposeDomainSiloEventAction.UPDATED));
            currentRecord++;
            // Logs at each multiple of 100, such as 100 and 200.
            if(currentRecord%100 == 0){
                LoggerConstants.DEFAULT_LOGGER.info("Completed exporting {} of {} asset groups to Exposure Analytics.",  currentRecord, assetgroupIDS.size());
            }
        }
        LoggerConstants.DEFAULT_LOGGER.info("Completed exporting {} asset groups to Exposure Analytics", assetgroupIDS.size());
    }
}
