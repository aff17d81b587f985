/*
 * Reports assets as removed to the asset service. It looks up each asset's UUID through the
 * repository and records every UUID as removed in one data origin session, then posts the session.
 * Both setters must be called before deleting.
 */
package com.belbeno.nexpose.assetmanager;

import com.belbeno.asset.service.IAssetService;
import com.belbeno.entity.model.IDataOriginSession;
import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.nsc.asset.AssetID;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

public class AssetManagerUtil {
  private AssetRepository m_assetRepository;
  private IAssetService m_assetService;

  public void setAssetRepository(AssetRepository assetRepository) {
    m_assetRepository = assetRepository;
  }

  public void setAssetService(IAssetService assetService) {
    m_assetService = assetService;
  }

  public void deleteAssetsFromAssetManager(Collection<AssetID> assetIDs) throws SQLException {
    // Null or empty input returns before the repository or asset service is touched.
    if (assetIDs == null || assetIDs.isEmpty()) {
      return;
    }

    // Only the map's UUID keys are used below; the site IDs are ignored.
    Map<UUID, Integer> assetUUIDSiteID = m_assetRepository.getAssetUUIDSiteID(assetIDs);

    if (assetUUIDSiteID == null) {
      return;
    }

    IDataOriginSession dataOriginSession = m_assetService.getDataOriginSession();
    // All removals go into a single session, so they are posted together in one call.
    assetUUIDSiteID.keySet().forEach(assetUUID -> dataOriginSession.assetRemoved(assetUUID));

    m_assetService.postDataOriginSession(dataOriginSession);
  }
}
