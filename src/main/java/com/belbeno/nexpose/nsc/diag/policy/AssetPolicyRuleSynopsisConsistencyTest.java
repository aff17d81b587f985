package com.belbeno.nexpose.nsc.diag.policy;

import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.domain.policy.PolicyRepository;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.diagnostics.IDiagTest;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.policy.PolicyService;

import java.util.Objects;
import java.util.Set;

/**
 * This test checks the consistency of asset policy rule synopsis data.
 * <p>
 * The test queries the policy repository to obtain the list of assets missing
 * policy rule synopsis data. If any assets are obtained, the test
 * fails.
 * <p>
 * The fix updates the asset policy rules synopsis data for all affected assets.
 */
public class AssetPolicyRuleSynopsisConsistencyTest implements IDiagTest<AssetPolicyRuleSynopsisResult> {
	private PolicyRepository m_policyRepository;
	
	private PolicyService m_policyService;
	/**
     * The policy repository to use.
     * @param policyRepository The policy repository to use.
     */
    public void setPolicyRepository(PolicyRepository policyRepository) {
		// Rejecting null here makes a missing repository fail when the test is wired, so test()
		// can use the field without a check.
		this.m_policyRepository = Objects.requireNonNull(policyRepository, "The policy repository cannot be null.");
	}
	/**
     * The policy service to use.
     * @param policyService The policy service to use.
     */
    public void setPolicyService(PolicyService policyService) {
		// Rejecting null here makes a missing service fail when the test is wired, so fix() can
		// use the field without a check.
		this.m_policyService = Objects.requireNonNull(policyService, "The policy service cannot be null.");
	}

	@Override
	public String getDescription() {
		return "Asset Policy Rule Synopsis Consistency";
	}

	/**
	 * Retrieves list of assets with missing from asset policy rule synopsis table.
	 */
	@Override
	public AssetPolicyRuleSynopsisResult test() throws DiagnosticsException {
		AssetPolicyRuleSynopsisResult result = new AssetPolicyRuleSynopsisResult(this);

		Text info = null;
        UnorderedList list = null;

        // Retrieve affected assets.
        Set<AssetID> assets = m_policyRepository.getAssetsWithoutPolicyRuleSynopsis();

        // Nothing to fix.
        if(assets.size() == 0) {
            result.setResult(1);

            Paragraph paragraph = new Paragraph();
            paragraph.addChild(new Text("All asset and policy rules have synopsis data."));
            result.setInfo(paragraph);
        }
        else {
        	result.setResult(2);

            list = new UnorderedList();
            for(AssetID assetId: assets) {
                info = new Text("Asset with id " + assetId + " is missing policy rule synopsis");
                ListItem users = new ListItem();
                users.addChild(info);
                list.addChild(users);

                // fix() repairs the assets recorded in the result, not the entries in the
                // displayed list.
                result.addAsset(assetId);
            }

        	// The per-asset list is always built. It is shown only when debug logging is on.
        	// Otherwise only the count is shown, e.g. "3 assets have missing policy rule
        	// synopsis."
        	if(LoggerConstants.DEFAULT_LOGGER.isDebugEnabled())
        		result.setInfo(list);
        	else {
        		Paragraph paragraph = new Paragraph();
        		paragraph.addChild(new Text(assets.size() + " assets have missing policy rule synopsis."));
        		result.setInfo(paragraph);
        	}
        }

        return result;
	}

	/**
	 * Refreshes the asset policy rule synopsis data for affected assets.
	 */
	@Override
	public void fix(AssetPolicyRuleSynopsisResult result) throws DiagnosticsException {
		LoggerConstants.DEFAULT_LOGGER.info("Starting repair of asset policy rule synopsis.");

		try {
			long start = System.currentTimeMillis();
			// Only assets recorded by test() in this result are refreshed. A result with no assets
			// passes an empty set.
			Set<AssetID> assets = result.getAssets();

			m_policyService.refreshAssetPolicyRuleSynopsis(assets);

			LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format(
            		"Finished repair of asset policy rule synopsis for {} assets.",
                    LogUtils.withTime(start)), assets.size());
		}
		catch(Throwable t) {
			// Any Throwable, errors included, is logged here and rethrown wrapped, so callers only
			// ever see DiagnosticsException.
			LoggerConstants.DEFAULT_LOGGER.error("Failed to repair asset policy rule synopsis.", t);
			throw new DiagnosticsException(t);
		}
	}

}
