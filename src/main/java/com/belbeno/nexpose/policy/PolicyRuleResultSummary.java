/*
 * Collects the check results and overrides for one policy rule on one node and derives the rule's
 * overall outcome from them. Check results are appended or replaced in bulk, and the non-inferred
 * ones are also indexed by ID so that check-result overrides can be routed to them. Rule-level
 * overrides are kept here and check-level overrides are kept by each check result.
 * getLatestOverride merges both sets, purges the ones that no longer count, and picks the newest
 * approved one. When such an override exists, every result method reports its new result type
 * instead of aggregating the check results.
 */
package com.belbeno.nexpose.policy;

import com.belbeno.assessment.policy.BasePolicyOverride;
import com.belbeno.assessment.policy.PolicyRuleOverride;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;
import com.belbeno.nex.domain.policy.type.PolicyResultType;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PolicyRuleResultSummary
{
  private String                                                                  m_policyRuleTitle;
  private String                                                                  m_policyRuleDescription;
  private AssetID                                                                 m_assetID;
  private NodeID                                                                  m_nodeID;
  private PolicyRuleID                                                            m_policyRuleID;
  /**
   * Index of the non-inferred check results by ID; only these can receive check-result overrides.
   * A duplicate ID replaces the earlier map entry, while the list below keeps both results.
   */
  private Map<PolicyCheckResultSummary.PolicyCheckResultID, PolicyCheckResultSummary> m_nonInferredPolicyResults = new HashMap<PolicyCheckResultSummary.PolicyCheckResultID, PolicyCheckResultSummary>();
  /**
   * Every check result in insertion order, inferred ones included; the first entry also supplies
   * the IP address.
   */
  private List<PolicyCheckResultSummary>                                          m_policyCheckResults    = new ArrayList<PolicyCheckResultSummary>();
  /**
   * Lazily computed value of getPolicyResultType; null means it must be recomputed, and adding or
   * replacing check results sets it back to null.
   */
  private PolicyResultType                                                        m_resultType;
  /**
   * Lazily computed value of getPolicyXCCDFRuleResultType; it is filled on the first call and
   * reused after that.
   */
  private PolicyXCCDFRuleResultType                                               m_xccdfResultType;
  /**
   * Rule-level overrides. addPolicyRuleOverride stores any override, while addPolicyRuleOverrides
   * filters by rule ID and asset.
   */
  private List<PolicyRuleOverride>                                                m_policyRuleOverrides    = new ArrayList<PolicyRuleOverride>();

  /**
   * Rule ID and node ID are required. Asset ID, title and description may be null, and a null
   * title makes getPolicyRuleTitle fall back to the rule ID.
   */
  public PolicyRuleResultSummary(PolicyRuleID policyRuleID,
                                 NodeID nodeID,
                                 AssetID assetID,
                                 String policyRuleTitle,
                                 String policyRuleDescription)
  {
    if (policyRuleID == null)
    {
      throw new IllegalArgumentException("Policy rule ID cannot be null.");
    }
    else if (nodeID == null)
    {
      throw new IllegalArgumentException("The node ID parameter cannot be null");
    }
    m_policyRuleID = policyRuleID;
    m_policyRuleTitle = policyRuleTitle;
    m_policyRuleDescription = policyRuleDescription;
    m_nodeID = nodeID;
    m_assetID = assetID;
  }

  public PolicyRuleID getPolicyRuleID()
  {
    return m_policyRuleID;
  }

  public void addPolicyCheckResult(PolicyCheckResultSummary summary)
  {
    if (summary == null)
    {
      throw new IllegalArgumentException("Policy check result cannot be null.");
    }
    else if (!m_nodeID.equals(summary.getNodeID()))
    {
      throw new IllegalArgumentException("The check result is set to the node ID " + summary.getNodeID() + " when the summary is set to " + m_nodeID.toString());
    }
    //only cache those summaries that are not inferred results
    if (!summary.getID().isInferredResult())
    {
      m_nonInferredPolicyResults.put(summary.getID(), summary);
    }
    m_policyCheckResults.add(summary);
    //invalidate the cached result type
    m_resultType = null;
  }

  public void setPolicyCheckResults(Collection<PolicyCheckResultSummary> results)
  {
    if (results == null)
    {
      throw new IllegalArgumentException("Policy check results cannot be null.");
    }
    // Replaces the contents rather than appending. The index is rebuilt alongside the list so the
    // two stay consistent, and every element must be non-null.
    m_policyCheckResults.clear();
    m_nonInferredPolicyResults.clear();
    for (PolicyCheckResultSummary result : results)
    {
      if (!result.getID().isInferredResult())
      {
        m_nonInferredPolicyResults.put(result.getID(), result);
      }
      m_policyCheckResults.add(result);
    }
    //invalidate the cached result type
    m_resultType = null;
  }

  /**
   * Rule-level overrides are dropped here as well; the check-level overrides go with the check
   * results that held them.
   */
  public void clearCheckResults()
  {
    m_policyCheckResults.clear();
    m_nonInferredPolicyResults.clear();
    m_policyRuleOverrides.clear();
  }

  public boolean isRuleScorableInXCCDF()
  {
    return getPolicyXCCDFRuleResultType().isScorable();
  }

  public boolean isResultAFailureInXCCDF()
  {
    return getPolicyXCCDFRuleResultType().isFailure();
  }

  public String getXCCDFResultName()
  {
    return getPolicyXCCDFRuleResultType().getDisplayName();
  }

  /**
   * An approved latest override wins: its new type is mapped by name, and if that type is null the
   * result stays NOT_CHECKED. Otherwise results are folded in list order. For example, [PASS,
   * FIXED, FAIL] moves PASS to FIXED to FAIL, [FAIL, PASS] stays FAIL, and [PASS, ERROR, FAIL]
   * stops at ERROR.
   */
  public PolicyXCCDFRuleResultType getPolicyXCCDFRuleResultType()
  {
    if (m_xccdfResultType == null)
    {
      // Starting value; it is also the answer when there are no check results.
      m_xccdfResultType = PolicyXCCDFRuleResultType.NOT_CHECKED;
      BasePolicyOverride override = getLatestOverride();
      if (override == null)
      {
        for (PolicyCheckResultSummary summary : m_policyCheckResults)
        {
          boolean bBreak = false;
          PolicyCheckResultType resultType = summary.getPolicyCheckResultType();
          switch (resultType)
          {
            /**
             * The following case statements collapse multiple policy check results into a single XCCDF result.
             * ERROR and UNKNOWN end the evaluation, FAIL takes precedence over FIXED, and FIXED over PASS.
             */
            case ERROR:
            {
              m_xccdfResultType = PolicyXCCDFRuleResultType.ERROR;
              bBreak = true;
              break;
            }

            case UNKNOWN:
            {
              m_xccdfResultType = PolicyXCCDFRuleResultType.UNKNOWN;
              bBreak = true;
              break;
            }

            case FAIL:
            {
              m_xccdfResultType = PolicyXCCDFRuleResultType.FAIL;
              break;
            }
            
            case FIXED:
            {
              if (!m_xccdfResultType.equals(PolicyXCCDFRuleResultType.FAIL))
              {
                m_xccdfResultType = PolicyXCCDFRuleResultType.FIXED;
              }
              break;
            }
            
            case PASS:
            {
              if (
                    !m_xccdfResultType.equals(PolicyXCCDFRuleResultType.FIXED) &&
                    !m_xccdfResultType.equals(PolicyXCCDFRuleResultType.FAIL))
              {
                m_xccdfResultType = PolicyXCCDFRuleResultType.PASS;
              }
              break;
            }
            
            default:
            {
              // Other check types only replace a NOT_CHECKED or NOT_APPLICABLE state, so any PASS,
              // FIXED, FAIL or ERROR already reached is kept.
              if (m_xccdfResultType.equals(PolicyXCCDFRuleResultType.NOT_CHECKED) ||
                  m_xccdfResultType.equals(PolicyXCCDFRuleResultType.NOT_APPLICABLE))
              {
                m_xccdfResultType = PolicyXCCDFRuleResultType.getResultTypeFromName(resultType.getName());
              }
              break;
            }
          }
          // Needed because the break inside the switch only leaves the switch. This ends the loop
          // after ERROR or UNKNOWN.
          if (bBreak)
          {
            break;
          }
        }
      }
      else
      {
        PolicyCheckResultType newResultType = override.getNewResultType();
        if (newResultType != null)
        {
          m_xccdfResultType = PolicyXCCDFRuleResultType.getResultTypeFromName(newResultType.getName());
        }
      }
    }
    return m_xccdfResultType;
  }

  /**
   * With an override, the result is 0 when its new type maps to FAIL and 1 otherwise, including a
   * null new type. With no results it is 0. Otherwise the value is (pass + not applicable) / (pass
   * + fail + not applicable), and other types are ignored. For example, 3 pass, 1 not applicable
   * and 1 fail give 4/5 = 0.8.
   */
  public float getResultCompliancePercentage()
  {
    BasePolicyOverride override = getLatestOverride();
    //if there is an override, that overrides everything, make it easy and return something
    if (override != null)
    {
      return (override.getNewResultType() != null && override.getNewResultType().getPolicyResultType().equals(PolicyResultType.FAIL)) ? 0.0f : 1.0f;
    }
    else if (m_policyCheckResults.isEmpty())
    {
      return 0.0F;
    }
    int passCount = 0;
    int notApplicableCount = 0;
    int failCount = 0;
    for (PolicyCheckResultSummary summary : m_policyCheckResults)
    {
      PolicyResultType resultType = summary.getPolicyCheckResultType().getPolicyResultType();
      if (resultType.equals(PolicyResultType.FAIL))
      {
        ++failCount;
      }
      else if (resultType.equals(PolicyResultType.NOT_APPLICABLE))
      {
        ++notApplicableCount;
      }
      else if (resultType.equals(PolicyResultType.PASS))
      {
        ++passCount;
      }
    }
    
    //get the percentage
    if (passCount + failCount + notApplicableCount == 0)
    {
      return 0.0F;
    }
    return ((float) (passCount + notApplicableCount)) / (float) (passCount + failCount + notApplicableCount);
  }

  /**
   * Unlike the compliance percentage, an empty result list or an override with a null new type
   * yields PASS. Any FAIL gives FAIL, then any PASS gives PASS, then any not-applicable result
   * gives NOT_APPLICABLE. For example, [NOT_APPLICABLE, PASS] gives PASS, and results of other
   * types alone leave PASS.
   */
  public PolicyResultType getPolicyResultType()
  {
    if (m_resultType == null)
    {
      m_resultType = PolicyResultType.PASS;
      BasePolicyOverride override = getLatestOverride();
      if (override != null)
      {
        PolicyCheckResultType newResultType = override.getNewResultType();
        if (newResultType != null)
        {
          m_resultType = newResultType.getPolicyResultType();
        }
      }
      else if (!m_policyCheckResults.isEmpty())
      {
        int passCount = 0;
        int notApplicableCount = 0;
        int failCount = 0;
        for (PolicyCheckResultSummary summary : m_policyCheckResults)
        {
          PolicyResultType resultType = summary.getPolicyCheckResultType().getPolicyResultType();
          if (resultType.equals(PolicyResultType.FAIL))
          {
            ++failCount;
            // A single failure decides the outcome, so later results need not be counted.
            break;
          }
          else if (resultType.equals(PolicyResultType.NOT_APPLICABLE))
          {
            ++notApplicableCount;
          }
          else if (resultType.equals(PolicyResultType.PASS))
          {
            ++passCount;
          }
        }
        if (failCount > 0)
        {
          m_resultType = PolicyResultType.FAIL;
        }
        else if (passCount > 0)
        {
          m_resultType = PolicyResultType.PASS;
        }
        else if (notApplicableCount > 0)
        {
          m_resultType = PolicyResultType.NOT_APPLICABLE;
        }
      }
    }
    return m_resultType;
  }

  /**
   * Uses the same precedence as the XCCDF fold, but returns the check type of the result that
   * decided it rather than the XCCDF type. It is recomputed on every call. With an override it
   * returns the override's new type, which may be null.
   */
  public PolicyCheckResultType getPolicyCheckResultType()
  {
    PolicyCheckResultType resultType = PolicyCheckResultType.NOT_CHECKED;
    BasePolicyOverride override = getLatestOverride();
    if (override == null)
    {
      PolicyXCCDFRuleResultType xccdfResultType = PolicyXCCDFRuleResultType.NOT_CHECKED;
      PolicyCheckResultSummary singleSummary = null;
      for (PolicyCheckResultSummary summary : getPolicyCheckResults())
      {
        boolean bBreak = false;
        PolicyCheckResultType summaryType = summary.getPolicyCheckResultType();
        switch (summaryType)
        {
          /**
           * The following switch block collapses multiple policy check results into a single XCCDF result
           * and remembers the check result that decided it, as in getPolicyXCCDFRuleResultType().
           */
          case ERROR:
          {
            xccdfResultType = PolicyXCCDFRuleResultType.ERROR;
            singleSummary = summary;
            bBreak = true;
            break;
          }

          case UNKNOWN:
          {
            xccdfResultType = PolicyXCCDFRuleResultType.UNKNOWN;
            singleSummary = summary;
            bBreak = true;
            break;
          }

          case FAIL:
          {
            xccdfResultType = PolicyXCCDFRuleResultType.FAIL;
            singleSummary = summary;
            break;
          }
          
          case FIXED:
          {
            if (!xccdfResultType.equals(PolicyXCCDFRuleResultType.FAIL))
            {
              xccdfResultType = PolicyXCCDFRuleResultType.FIXED;
              singleSummary = summary;
            }
            break;
          }
          
          case PASS:
          {
            if (!xccdfResultType.equals(PolicyXCCDFRuleResultType.FIXED) && !xccdfResultType.equals(PolicyXCCDFRuleResultType.FAIL))
            {
              xccdfResultType = PolicyXCCDFRuleResultType.PASS;
              singleSummary = summary;
            }
            break;
          }
          
          default:
          {
            if (xccdfResultType.equals(PolicyXCCDFRuleResultType.NOT_CHECKED) ||
                xccdfResultType.equals(PolicyXCCDFRuleResultType.NOT_APPLICABLE))
            {
              xccdfResultType = PolicyXCCDFRuleResultType.getResultTypeFromName(summaryType.getName());
              singleSummary = summary;
            }
            break;
          }
        }
        if (bBreak)
        {
          break;
        }
      }
      // A non-empty list always sets singleSummary on its first element, so this is null only when
      // there are no results and NOT_CHECKED is kept.
      if (singleSummary != null)
      {
        resultType = singleSummary.getPolicyCheckResultType();
      }
    }
    else
    {
      resultType = override.getNewResultType();
    }
    return resultType;
  }

  /**
   * Returns the internal list itself, so callers see later additions, and any change they make
   * reaches this summary.
   */
  public Collection<PolicyCheckResultSummary> getPolicyCheckResults()
  {
    return m_policyCheckResults;
  }

  public boolean hasActiveOverrides()
  {
    return getLatestOverride() != null;
  }

  /**
   * Rebuilt on every call. Overrides are merged into a HashSet, so equal ones count once, then
   * purged. The approved one with the latest submitted date is returned, or null if none is
   * approved.
   */
  public BasePolicyOverride getLatestOverride()
  {
    Collection<BasePolicyOverride> overrides = new HashSet<BasePolicyOverride>();
    overrides.addAll(m_policyRuleOverrides);
    for (PolicyCheckResultSummary result : getPolicyCheckResults())
    {
      overrides.addAll(result.getPolicyCheckResultOverrides());
    }
    BasePolicyOverride override = null;
    if (!overrides.isEmpty())
    {
      purgePolicyOverrides(overrides);
      for (BasePolicyOverride o : overrides)
      {
        if (!o.isApproved())
        {
          continue;
        }
        else if (override == null)
        {
          override = o;
        }
        else if (o.getSubmittedDate().compareTo(override.getSubmittedDate()) > 0)
        {
          override = o;
        }
      }
    }
    return override;
  }

  /**
   * Unlike addPolicyRuleOverrides, this does not check the rule ID or the asset.
   */
  public void addPolicyRuleOverride(PolicyRuleOverride override)
  {
    if (override == null)
    {
      throw new IllegalArgumentException("Policy rule override cannot be null.");
    }
    m_policyRuleOverrides.add(override);
  }

  /**
   * Adds the global overrides and the single device overrides for this asset that belong to this rule.
   */
  public void addPolicyRuleOverrides(Collection<PolicyRuleOverride> overrides)
  {
    if (overrides == null)
    {
      return;
    }
    for (PolicyRuleOverride o : overrides)
    {
      // Overrides for other rules are ignored. A single-device override is kept only when its
      // asset equals m_assetID, and overrides that are neither global nor single-device are
      // dropped.
      if (o.getPolicyRuleID().equals(getPolicyRuleID()))
      {
        if (o.isGlobal())
        {
          m_policyRuleOverrides.add(o);
        }
        else if (o.isSingleDevice() && o.getAssetID().equals(m_assetID))
        {
          m_policyRuleOverrides.add(o);
        }
      }
    }
  }

  /**
   * @return The policy rule overrides added to this summary.
   */
  public List<PolicyRuleOverride> getPolicyRuleOverrides()
  {
    return m_policyRuleOverrides;
  }

  /**
   * Gets all the overrides that are applicable to this rule. Duplicate values will be purged.
   * 
   * @return All of the policy overrides that relate to this rule.
   */
  public List<BasePolicyOverride> getAllOverrides()
  {
    Set<BasePolicyOverride> overrides = new HashSet<BasePolicyOverride>();
    for (PolicyCheckResultSummary result : m_policyCheckResults)
    {
      overrides.addAll(result.getPolicyCheckResultOverrides());
    }
    overrides.addAll(m_policyRuleOverrides);
    List<BasePolicyOverride> returnOverrides = new ArrayList<BasePolicyOverride>(overrides);
    Collections.sort(returnOverrides);
    return returnOverrides;
  }

  public void addPolicyCheckResultOverride(PolicyCheckResultOverride override)
  {
    if (override == null)
    {
      throw new IllegalArgumentException("The override parameter cannot be null");
    }
    // Only non-inferred results are indexed, so an override aimed at an inferred or unknown result
    // is rejected.
    PolicyCheckResultSummary summary = m_nonInferredPolicyResults.get(override.getPolicyCheckResultID());
    if (summary == null)
    {
      throw new IllegalArgumentException("No check result ID of " + override.getPolicyCheckResultID().getID() + " exists for this summary");
    }
    summary.addPolicyCheckResultOverride(override);
  }

  /**
   * Overrides whose check result is not cached in this summary are skipped.
   *
   * @throws IllegalArgumentException If overrides is null.
   */
  public void addPolicyCheckResultOverrides(Collection<PolicyCheckResultOverride> overrides)
  {
    if (overrides == null)
    {
      throw new IllegalArgumentException("The overrides parameter cannot be null");
    }

    for (PolicyCheckResultOverride override : overrides)
    {
      // Unlike the single-override method, an unmatched override is skipped silently.
      PolicyCheckResultSummary summary = m_nonInferredPolicyResults.get(override.getPolicyCheckResultID());
      if (summary != null)
      {
        summary.addPolicyCheckResultOverride(override);
      }
    }
  }

  /**
   * Null when there are no check results.
   */
  public String getIPAddress()
  {
    if (!m_policyCheckResults.isEmpty())
    {
      return m_policyCheckResults.get(0).getIPAddress();
    }
    
    return null;
  }

  public NodeID getNodeID()
  {
    return m_nodeID;
  }

  public void setPolicyRuleTitle(String title)
  {
    m_policyRuleTitle = title;
  }

  public String getPolicyRuleTitle()
  {
    if (m_policyRuleTitle == null)
    {
      return m_policyRuleID.getID();
    }
    return m_policyRuleTitle;
  }

  public String getPolicyRuleDescription()
  {
    return m_policyRuleDescription;
  }

  public AssetID getAssetID()
  {
    return m_assetID;
  }

  /**
   * Removes superseded, deleted, expired and rejected overrides from the given collection.
   * @param overrides
   */
  private void purgePolicyOverrides(Collection<BasePolicyOverride> overrides)
  {
    Collection<BasePolicyOverride> overridesToRemove = new HashSet<BasePolicyOverride>();

    //a per-asset mapping so we only keep the latest value
    Map<AssetID, BasePolicyOverride> perAssetOverrides = new HashMap<AssetID, BasePolicyOverride>();
    //the most recent global override
    BasePolicyOverride maxOverride = null;

    for (BasePolicyOverride o : overrides)
    {
      // Overrides that are neither approved nor under review skip the ranking and are removed only
      // by the status check below.
      if ((o.isApproved() || o.isUnderReview()))
      {
        if (o.isGlobal())
        {
          if (maxOverride == null)
          {
            maxOverride = o;
          }
          else if (o.getSubmittedDate().compareTo(maxOverride.getSubmittedDate()) >= 0)
          {
            if (!(o.isUnderReview() && maxOverride.isApproved()))
            {
              overridesToRemove.add(maxOverride);
            }
            // maxOverride tracks the newest global even when the older approved one is kept.
            maxOverride = o;
          }
          else if (!(o.isApproved() && maxOverride.isUnderReview()))
          {
            overridesToRemove.add(o);
          }
        }
        else
        {
          // Each non-global override competes only with others that share its asset ID.
          BasePolicyOverride existing = perAssetOverrides.get(o.getAssetID());
          if (existing == null)
          {
            perAssetOverrides.put(o.getAssetID(), o);
          }
          else if (o.getSubmittedDate().compareTo(existing.getSubmittedDate()) >= 0)
          {
            if (!(o.isUnderReview() && existing.isApproved()))
            {
              overridesToRemove.add(existing);
            }
            perAssetOverrides.put(o.getAssetID(), o);
          }
          else if (!(o.isApproved() && existing.isUnderReview()))
          {
            overridesToRemove.add(o);
          }
        }
      }
      if (o.isDeleted() || o.isExpired() || o.isRejected())
      {
        overridesToRemove.add(o);
      }
    }

    //the most recent global override is approved, so older per-asset overrides are superseded
    if ((maxOverride != null) && maxOverride.isApproved())
    {
      for (AssetID a : perAssetOverrides.keySet())
      {
        BasePolicyOverride per = perAssetOverrides.get(a);
        if (maxOverride.getSubmittedDate().compareTo(per.getSubmittedDate()) >= 0)
        {
          overridesToRemove.add(per);
        }
      }
    }

    // Removal matches by BasePolicyOverride equality.
    overrides.removeAll(overridesToRemove);
  }
}
