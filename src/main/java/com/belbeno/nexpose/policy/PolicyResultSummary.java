package com.belbeno.nexpose.policy;

import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.type.PolicyResultType;
import com.belbeno.nex.nsc.asset.node.NodeID;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The PolicyResultSummary object contains the results for a single policy.
 */
public class PolicyResultSummary
{
    /**
     * Starts empty. The second constructor and setPolicyRuleResults keep the caller's list by
     * reference, so addPolicyRuleResult writes into that list.
     */
    private List<PolicyRuleResultSummary> m_policyRuleResults = new ArrayList<PolicyRuleResultSummary>();
    private PolicyID            m_policyID;
    private PolicyCategoryID    m_policyCategoryID;
    private PolicyResultType    m_resultType;
    /**
     * Derived display strings. null means "not computed yet" and triggers lazy calculation in the
     * getters.
     */
    private String              m_policyCompliancePercentage;
    private String              m_passedRulesCount;
    private String              m_failedRulesCount;
    private String              m_naRulesCount;
    private NodeID              m_nodeID;

    /**
     *
     * @param policyID the trackable id for the policy.
     * @param nodeID the trackable id for the node which got evaluated for this policy.
     */
    public PolicyResultSummary(PolicyID policyID, NodeID nodeID)
    {
        if (policyID == null)
        {
            throw new IllegalArgumentException("The policy ID parameter cannot be null.");
        }
        if (nodeID == null)
        {
            throw new IllegalArgumentException("The node ID parameter cannot be null.");
        }

        m_policyID = policyID;
        // The category stays null for summaries built with this constructor.
        m_policyCategoryID = null;
        m_nodeID = nodeID;
    }

    /**
     * @param ruleResults the trackable id for the rule results.
     * @param categoryID the trackable id for the policy category.
     * @param policyID the trackable id for the policy.
     * @param nodeID the trackable id for the node which got evaluated for this policy.
     */
    public PolicyResultSummary(List<PolicyRuleResultSummary> ruleResults,
                               PolicyCategoryID categoryID,
                               PolicyID policyID,
                               NodeID nodeID)
    {
        if (ruleResults == null)
        {
            throw new IllegalArgumentException("Policy rule results cannot be null.");
        }
        if (policyID == null)
        {
            throw new IllegalArgumentException("Policy ID cannot be null.");
        }
        if (nodeID == null)
        {
            throw new IllegalArgumentException("The node ID parameter cannot be null.");
        }
        m_policyRuleResults = ruleResults;
        m_policyCategoryID = categoryID;
        m_policyID = policyID;
        m_nodeID = nodeID;
    }

    /**
     * @return the overall result for the policy.
     */
    public PolicyResultType getPolicyResultType()
    {
        // Number of rules that passed.
        int passCount = 0;

        // A single FAIL makes the policy FAIL and ends the scan. Otherwise the policy is PASS if
        // at least one rule passed, and NOT_APPLICABLE if none did. The result is cached in
        // m_resultType.
        if (!m_policyRuleResults.isEmpty())
        {
            for (PolicyRuleResultSummary ruleResult : m_policyRuleResults)
            {
                PolicyResultType ruleResultType = ruleResult.getPolicyResultType();

                // A rule with a null result type throws NullPointerException here.
                switch (ruleResultType)
                {
                    case FAIL:
                        m_resultType = PolicyResultType.FAIL;
                        break;
                    case PASS:
                        ++passCount;
                        break;
                    default:
                        break;
                }

                if (m_resultType != null)
                {
                    break;
                }
            }

            if (m_resultType == null)
            {
                if (passCount > 0)
                {
                    m_resultType = PolicyResultType.PASS;
                }
                else
                {
                    m_resultType = PolicyResultType.NOT_APPLICABLE;
                }
            }
        }
        else
        {
            // A policy with no rules counts as PASS, which matches the 100% that
            // calculateCompliancePercentage returns for it.
            m_resultType = PolicyResultType.PASS;
        }

        return m_resultType;
    }

    /**
     * Sets the policy compliance percentage
     *
     * @param compliancePercentage the compliance percentage. Cannot be null.
     */
    public void setPolicyCompliancePercentage(String compliancePercentage)
    {
        if (compliancePercentage == null)
        {
            throw new IllegalArgumentException("Compliance percentage cannot be null");
        }

        m_policyCompliancePercentage = compliancePercentage;
    }

    /**
     * @return get the policies compliance percentage
     */
    public String getPolicyCompliancePercentage()
    {
        // Computed on first read, then cached until the rule list changes.
        if (m_policyCompliancePercentage == null)
        {
            Float compliancePercentage = calculateCompliancePercentage();

            // Update the percentage value for posterity
            setPolicyCompliancePercentage(compliancePercentage);
        }

        return m_policyCompliancePercentage;
    }

    /**
     * Sets a list of policy rule results.
     *
     * @param policyRuleResults a list of rule results that are related to this policy.
     */
    public void setPolicyRuleResults(List<PolicyRuleResultSummary> policyRuleResults)
    {
        if (policyRuleResults == null)
        {
            throw new IllegalArgumentException("Policy rule results cannot be null.");
        }

        // Clears the cached result type and percentage so they are recomputed from the new list.
        m_policyRuleResults = policyRuleResults;

        // Reset the calculated values if needed.
        resetPolicyResultValues();
    }

    /**
     * Adds a single rule policy result to the list of rules results.
     *
     * @param ruleResult a PolicyRuleResultSummary object associated with this policy result.
     */
    public void addPolicyRuleResult(PolicyRuleResultSummary ruleResult)
    {
        if (ruleResult == null)
        {
            throw new IllegalArgumentException("Policy rule result cannot be null.");
        }

        // The percentage is recomputed eagerly on every add. This also refreshes the pass, fail
        // and N/A count strings.
        m_policyRuleResults.add(ruleResult);

        // Reset the calculated values if need.
        resetPolicyResultValues();

        // Update the compliance percentages while the data is all here
        setPolicyCompliancePercentage(calculateCompliancePercentage());
    }

    /**
     * @return the list of all rule results for this policy.
     */
    public List<PolicyRuleResultSummary> getPolicyRuleResults()
    {
        // A read-only view. It reflects rules added later.
        return Collections.unmodifiableList(m_policyRuleResults);
    }

    /**
     * @param policyRuleID A policy result id.
     *
     * @return the PolicyRuleResultSummary object for this rule.
     */
    public PolicyRuleResultSummary getPolicyRuleResult(PolicyRuleID policyRuleID)
    {
        if (policyRuleID == null)
        {
            throw new IllegalArgumentException("Policy Rule ID result cannot be null.");
        }

        PolicyRuleResultSummary result = null;

        // Returns the first rule whose ID matches, or null if none does.
        for (PolicyRuleResultSummary ruleResult : m_policyRuleResults)
        {
            if (ruleResult.getPolicyRuleID().equals(policyRuleID))
            {
                result = ruleResult;
                break;
            }
        }

        return result;
    }

    /**
     * @return the category type for this policy result.
     */
    public PolicyCategoryID getPolicyCategoryID()
    {
        return m_policyCategoryID;
    }

    /**
     * @return The policy id for this policy result
     */
    public PolicyID getPolicyID()
    {
        return m_policyID;
    }

    /**
     * @return The policy result of this policy result
     */
    public PolicyResultType getPolicyResult()
    {
        PolicyResultType policyResult = m_resultType;

        if (policyResult == null)
        {
            policyResult = getPolicyResultType();
        }

        return policyResult;
    }

    /**
     * Gets the scan start time.
     *
     * @return the PolicyCheckResultSumary scan start time if available
     */
    public Date getScanStartTime()
    {
        Date scanStartTime = null;

        // Populate the scan start time.
        PolicyCheckResultSummary policyCheckResult = getPolicyCheckResult();

        if (policyCheckResult != null)
        {
            scanStartTime = policyCheckResult.getScanStartTime();
        }

        return scanStartTime;
    }

    /**
     * Gets the scan stop time.
     *
     * @return the PolicyCheckResultSumary scan stop time if available
     */
    public Date getScanStopTime()
    {
        Date scanStopTime = null;

        // Populate the scan stop time.
        PolicyCheckResultSummary policyCheckResult = getPolicyCheckResult();

        if (policyCheckResult != null)
        {
            scanStopTime = policyCheckResult.getScanStopTime();
        }

        return scanStopTime;
    }

    /**
     * Set the policy compliance percentage from a floating point value; -1.0f is shown as "N/A".
     */
    public void setPolicyCompliancePercentage(Float percentage)
    {
        // -1.0f is the "all rules N/A" marker from calculateCompliancePercentage. Passing a null
        // Float throws NullPointerException on unboxing. For example, 66.666f is shown as "66.67%"
        // and 100.0f as "100%".
        if (percentage == -1.0f)
        {
            m_policyCompliancePercentage = "N/A";
        }
        else
        {
            m_policyCompliancePercentage = new DecimalFormat("#.##").format(percentage) + "%";
        }
    }

    public String getPassedRulesCount()
    {
        // The counts are filled only as a side effect of calculateCompliancePercentage. Its
        // returned percentage is discarded here.
        if (m_passedRulesCount == null)
        {
            calculateCompliancePercentage();
        }
        return m_passedRulesCount;
    }

    public String getFailedRulesCount()
    {
        if (m_failedRulesCount == null)
        {
            calculateCompliancePercentage();
        }
        return m_failedRulesCount;
    }

    public String getNARulesCount()
    {
        if (m_naRulesCount == null)
        {
            calculateCompliancePercentage();
        }
        return m_naRulesCount;
    }

    /**
     * Calculate the compliance percentage from the count of PASS and N/A policy rules over
     * the count of all policy rules
     *
     * @return A percentage from 0 to 100% or -1.0f if policy has all NA rules
     */
    public Float calculateCompliancePercentage()
    {
        int totalPassRuleCount = 0;
        int totalFailRuleCount = 0;
        int totalNARuleCount = 0;
        int totalRuleCount = 0;
        float percentage = 0.0f;

        if (!m_policyRuleResults.isEmpty())
        {
            for (PolicyRuleResultSummary ruleResult : m_policyRuleResults)
            {
                PolicyResultType ruleResultType = ruleResult.getPolicyResultType();

                // Every rule counts toward the total, including result types outside FAIL, PASS
                // and NOT_APPLICABLE. Such rules lower the percentage without appearing in any
                // count.
                ++totalRuleCount;

                switch (ruleResultType)
                {
                    case FAIL:
                    {
                        ++totalFailRuleCount;
                        break;
                    }

                    case PASS:
                    {
                        ++totalPassRuleCount;
                        break;
                    }

                    case NOT_APPLICABLE:
                    {
                        ++totalNARuleCount;
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }

        m_passedRulesCount = new DecimalFormat("#").format(totalPassRuleCount);
        m_failedRulesCount = new DecimalFormat("#").format(totalFailRuleCount);
        m_naRulesCount = new DecimalFormat("#").format(totalNARuleCount);

        // The order of checks matters. No rules gives 100, all N/A gives -1, all pass gives 100,
        // and anything else gives (pass + N/A) / total * 100. For example, 3 pass, 1 N/A and 2
        // fail out of 6 gives 4 / 6 * 100, about 66.67.
        if (totalRuleCount == 0)
        {
            percentage = 100.0f;
        }
        else if (totalRuleCount == totalNARuleCount)
        {
            percentage = -1.0f;
        }
        else if (totalRuleCount == totalPassRuleCount)
        {
            percentage = 100.0f;
        }
        else
        {

            percentage = ((float)(totalPassRuleCount + totalNARuleCount) / totalRuleCount) * 100;
        }

        return percentage;
    }

    /**
     * @return gets the nodeID for this PolicyResultSummary
     */
    public NodeID getNodeID()
    {
        return m_nodeID;
    }

    private PolicyCheckResultSummary getPolicyCheckResult()
    {
        PolicyCheckResultSummary policyCheckResult = null;

        // The scan times are taken from the first check of the first rule only. The result is null
        // if there are no rules or the first rule has no checks.
        if(!m_policyRuleResults.isEmpty())
        {
            // Only the first check result of the first rule is needed.
            Iterator iterator = m_policyRuleResults.get(0).getPolicyCheckResults().iterator();
            if (iterator.hasNext())
            {
                policyCheckResult = (PolicyCheckResultSummary) iterator.next();
            }

        }

        return policyCheckResult;
    }

    /**
     * Resets the policy result values.
     */
    private void resetPolicyResultValues()
    {
        m_resultType = null;
        m_policyCompliancePercentage = null;
    }
}
