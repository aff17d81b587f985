package com.belbeno.nexpose.risk;

import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;

import java.util.Date;
import java.util.List;

import org.springframework.dao.DataAccessException;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

/**
 * Scores asset collections (scans, sites and asset groups): the criterion is evaluated with the
 * collection risk context of the update context holding the collection's assets.
 */
public class CollectionRiskStrategy extends RiskStrategy
{
    public CollectionRiskStrategy()
    {
        super();
    }

    public CollectionRiskStrategy(RiskCriterion riskCriterion)
    {
        super(riskCriterion);
    }

    /**
     * Scores every scan completed before the time basis.
     *
     * @return the number of scans scored.
     */
    public int updateScanRisk(RiskUpdateContext riskUpdateContext)
    {
        int count = 0;
        for (ScanID scanID : riskUpdateContext.getScanRepository().getScansCompletedBefore(new Date(riskUpdateContext.getTimeBasis())))
        {
            if (updateScanRisk(riskUpdateContext, scanID))
                count++;
        }
        return count;
    }

    /**
     * Scores one scan from the risk of its assets.
     *
     * @return true if the score was stored.
     */
    public boolean updateScanRisk(RiskUpdateContext riskUpdateContext, ScanID scanID)
    {
        RiskRepository riskRepository = riskUpdateContext.getRiskRepository();
        try
        {
            float score = calculate(riskUpdateContext,
                riskRepository.getAssetRiskScores(scanID, riskUpdateContext.isIncludeRiskModifier()));
            riskRepository.updateScanRiskScore(score, scanID);
            return true;
        }
        catch (DataAccessException e)
        {
            DEFAULT_LOGGER.warn("Cannot update the risk score of scan " + scanID, e);
            return false;
        }
    }

    /**
     * Scores every site.
     *
     * @return the number of sites scored.
     */
    public int updateSiteRisk(RiskUpdateContext riskUpdateContext)
    {
        int count = 0;
        for (SiteID siteID : riskUpdateContext.getSiteRepository().getSiteIDs())
        {
            if (updateSiteRisk(riskUpdateContext, siteID))
                count++;
        }
        return count;
    }

    /**
     * Scores one site from the risk of its assets.
     *
     * @return true if the score was stored.
     */
    public boolean updateSiteRisk(RiskUpdateContext riskUpdateContext, SiteID siteID)
    {
        RiskRepository riskRepository = riskUpdateContext.getRiskRepository();
        try
        {
            riskRepository.updateSiteRiskScore(calculate(riskUpdateContext, riskRepository.getAssetRiskScores(siteID)), siteID);
            return true;
        }
        catch (DataAccessException e)
        {
            DEFAULT_LOGGER.warn("Cannot update the risk score of site " + siteID, e);
            return false;
        }
    }

    /**
     * Scores every asset group.
     *
     * @return the number of asset groups scored.
     */
    public int updateGroupRisk(RiskUpdateContext riskUpdateContext)
    {
        int count = 0;
        for (AssetGroupID assetGroupID : riskUpdateContext.getAssetGroupRepository().getAssetGroupIDs())
        {
            if (updateGroupRisk(riskUpdateContext, assetGroupID))
                count++;
        }
        return count;
    }

    /**
     * Scores one asset group from the risk of its assets.
     *
     * @return true if the score was stored.
     */
    public boolean updateGroupRisk(RiskUpdateContext riskUpdateContext, AssetGroupID assetGroupID)
    {
        RiskRepository riskRepository = riskUpdateContext.getRiskRepository();
        try
        {
            riskRepository.updateGroupRiskScore(calculate(riskUpdateContext, riskRepository.getAssetRiskScores(assetGroupID)),
                assetGroupID);
            return true;
        }
        catch (DataAccessException e)
        {
            DEFAULT_LOGGER.warn("Cannot update the risk score of asset group " + assetGroupID, e);
            return false;
        }
    }

    private float calculate(RiskUpdateContext riskUpdateContext, List<AssetNodeRisk> assets)
    {
        CollectionRiskContext collectionContext = riskUpdateContext.getCollectionRiskContext();
        collectionContext.clear();
        for (AssetNodeRisk asset : assets)
            collectionContext.addAsset(asset.getAssetIDVal(), asset.getNodeIDVal(), asset.getRiskScore());
        return m_riskCriterion.calculateRisk(riskUpdateContext);
    }
}
