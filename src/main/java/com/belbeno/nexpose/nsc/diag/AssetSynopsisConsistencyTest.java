/*
 * Finds assets that lack synopsis data and rebuilds the synopsis for them, then for the sites and
 * asset groups that contain them. test() asks the asset repository for the IDs and records each
 * one in the result. fix() reads the IDs back from that result, so it works on whatever a prior
 * test() collected. The four collaborators are injected through setters and are null until set, so
 * every setter must be called before test or fix.
 */
package com.belbeno.nexpose.nsc.diag;

import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.assetgroups.IAssetGroupService;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.diagnostics.IDiagTest;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.site.SiteService;

import java.util.Objects;
import java.util.Set;

public class AssetSynopsisConsistencyTest implements IDiagTest<AssetSynopsisResult> {

    private IAssetGroupService m_assetGroupService;
    private SiteService m_siteService;
    private AssetService m_assetService;
    /**
     * Supplies the set of asset IDs without synopsis that test() reports.
     */
    private AssetRepository m_assetRepository;

    @Override
    public String getDescription() {
        return "Asset Synopsis Consistency";
    }

    @Override
    public AssetSynopsisResult test() throws DiagnosticsException {
        AssetSynopsisResult result = new AssetSynopsisResult(this);

        Text text = null;
        ListItem listItem = null;
        UnorderedList list = null;

        Set<AssetID> assetIDs = m_assetRepository.getAssetsWithoutSynopsis();
        if (assetIDs.size() == 0) {
            result.setResult(1);
            Paragraph p = new Paragraph();
            p.addChild(new Text("All assets have synopsis data."));
            result.setInfo(p);
        } else {
            list = new UnorderedList();
            result.setResult(2);
            // Every ID goes into the result even when the list itself is not shown, so fix has the
            // full set either way.
            for (AssetID assetID : assetIDs) {
                text = new Text("Asset with id " + assetID + " is missing synopsis");
                listItem = new ListItem();
                listItem.addChild(text);
                list.addChild(listItem);
                result.addAsset(assetID);
            }
            // The per-asset list is shown only with debug logging on. Otherwise a count is shown;
            // for example, 3 missing assets gives "3 assets have missing synopsis."
            if (LoggerConstants.DEFAULT_LOGGER.isDebugEnabled()) {
                result.setInfo(list);
            } else {
                Paragraph p = new Paragraph();
                p.addChild(new Text(assetIDs.size() + " assets have missing synopsis."));
                result.setInfo(p);
            }
        }

        return result;
    }

    @Override
    public void fix(AssetSynopsisResult result) throws DiagnosticsException {
        LoggerConstants.DEFAULT_LOGGER.info("Starting repair of asset synopsis.");
        try {
            long startTime = System.currentTimeMillis();

            // update asset synopsis data
            Set<AssetID> assetIDs = result.getAssetIDs();
            // Repair runs in a fixed order: assets first, then the sites holding those assets,
            // then their asset groups.
            m_assetService.updateSynopsis(assetIDs);

            // update site synopsis data
            Set siteIDs = m_siteService.getSiteIDs(assetIDs);
            m_siteService.updateSynopsis(siteIDs);

            // asset group synopsis data
            Set assetGroups = m_assetGroupService.getAssetGroupsForAssets(assetIDs);
            // A null or empty group set skips the group update, so the fix still finishes for
            // assets in no group.
            if (assetGroups != null && !assetGroups.isEmpty()) {
                m_assetGroupService.updateAssetGroupSynopsis(assetGroups);
            }

            // The {} placeholder is filled with the number of repaired asset IDs, and startTime is
            // passed to LogUtils.withTime.
            LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Finished repair of asset synopsis for {} assets", LogUtils.withTime(startTime)), assetIDs.size());
        } catch (Throwable t) {
            // Any failure stops the remaining steps and is rethrown as DiagnosticsException, so
            // earlier steps may already have run.
            LoggerConstants.DEFAULT_LOGGER.warn("Failed repair of asset synopsis.", t);
            throw new DiagnosticsException(t);
        }
    }

    public void setSiteService(SiteService siteService) {
        // Each setter rejects null right away with a NullPointerException that carries the given
        // message.
        m_siteService = Objects.requireNonNull(siteService, "The site service cannot be null.");
    }

    public void setAssetService(AssetService assetService) {
        m_assetService = Objects.requireNonNull(assetService, "The asset service cannot be null.");
    }

    public void setAssetGroupService(IAssetGroupService assetGroupService) {
        m_assetGroupService = Objects.requireNonNull(assetGroupService, "The asset group service cannot be null.");
    }

    public void setAssetRepository(AssetRepository assetRepository) {
        m_assetRepository = Objects.requireNonNull(assetRepository, "The asset repository cannot be null.");
    }
}
