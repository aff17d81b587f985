/*
 * Recomputes stored risk scores from a risk model, either for current data or for one past date.
 * updateSynopsisRiskScores walks the model's strategies in a fixed order (vulnerabilities,
 * services, nodes, assets, scans, sites, asset groups), writes each layer through the
 * repositories, reports percentage progress and then stamps the last-updated time.
 * recalculateRiskForDate rebuilds asset history for the date first, then derives site and asset
 * group history from the asset scores stored for that date. All collaborators are injected through
 * setters that reject null, and they must be set before either public method is called.
 */
package com.belbeno.nexpose.risk;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

import com.belbeno.lang.Pair;
import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.domain.asset.IAssetCollectionRepository;
import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.nsc.asset.AssetCollectionID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.plugin.VulnerabilityManager;
import com.belbeno.nexpose.site.SiteRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class RiskRecalculator
{
    /**
     * Collaborators start null; each setter throws NullPointerException with its message when
     * given null.
     */
    private AssetRepository m_assetRepository;
    private SiteRepository m_siteRepository;
    private AssetGroupRepository m_assetGroupRepository;
    private RiskRepository m_riskRepository;
    private IContentServiceRegistry m_contentServiceRegistry;
    private RiskUpdateContextFactory m_riskUpdateContextFactory;

    public void setAssetRepository(AssetRepository assetRepository)
    {
        m_assetRepository = Objects.requireNonNull(assetRepository, "The assetRepository parameter cannot be null");
    }

    public void setAssetGroupRepository(AssetGroupRepository assetGroupRepository)
    {
        m_assetGroupRepository = Objects.requireNonNull(assetGroupRepository, "The assetGroupRepository parameter cannot be null");
    }

    public void setSiteRepository(SiteRepository siteRepository)
    {
        m_siteRepository = Objects.requireNonNull(siteRepository, "The siteRepository parameter cannot be null");
    }

    public void setRiskRepository(RiskRepository riskRepository)
    {
        m_riskRepository = Objects.requireNonNull(riskRepository, "The riskRepository parameter cannot be null");
    }

    public void setContentServiceRegistry(IContentServiceRegistry contentServiceRegistry)
    {
        m_contentServiceRegistry = Objects.requireNonNull(contentServiceRegistry, "The content service registry provider parameter cannot be null");
    }

    public void setRiskUpdateContextFactory(RiskUpdateContextFactory riskUpdateContextFactory)
    {
        m_riskUpdateContextFactory = Objects.requireNonNull(riskUpdateContextFactory, "The riskUpdateContextFactory parameter cannot be null");
    }

    /**
     * This method updates the synopsis data's risk scores according to the specified risk model.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void updateSynopsisRiskScores(RiskModel riskModel, boolean staticRiskScores, RiskConfig riskConfiguration, RiskRecalculatorManager.RecalculationProgress progress)
    {
        // Runs outside any transaction (NOT_SUPPORTED suspends a caller's), so a failure in a
        // later step does not roll back the writes of earlier steps as one unit. Only riskModel is
        // checked; riskConfiguration and progress are used as given.
        Objects.requireNonNull(riskModel, "The riskModel parameter cannot be null.");

        Collection<AssetCollectionID> updatedCollections = new ArrayList<>();

        // create a risk context for the specified model
        RiskUpdateContext riskUpdCtx = m_riskUpdateContextFactory.createRiskUpdateContext(riskModel,
                true, riskConfiguration, m_riskRepository.getLastUpdatedOnActiveRiskModel(), System.currentTimeMillis());
        // The progress object gets the context so a caller polling it can follow the run; every
        // progress call is guarded, so a null progress just skips reporting.
        if (progress != null)
            progress.setRiskUpdateContext(riskUpdCtx);

        VulnerabilityRiskStrategy vulnerabilityRisk = riskModel.getVulnerabilityStrategy();
        // Vulnerability scores are refreshed on a static run, or on any run when the strategy is
        // temporal. For example, with staticRiskScores false and a non-temporal strategy this step
        // is skipped, yet progress still moves to 10.
        if (vulnerabilityRisk != null && (staticRiskScores || vulnerabilityRisk.isTemporal()))
        {
            long matchDuration = System.currentTimeMillis();
            DEFAULT_LOGGER.debug("Updating vulnerability risk scores.");
            // The returned count is only logged; the VulnerabilityManager comes from the content
            // service registry on each call.
            int updateCount = vulnerabilityRisk.updateVulnerabilityRisk(riskUpdCtx,
                    m_contentServiceRegistry.getVulnerabilityManager(), -1L);

            DEFAULT_LOGGER.info(LogUtils.format("Updated risk scores for {} vulnerabilities.", LogUtils.withTime(matchDuration)), updateCount);
        }
        if (progress != null)
            progress.setSynopsisUpdateStatus(10);

        ServiceRiskStrategy serviceRisk = riskModel.getServiceStrategy();
        // Same rule as for vulnerabilities: run when static, or when the service strategy is
        // temporal.
        if (serviceRisk != null && (staticRiskScores || serviceRisk.isTemporal()))
        {
            long matchDuration = System.currentTimeMillis();
            DEFAULT_LOGGER.debug("Updating service risk scores.");
            int updateCount = serviceRisk.updateServiceRisk(riskUpdCtx);
            DEFAULT_LOGGER.info(LogUtils.format("Updated risk scores for {} services.", LogUtils.withTime(matchDuration)), updateCount);
        }
        if (progress != null)
            progress.setSynopsisUpdateStatus(20);

        AssetRiskStrategy assetRisk = riskModel.getAssetStrategy();
        // Node scores are recomputed only on static runs, but asset scores whenever an asset
        // strategy exists. The 60 mark is reported only inside this branch, so without an asset
        // strategy progress goes from 20 straight to 70.
        if (assetRisk != null)
        {
            if (staticRiskScores)
            {
                long matchDuration = System.currentTimeMillis();
                DEFAULT_LOGGER.debug("Updating node risk scores.");
                // The strategy only computes the results; the repository call after it persists
                // them, and the list size is what gets logged.
                List<AssetNodeRiskResult> nodeRiskScores = assetRisk.updateNodeRisk(riskUpdCtx,
                        m_contentServiceRegistry.getVulnerabilityManager());
                m_riskRepository.updateNodeRiskScore(nodeRiskScores);
                DEFAULT_LOGGER.info(LogUtils.format("Updated risk scores for {} nodes.", LogUtils.withTime(matchDuration)), nodeRiskScores.size());
            }
            if (progress != null)
                progress.setSynopsisUpdateStatus(60);

            long matchDuration = System.currentTimeMillis();
            DEFAULT_LOGGER.debug("Updating asset risk scores.");
            // Asset results are persisted the same way, computed first and then written in one
            // repository call.
            List<AssetNodeRiskResult> assetRiskScores = assetRisk.updateAssetRisk(riskUpdCtx, m_contentServiceRegistry.getVulnerabilityManager());
            m_riskRepository.updateAssetRiskScore(assetRiskScores);
            DEFAULT_LOGGER.info(LogUtils.format("Updated risk scores for {} assets.", LogUtils.withTime(matchDuration)), assetRiskScores.size());
        }
        if (progress != null)
            progress.setSynopsisUpdateStatus(70);

        CollectionRiskStrategy collectionRisk = riskModel.getCollectionStrategy();
        // Scan history is recalculated only on static runs, while site and asset group scores are
        // recalculated whenever a collection strategy exists. Without a collection strategy
        // progress goes from 70 straight to 100.
        if (collectionRisk != null)
        {
            if (staticRiskScores)
            {
                long matchDuration = System.currentTimeMillis();
                DEFAULT_LOGGER.debug("Updating historical scan risk scores.");
                int updateCount = collectionRisk.updateScanRisk(riskUpdCtx);
                DEFAULT_LOGGER.info(LogUtils.format("Updated risk scores for {} scans.", LogUtils.withTime(matchDuration)), updateCount);
            }
            if (progress != null)
                progress.setSynopsisUpdateStatus(80);

            long sitesUpdateStartTime = System.currentTimeMillis();
            DEFAULT_LOGGER.debug("Updating site risk scores.");
            // Sites are updated before asset groups; each count is only logged.
            int sitesUpdateCount = collectionRisk.updateSiteRisk(riskUpdCtx);
            DEFAULT_LOGGER.info(LogUtils.format("Updated risk scores for {} sites.", LogUtils.withTime(sitesUpdateStartTime)), sitesUpdateCount);
            if (progress != null)
                progress.setSynopsisUpdateStatus(90);

            long groupsUpdateStartTime = System.currentTimeMillis();
            DEFAULT_LOGGER.debug("Updating asset group risk scores.");
            int groupsUpdateCount = collectionRisk.updateGroupRisk(riskUpdCtx);
            DEFAULT_LOGGER.info(LogUtils.format("Updated risk scores for {} groups.", LogUtils.withTime(groupsUpdateStartTime)), groupsUpdateCount);
            if (progress != null)
                progress.setSynopsisUpdateStatus(99);
        }

        //update lastUpdatedTime when recalculation is done
        m_riskRepository.updateRiskScoreLastUpdatedTime();

        // 100 is reported only after the last-updated time is written, so a run that throws
        // earlier leaves progress at its last reached step.
        if (progress != null)
            progress.setSynopsisUpdateStatus(100);
    }

    /**
     * Recalculate risk for a given date.
     *
     * The method is complementary to updateSynopsisRiskScores. It updates historical asset risk scores and
     * asset collection risk scores for the specified date.
     *
     * @param recalculationDate Date for which asset collection scores need to be updated.
     * @param riskModel Risk model to use when computing
     * @param riskConfiguration Risk configuration with set of modifiers for current risk model
     * @return Returns a collection of AssetCollectionID which risk has been computed for the specified date
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Collection<AssetCollectionID> recalculateRiskForDate(Date recalculationDate, RiskModel riskModel,
              RiskConfig riskConfiguration)
    {
        // Runs in its own new transaction (REQUIRES_NEW), suspending any caller transaction, so
        // one date's writes commit or roll back together. Both the date and the model are
        // required, and the context is built with the date's epoch milliseconds instead of the
        // current time.
        Objects.requireNonNull(recalculationDate, "The date parameter cannot be null");
        Objects.requireNonNull(riskModel, "The riskModel parameter cannot be null");

        // create a risk context for the specified model
        RiskUpdateContext riskUpdCtx = m_riskUpdateContextFactory.createRiskUpdateContext(riskModel,
                true, riskConfiguration, m_riskRepository.getLastUpdatedOnActiveRiskModel(), recalculationDate.getTime());

        // The asset step runs first; the collection step then reads asset risk scores for the same
        // date to score each site and group.
        recalculateAssetRiskForDate(riskUpdCtx, recalculationDate);
        return recalculateAssetCollectionRiskForDate(riskUpdCtx, recalculationDate);
    }

    /**
     * Returns one rescored VulnRisk per stored record for the date whose vulnerability the manager
     * knows; unknown ones are dropped, so the list can be shorter than the stored data.
     */
    private List<VulnRisk> prepareVulnRiskData(RiskUpdateContext riskUpdCtx, Date recalculationDate)
    {
        // Recalculate the risk score of every vulnerability stored for the date with the model's vulnerability strategy.
        VulnerabilityManager vulnMgr = m_contentServiceRegistry.getVulnerabilityManager();
        VulnerabilityRiskStrategy vulnRiskStrategy = riskUpdCtx.getRiskModel().getVulnerabilityStrategy();

        List<VulnRisk> newVulnData = new ArrayList<>();
        for (VulnRisk vulnRisk : m_riskRepository.getVulnRiskScoresForDate(recalculationDate))
        {
            Vulnerability vuln = vulnMgr.getVulnerability(vulnRisk.getVulnerability());
            if (vuln == null)
                continue;   // unknown vulnerability, skipping
            // calculateVulnerabilityRisk takes only the context, so the vulnerability and its
            // stored score must be loaded into it first; each loop pass overwrites the previous
            // one.
            riskUpdCtx.getVulnerabilityRiskContext().setVulnerability(vulnRisk.getID(), vuln, vulnRisk.getRiskScore());
            Float updatedVulnRiskScore = vulnRiskStrategy.calculateVulnerabilityRisk(riskUpdCtx);
            // New records keep the ID and vulnerability but carry 0 instances and a null status;
            // only the score comes from the strategy.
            newVulnData.add(new VulnRisk(vulnRisk.getID(), vulnRisk.getVulnerability(), updatedVulnRiskScore, 0, null));
        }

        return newVulnData;
    }

    /**
     * Recalculate asset risk score for the date.
     *
     * If asset risk strategy is a sum based on asset vulnerability risk, the historical vulnerability risk scores are
     * recalculated and the historical asset scores are updated or created from them. If the vulnerability risk strategy
     * is temporal, each asset's risk is recalculated from its vulnerabilities.
     *
     * In any other case - we're simply copying aggregate asset values to history.
     *
     * @param riskUpdCtx Risk context to base the computation on
     * @param date For which we are recalculating the risks
     */
    private void recalculateAssetRiskForDate(RiskUpdateContext riskUpdCtx, Date date)
    {
        // Shared by both provider methods and by every asset of the date, so each vulnerability ID
        // is scored at most once per call; later records with the same ID reuse that first score
        // even if their stored score differs.
        final Map<VulnerabilityID, Float> vulnRiskCache = new HashMap<>();
        final VulnerabilityManager vulnMgr = m_contentServiceRegistry.getVulnerabilityManager();
        final RiskModel riskModel = riskUpdCtx.getRiskModel();
        final AssetRiskStrategy assetRiskStrategy = riskModel.getAssetStrategy();
        final VulnerabilityRiskStrategy vulnRiskStrategy = riskModel.getVulnerabilityStrategy();
        // The asset strategy's criterion selects which of the three branches below runs.
        final RiskCriterion expectedRiskCriterion = riskModel.getAssetStrategy().getRiskCriterion();
        // set of assets that already have history for the date, for fast lookups
        Set<AssetID> histAssetIDs = new HashSet<>(m_assetRepository.getAssetIDsWithHistory(date));

        // Only the criterion's type and the type of its first child are checked, e.g. a Sum whose
        // first child is AssetVulnerabilityRisk. In that case asset history is built in bulk by
        // the repository from the rescored vulnerabilities, not asset by asset.
        if (expectedRiskCriterion instanceof Sum && ((Sum)expectedRiskCriterion).getRiskCriterion(0) instanceof AssetVulnerabilityRisk)
        {
            List<VulnRisk> newVulnData = prepareVulnRiskData(riskUpdCtx, date);
            // All-or-nothing: if any asset already has history for the date, the repository
            // updates; only when none has does it create.
            if (!histAssetIDs.isEmpty())
                m_riskRepository.updateAssetHistoricalRiskScores(date, newVulnData, riskUpdCtx.isIncludeRiskModifier());
            else
                m_riskRepository.createAssetHistoricalRiskScores(date, newVulnData, riskUpdCtx.isIncludeRiskModifier());
        }
        else if (vulnRiskStrategy.isTemporal())
        {
            // Temporal path: every asset present on the date is rescored one at a time; assets
            // with no stored risk score for the date are skipped.
            for (AssetID assetID : m_assetRepository.getAssets(date))
            {
                AssetNodeRisk asset = m_riskRepository.getAssetRiskScore(assetID, date);
                if (asset != null)
                {
                    // The anonymous provider rescores vulnerabilities on demand, by node or by
                    // asset, keeping instances and status from the stored record; only the second
                    // element of the returned pair, the score, is used here.
                    float riskScore = assetRiskStrategy.calculateRisk(riskUpdCtx, asset, new IVulnRiskProvider()
                    {
                        @Override
                        public List<Pair<Vulnerability, VulnRisk>> getVulnRisk(NodeID nodeID)
                        {
                            List<Pair<Vulnerability, VulnRisk>> vulnRisk = new ArrayList<>();
                            for (VulnRisk vulnRiskScore : m_riskRepository.getVulnRiskScores(nodeID))
                            {
                                Vulnerability vuln = vulnMgr.getVulnerability(vulnRiskScore.getVulnerability());
                                if (vuln == null)
                                    continue;   // unknown vulnerability, skipping

                                Float historicalVulnRiskScore = null;
                                VulnerabilityID vulnID = vulnRiskScore.getID();
                                // Using containsKey instead of a null check on get means a cached
                                // null score is reused rather than recomputed.
                                if (!vulnRiskCache.containsKey(vulnID))
                                {
                                    // compute the vulnerability risk once and cache it
                                    riskUpdCtx.getVulnerabilityRiskContext().setVulnerability(vulnID, vuln, vulnRiskScore.getRiskScore());
                                    historicalVulnRiskScore = vulnRiskStrategy.calculateVulnerabilityRisk(riskUpdCtx);
                                    vulnRiskCache.put(vulnID, historicalVulnRiskScore);
                                }
                                else
                                {
                                    historicalVulnRiskScore = vulnRiskCache.get(vulnID);
                                }
                                vulnRisk.add(new Pair<>(vuln, new VulnRisk(vulnRiskScore.getID(),
                                        vulnRiskScore.getVulnerability(), historicalVulnRiskScore, vulnRiskScore.getInstances(), vulnRiskScore.getStatus())));
                            }
                            return vulnRisk;
                        }

                        @Override
                        public List<Pair<Vulnerability, VulnRisk>> getVulnRisk(AssetID assetID)
                        {
                            List<Pair<Vulnerability, VulnRisk>> vulnRisk = new ArrayList<>();
                            for (VulnRisk vulnRiskScore : m_riskRepository.getVulnRiskScores(assetID))
                            {
                                Vulnerability vuln = vulnMgr.getVulnerability(vulnRiskScore.getVulnerability());
                                if (vuln == null)
                                    continue;   // unknown vulnerability, skipping

                                Float historicalVulnRiskScore = null;
                                VulnerabilityID vulnID = vulnRiskScore.getID();
                                if (!vulnRiskCache.containsKey(vulnID))
                                {
                                    // compute the vulnerability risk once and cache it
                                    riskUpdCtx.getVulnerabilityRiskContext().setVulnerability(vulnID, vuln, vulnRiskScore.getRiskScore());
                                    historicalVulnRiskScore = vulnRiskStrategy.calculateVulnerabilityRisk(riskUpdCtx);
                                    vulnRiskCache.put(vulnID, historicalVulnRiskScore);
                                }
                                else
                                {
                                    historicalVulnRiskScore = vulnRiskCache.get(vulnID);
                                }
                                vulnRisk.add(new Pair<>(vuln, new VulnRisk(vulnRiskScore.getID(), vulnRiskScore.getVulnerability(),
                                        historicalVulnRiskScore, vulnRiskScore.getInstances(), vulnRiskScore.getStatus())));
                            }
                            return vulnRisk;
                        }
                    }, false).getB();
                    // Vulnerability counts and the node ID are copied unchanged from the stored
                    // asset score; only the risk score is new.
                    int moderate = asset.getModerateVulnerabilities(), severe = asset.getSevereVulnerabilities(),
                            critical = asset.getCriticalVulnerabilities();
                    NodeID nodeID = asset.getNodeID();
                    // Unlike the Sum branch, update or create is chosen per asset from the set of
                    // assets that already have history.
                    if (histAssetIDs.contains(assetID))
                        m_assetRepository.updateHistory(assetID, date, riskScore, moderate, severe, critical);
                    else
                        m_assetRepository.createHistoricalEntry(assetID, nodeID, date, riskScore, moderate, severe, critical);
                }
            }
        }
        else
        {
            // Neither branch applies, so history is filled from node data by the asset repository:
            // it updates for all if any asset has history for the date, and creates otherwise.
            if (!histAssetIDs.isEmpty())
                m_assetRepository.updateHistoricalRiskScoresFromNodes(date);
            else
                m_assetRepository.createHistoricalRiskScoresFromNodes(date);
        }
    }

    /**
     * Recalculate historical risk values for asset collections for the specified date.
     *
     * Uses data from corresponding asset history for a specified day.
     *
     * @param riskUpdCtx Risk context to base the computation on
     * @param recalculationDay For which risk values are recalculated
     * @return Collection of IDs of collections which historical risk was recalculated for a specified date.
     */
    private Collection<AssetCollectionID> recalculateAssetCollectionRiskForDate(RiskUpdateContext riskUpdCtx, Date recalculationDay)
    {
        // The collection criterion takes only riskUpdCtx and reads the assets loaded into the
        // shared collection context below, so that context must be filled before each call.
        RiskCriterion expectedRiskCriterion = riskUpdCtx.getRiskModel().getCollectionStrategy().getRiskCriterion();
        CollectionRiskContext collectionRiskCtx = riskUpdCtx.getCollectionRiskContext();
        // Sites are processed first, then asset groups; the asset group repository is cast to the
        // common interface, and that cast throws ClassCastException if it does not implement it.
        IAssetCollectionRepository[] repos = {m_siteRepository, (IAssetCollectionRepository) m_assetGroupRepository};
        List<AssetCollectionID>  histCollections, unfilledHistColletions;
        // A set, so a collection ID returned both as existing and as unfilled history, or by both
        // repositories, appears only once in the result.
        Collection<AssetCollectionID> collectionIDs = new HashSet<>();
        for (IAssetCollectionRepository collectionsRepo: repos)
        {
            histCollections = unfilledHistColletions = null;

            // Collections that already have a history row for the day are updated; collections
            // listed as unfilled get a new row.
            histCollections = collectionsRepo.getAssetCollectionHistoryForDay(recalculationDay);
            unfilledHistColletions = collectionsRepo.getUnfilledHistory(recalculationDay);

            collectionIDs.addAll(histCollections);
            collectionIDs.addAll(unfilledHistColletions);

            for (AssetCollectionID hist: histCollections)
            {
                Collection<AssetID> membership = collectionsRepo.getMembership(hist, recalculationDay);
                List<AssetNodeRisk> assetRiskData = m_riskRepository.getAssetRiskScores(membership, recalculationDay);

                // The context is reused across collections, so it must be cleared; otherwise, with
                // site A of 3 assets followed by site B of 2, B would be scored on all 5.
                collectionRiskCtx.clear();
                for (AssetNodeRisk asset: assetRiskData)
                    collectionRiskCtx.addAsset(asset.getAssetIDVal(), asset.getNodeIDVal(), asset.getRiskScore());
                // A collection with no members or no asset scores for the day is still scored,
                // from an empty context, and its row is still updated.
                float newHistRiskScore = expectedRiskCriterion.calculateRisk(riskUpdCtx);
                collectionsRepo.updateHistoricalRiskScore(hist, newHistRiskScore, recalculationDay);
            }

            for (AssetCollectionID unfilledhist: unfilledHistColletions)
            {
                // Same scoring as for existing rows, but the result is written as a new history
                // entry.
                Collection<AssetID> membership = collectionsRepo.getMembership(unfilledhist, recalculationDay);
                List<AssetNodeRisk> assetRiskData = m_riskRepository.getAssetRiskScores(membership, recalculationDay);

                collectionRiskCtx.clear();
                for (AssetNodeRisk asset: assetRiskData)
                    collectionRiskCtx.addAsset(asset.getAssetIDVal(), asset.getNodeIDVal(), asset.getRiskScore());

                float newHistRiskScore = expectedRiskCriterion.calculateRisk(riskUpdCtx);
                // New entries also store the number of members the collection had on that day.
                collectionsRepo.createHistoricalEntry(unfilledhist, newHistRiskScore, recalculationDay, membership.size());
            }
        }

        // Contains the IDs of the collections updated or created in either repository.
        return collectionIDs;
    }
}
