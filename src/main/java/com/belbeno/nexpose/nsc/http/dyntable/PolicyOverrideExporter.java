/*
 * Writes every policy override as one row of a 17-column DynTable XML document, so that the column
 * metadata and the cell order must stay in step. Overrides are first grouped by the rule they
 * apply to. Each group is then walked, resolving the policy, the rule and the affected asset,
 * which are cached across groups so repeated IDs are fetched once. All policy, asset and rule
 * lookups go through services taken from the bean provider, and the writer is flushed only after
 * the closing tags.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.assessment.policy.BasePolicyOverride;
import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionScope;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.assets.Asset;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.assets.AssetServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.policy.PolicyCheckResultOverride;
import com.belbeno.nexpose.policy.PolicyService;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PolicyOverrideExporter
{
  public PolicyOverrideExporter()
  {
  }

  public void export(BufferedFormattedWriter out, String id, Locale userLocale) throws IOException, AssetServiceException
  {
    out.write("<DynTable>");

    // The cols value must equal the number of Column elements below and the number of td cells
    // written per row; all three are 17 here.
    out.write("<MetaData cols=\"17\" id=\"");
    out.writeEscaped(id);
    out.write("\">");

    out.write("<Column name=\"Override ID\" type=\"number\" hidden=\"true\"/>");
    out.write("<Column name=\"Rule Name\" type=\"istring\"/>");
    out.write("<Column name=\"Policy Name\" type=\"istring\"/>");
    out.write("<Column name=\"Benchmark Name\" type=\"istring\"/>");
    out.write("<Column name=\"Benchmark Version\" type=\"istring\"/>");
    out.write("<Column name=\"Scope\" type=\"istring\"/>");
    out.write("<Column name=\"New Result\" type=\"istring\" hidden=\"true\"/>");

    out.write("<Column name=\"Device ID\" type=\"number\" hidden=\"true\"/>");
    out.write("<Column name=\"Device\" type=\"istring\"/>");

    out.write("<Column name=\"Comments\" type=\"istring\"/>");
    out.write("<Column name=\"Reported By\" type=\"istring\"/>");
    out.write("<Column name=\"Reported On\" type=\"datetime\"/>");

    out.write("<Column name=\"Reviewed By\" type=\"istring\"/>");
    out.write("<Column name=\"Reviewer Comments\" type=\"istring\"/>");
    out.write("<Column name=\"Status\" type=\"istring\"/>");
    out.write("<Column name=\"Reviewed On\" type=\"istring\"/>");
    out.write("<Column name=\"Expires On\" type=\"datetime\"/>");
    out.write("</MetaData>");

    out.write("<Data>");

    // Only the Reviewed On cell is rendered with this locale-dependent long date and time format,
    // which is why that column is typed istring while the other two date columns carry raw epoch
    // milliseconds as datetime.
    DateFormat uiDateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, userLocale);
    PolicyService policyService = NexsharedAvoidUsingMeBeanProvider.getPolicyService();
    AssetService assetService = NexsharedAvoidUsingMeBeanProvider.getAssetService();

    // Keyed by rule ID; the Set per rule means an override equal to one already present is stored
    // once.
    Map<PolicyRuleID, Set<BasePolicyOverride>> policyOverridesPerRule = new HashMap<>();

    // For performance reasons, we first organize all policy override
    // objects by the rule they relate to, then we query for things such
    // as device and rule information only once per rule.
    for (BasePolicyOverride override : policyService.getPolicyOverrides())
    {
      Set<BasePolicyOverride> overrideSet = policyOverridesPerRule.get(override.getPolicyRuleID());
      if (overrideSet == null)
      {
        overrideSet = new HashSet<>();
        policyOverridesPerRule.put(override.getPolicyRuleID(), overrideSet);
      }

      overrideSet.add(override);
    }

    // These caches live for the whole export, so a policy or asset shared by several rules is
    // fetched only on first use.
    Map<PolicyID, Policy> cachedPolicies = new HashMap<>();
    Map<AssetID, Asset> cachedAssets = new HashMap<>();
    Map<NodeID, Asset> cachedNodes = new HashMap<>();

    for (Map.Entry<PolicyRuleID, Set<BasePolicyOverride>> policyOverrideEntry : policyOverridesPerRule.entrySet())
    {
      // Reset for each rule, so de-duplication by node applies only within one rule's overrides.
      Map<NodeID, PolicyCheckResultOverride> cachedOverridesByNode = new HashMap<>();
      Set<BasePolicyOverride> overrides = policyOverrideEntry.getValue();
      PolicyRuleID ruleID = policyOverrideEntry.getKey();
      PolicyID policyID = ruleID.getPolicyID();
      PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();

      // Several rules can belong to the same policy, so the policy is looked up through the cache;
      // the rule itself is fetched directly because each map key is visited once.
      Policy policy = cachedPolicies.get(policyID);
      if (policy == null)
      {
        policy = policyService.getPolicy(policyID);
        cachedPolicies.put(policyID, policy);
      }

      PolicyRule rule = policyService.getPolicyRule(ruleID);

      for (BasePolicyOverride override : overrides)
      {
        // Only overrides with the instance-on-device scope are treated as node overrides and cast;
        // other scopes resolve a device through the asset ID, if present, or get empty device
        // cells.
        boolean policyCheckResultOverride = override.getScope().equals(VulnerabilityExceptionScope.INSTANCE_ON_DEVICE);
        Asset asset = null;

        if (policyCheckResultOverride)
        {
          PolicyCheckResultOverride nodeOverride = (PolicyCheckResultOverride)override;
          NodeID nodeID = nodeOverride.getNodeID();

          // Within one rule only the first override met for a node is written, and later ones for
          // that node are skipped. For example, two overrides on rule R1 for node 5 give one row,
          // while a third on rule R2 for node 5 still gives its own row.
          if (cachedOverridesByNode.containsKey(nodeID))
            continue;

          cachedOverridesByNode.put(nodeID, nodeOverride);

          // A node lookup also fills the asset-ID cache, so a later asset-scoped override for the
          // same asset reuses it without calling the service.
          asset = cachedNodes.get(nodeID);
          if (asset == null)
          {
            asset = assetService.getAsset(nodeID);
            cachedNodes.put(nodeID, asset);
            cachedAssets.put(asset.getID(), asset);
          }
        }
        else if (override.getAssetID() != null)
        {
          asset = cachedAssets.get(override.getAssetID());
          if (asset == null)
          {
            asset = assetService.getLegacyAsset(override.getAssetID());
            cachedAssets.put(asset.getID(), asset);
          }
        }

        String deviceID = null;
        String deviceName = null;

        if (asset != null)
        {
          // The asset's numeric ID is unboxed from its ID object and shown as the hidden Device
          // ID.
          deviceID = ((Long)asset.getID().getID()).toString();
          // Falls back to the asset IP when the asset has no name.
          deviceName = asset.getAssetName() != null ? asset.getAssetName() : asset.getAssetIP();
        }

        // Cells below must follow the column order declared in the metadata; the override ID is
        // written raw since it is a number.
        out.write("<tr><td>");
        out.write(override.getPolicyOverrideID().toString());

        out.write("</td><td>");
        out.writeEscaped(rule.getTitle());

        out.write("</td><td>");
        out.writeEscaped(policy.getTitle());

        out.write("</td><td>");
        out.writeEscaped(policy.getPolicyBenchmark().getTitle());

        out.write("</td><td>");
        out.writeEscaped(benchmarkID.getVersion());

        out.write("</td><td>");
        out.writeEscaped(override.getScope().toString());

        out.write("</td><td>");
        out.writeEscaped(override.getNewResultType().getDisplayName());

        out.write("</td><td>");
        if (deviceID != null)
          out.write(deviceID);

        out.write("</td><td>");
        if (deviceName != null)
          out.writeEscaped(deviceName);

        out.write("</td><td>");
        out.writeEscaped(override.getRemark());

        out.write("</td><td>");
        out.writeEscaped(override.getSubmittedUser().getUserName());

        out.write("</td><td>");
        // Epoch milliseconds, matching the datetime column type.
        out.write(Long.toString(override.getSubmittedDate().getTime()));

        out.write("</td><td>");
        User approvedUser = override.getApprovedUser();
        if (approvedUser != null)
          out.writeEscaped(approvedUser.getUserName());

        out.write("</td><td>");
        String reviewReason = override.getReviewReason();
        if (reviewReason != null)
          out.writeEscaped(reviewReason);

        out.write("</td><td>");
        // The numeric state code is written, not a display name.
        out.writeEscaped(String.valueOf(override.getState().getCode()));

        out.write("</td><td>");
        Date approvedDate = override.getApprovedDate();
        // Cells for optional review data stay empty when the value is null, keeping the cell count
        // at 17.
        if (approvedDate != null)
          out.write(uiDateFormat.format(approvedDate));

        out.write("</td><td>");
        Date expiredDate = override.getExpiredDate();
        if (expiredDate != null)
          out.write(Long.toString(expiredDate.getTime()));

        out.write("</td></tr>");
      }
    }

    out.write("</Data></DynTable>");
    // Flushes only once the whole table has been written.
    out.flush();
  }
}
