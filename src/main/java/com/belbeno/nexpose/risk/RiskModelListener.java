/*
 * Hands asset-group refresh events to the update manager after a risk model change. It asks the
 * repository for group ids matching the risk-score metadata, adds one dynamic-group event per
 * returned group in the current silo, and adds a single static-collection event for the silo only
 * when no group was returned. All three setters must be called before riskModelChange, since each
 * field starts null.
 */
package com.belbeno.nexpose.risk;

import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInMetaData;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nexpose.assetgroups.AssetGroupUpdateManager;
import com.belbeno.nexpose.assetgroups.services.AssetCollectionEventType;
import com.belbeno.nexpose.assetgroups.services.DynamicAssetGroupEvent;
import com.belbeno.nexpose.assetgroups.services.StaticAssetCollectionEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Raises asset group risk change events when the risk model changes.
 */
public class RiskModelListener
{
    private ISiloIDProvider m_siloIDProvider;
    private AssetGroupUpdateManager m_assetGroupUpdateManager;
    private AssetGroupRepository m_assetGroupRepository;

    public void setAssetGroupRepository(AssetGroupRepository assetGroupRepo)
    {
        m_assetGroupRepository = Objects.requireNonNull(assetGroupRepo, "The asset group repository cannot be null");
    }

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
    {
        m_siloIDProvider = Objects.requireNonNull(siloIDProvider, "The silo ID provider cannot be null");
    }

    public void setAssetGroupUpdateManager(AssetGroupUpdateManager assetGroupUpdateManager)
    {
        m_assetGroupUpdateManager = Objects.requireNonNull(assetGroupUpdateManager, "The asset group update manager cannot be null");
    }

    public void riskModelChange()
    {
        // Raw list holding only RISK_SCORE, the metadata the repository matches groups against.
        List metaData = new ArrayList<>();
        // The core risk attribute
        metaData.add(BuiltInMetaData.RISK_SCORE);

        // The silo id is read once and shared by every event created in this call.
        SiloID siloId = m_siloIDProvider.getID();

        // Get asset group IDs that use the risk score
        Collection<AssetGroupID> assetGroupIds = m_assetGroupRepository.getAssetGroupIDs(metaData, null);

        // Inform services to update the dynamic asset groups
        for(AssetGroupID assetGroupId : assetGroupIds)
        {
            DynamicAssetGroupEvent riskEvent = new DynamicAssetGroupEvent(siloId, assetGroupId, AssetCollectionEventType.RISK_CHANGE);
            m_assetGroupUpdateManager.addAssetGroupEvent(riskEvent);
        }

        // Inform services to update static asset group IDs from this silo using risk
        if (assetGroupIds.isEmpty()) {
            StaticAssetCollectionEvent riskEvent = new StaticAssetCollectionEvent(siloId, AssetCollectionEventType.RISK_CHANGE);
            m_assetGroupUpdateManager.addAssetGroupEvent(riskEvent);
        }
    }
}
