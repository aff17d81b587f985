/*
 * Writes the policy evaluations of one asset or one device as a six-column DynTable XML document.
 * The export method picks the lookup key, fetches the evaluations from the asset service, and
 * hands each one to a helper that writes at most one row from its first result. Status values are
 * mapped to fixed lowercase words.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.model.asset.assessment.policy.legacy.LegacyPolicyEvaluation;
import com.belbeno.model.asset.assessment.policy.legacy.LegacyPolicyResult;
import com.belbeno.model.asset.assessment.policy.legacy.LegacyPolicyResultStatus;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class PolicyResultExporter
{
  /**
   * Resolved once, when the exporter is constructed.
   */
  private AssetService m_assetService = NexsharedAvoidUsingMeBeanProvider.getAssetService();

  public void export(BufferedFormattedWriter out,
                     String id,
                     long assetId,
                     long deviceId) throws IOException
  {
    out.write("<DynTable>");

    out.write("<MetaData cols=\"6\" id=\"");
    out.writeEscaped(id);
    out.write("\">");

    out.write("<Column name=\"Policy Class\" type=\"istring\"/>");
    out.write("<Column name=\"Policy Name\" type=\"istring\"/>");
    out.write("<Column name=\"Status\" type=\"istring\"/>");
    out.write("<Column name=\"Policy Element\" type=\"istring\"/>");
    out.write("<Column name=\"Policy Setting\" type=\"istring\"/>");
    out.write("<Column name=\"Proof\" type=\"istring\" sortable=\"false\" decorator=\"decorateHTMLString\"/>");

    out.write("</MetaData><Data>");

    List<LegacyPolicyEvaluation> policyResults = null;

    // A value of -1 marks an ID as absent; the asset ID is checked first, so the device ID is used
    // only when the asset ID is -1.
    if (assetId != -1)
      policyResults = m_assetService.getPolicyEvaluations(new AssetID(assetId));
    else if (deviceId != -1)
      policyResults = m_assetService.getPolicyEvaluations(new NodeID(deviceId));

    for (LegacyPolicyEvaluation policyResult : policyResults)
      handlePolicyResult(out, policyResult);

    out.write("</Data>");
    out.write("</DynTable>");

    out.flush();
  }

  /**
   * Writes one table row from the evaluation's first result, or nothing when it has no results;
   * write failures are rethrown unchecked because this method declares no IOException.
   */
  private void handlePolicyResult(BufferedFormattedWriter out,
                                  LegacyPolicyEvaluation pe)
  {
    try
    {
      String policyClass = pe.getPolicyClass();
      String policyName = pe.getPolicyName();

      // Only the first result of the evaluation is exported.
      Iterator iterator = pe.getResults().iterator();
      LegacyPolicyResult pr = null;
      if (iterator.hasNext())
        pr = (LegacyPolicyResult)iterator.next();

      // An evaluation with no results produces no row.
      if (pr == null)
        return;

      String result = pr.getMoreInformation();
      LegacyPolicyResultStatus status = pr.getStatus();

      out.write("<tr><td>");
      // Upper-cases only the first character, so "registry" becomes "Registry"; an empty policy
      // class would make substring throw.
      out.writeEscaped(policyClass.substring(0, 1).toUpperCase() + policyClass.substring(1));

      out.write("</td><td>");
      out.writeEscaped(policyName);

      out.write("</td><td>");

      // Any status outside these four, including null, is shown as "unknown".
      if (status == LegacyPolicyResultStatus.RESULT_CONFORMANCE)
        out.write("conforms");
      else if (status == LegacyPolicyResultStatus.RESULT_ERROR)
        out.write("error");
      else if (status == LegacyPolicyResultStatus.RESULT_VIOLATION)
        out.write("violation");
      else if (status == LegacyPolicyResultStatus.RESULT_SKIPPED)
        out.write("skipped");
      else
        out.write("unknown");

      out.write("</td><td>");
      out.writeEscaped(pr.getKey());

      out.write("</td><td>");
      out.writeEscaped(pr.getSetting());

      out.write("</td><td>");
      // The Proof cell stays empty when there is no additional information; otherwise its text is
      // escaped and the column's decorator renders it.
      if (result != null && !result.isEmpty())
        out.writeEscaped(result);

      out.write("</td></tr>");
    }
    catch (IOException e)
    {
      throw new RuntimeException("Failed to write policy result", e);
    }
  }
}
