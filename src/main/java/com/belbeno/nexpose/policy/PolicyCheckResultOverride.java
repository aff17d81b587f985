package com.belbeno.nexpose.policy;

import com.belbeno.assessment.policy.BasePolicyOverride;
import com.belbeno.assessment.policy.PolicyRuleOverride;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionScope;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.system.user.User;

import java.util.Date;

/**
 * A wrapper class for a policy result override
 *
 *
 */
public class PolicyCheckResultOverride extends BasePolicyOverride
{

    /**
     * Used only while no summary is set, because getPolicyCheckResultID prefers the summary's own
     * ID.
     */
    private PolicyCheckResultSummary.PolicyCheckResultID m_policyCheckResultID;

    private PolicyCheckResultSummary m_policyCheckResult;

    private NodeID m_nodeID;

    private PolicyRuleID m_policyRuleID;

    private PolicyCheckResultSummary.PolicyCheckResultID m_assetPolicyRuleCheckResultID;

    /**
     * Default constructor
     */
    public PolicyCheckResultOverride()
    {
    }

    /**
     * Instantiates policy check result override
     *
     * @param policyCheckResult the policy check result for this override
     * @param submittedUser the user creating the override
     * @param oldResultType the original check result
     * @param newResultType the new check result
     * @param remark the remark
     */
    public PolicyCheckResultOverride(PolicyCheckResultSummary policyCheckResult, User submittedUser,
                                     PolicyCheckResultType oldResultType, PolicyCheckResultType newResultType, String remark)
    {

        // The summary is set first, so the ID comes from it. After this, setPolicyCheckResultID
        // throws for this object.
        setPolicyCheckResult(policyCheckResult);
        init(submittedUser, oldResultType, newResultType, remark);
    }

    /**
     * Constructs a new override from an existing policy rule override.
     *
     * @param policyCheckResult the check result for this override
     * @param parent the policy rule override to copy from
     */
    public PolicyCheckResultOverride(PolicyCheckResultSummary policyCheckResult, PolicyRuleOverride parent)
    {

        setPolicyCheckResult(policyCheckResult);
        init(parent.getSubmittedUser(), parent.getOldResultType(), parent.getNewResultType(), parent.getRemark());
        // Approval, state, review reason and rule ID are copied from the parent. The submitted
        // date is not copied; it is reset to now.
        this.setApprovedDate(parent.getApprovedDate());
        this.setApprovedUser(parent.getApprovedUser());
        this.setState(parent.getState());
        this.setSubmittedDate(new Date());
        this.setReviewReason(parent.getReviewReason());
        this.setPolicyRuleID(parent.getPolicyRuleID());
    }

    /**
     * Sets the policy check result summary. Once set, "getPolicyCheckResultID()" returns
     * the summary's ID.
     *
     * @param policyCheckResult the policy check result summary. Cannot be null.
     */
    public void setPolicyCheckResult(PolicyCheckResultSummary policyCheckResult)
    {
        // Unlike setPolicyCheckResultID, this does not check for an ID set earlier. Once set, the
        // summary's ID takes precedence over it.
        if (policyCheckResult == null)
        {
            throw new IllegalArgumentException("Policy check result cannot be null.");
        }
        m_policyCheckResult = policyCheckResult;
    }

    /**
     * Get the policy check result summary if set. May be null. You are not guaranteed that
     * this will be set before every call to "getPolicyCheckResultID()"
     *
     * @return the policy check result summary object
     */
    public PolicyCheckResultSummary getPolicyCheckResult()
    {
        return m_policyCheckResult;
    }

    /**
     * Returns the node ID. If it wasn't explicitly set, it checks to see if the
     * underlying policy check result object is set.
     *
     * @return the Node ID
     */
    public NodeID getNodeID()
    {
        // An explicitly set node ID wins over the summary's. The result is null if neither is set.
        NodeID toReturn = m_nodeID;

        if (toReturn == null)
        {
            // Fall back to the node ID of the policy check result, if there is one.
            if (m_policyCheckResult != null)
            {
                toReturn = m_policyCheckResult.getNodeID();
            }

        }
        return toReturn;
    }

    /**
     * Sets the policy check result id. This value cannot be null or -1
     *
     * @param policyCheckResultID the result ID for this check result
     */
    public void setPolicyCheckResultID(PolicyCheckResultSummary.PolicyCheckResultID policyCheckResultID)
    {
        if (policyCheckResultID == null)
        {
            throw new IllegalArgumentException("The check result summary ID parameter cannot be null");
        }

        // An ID of -1 marks an inferred result and is rejected here. This check applies only to
        // IDs set directly.
        if (policyCheckResultID.isInferredResult())
        {
            throw new IllegalArgumentException(
                                               "Cannot set a check result ID to an inferred result. Must convert the inferred result to real result.");
        }

        // An ID may only be set while no summary is present, because the summary's ID would shadow
        // it.
        if (m_policyCheckResult != null)
        {
            throw new IllegalStateException(
                                            "Cannot set check result summary ID when the result summary object is already set");
        }
        m_policyCheckResultID = policyCheckResultID;
    }

    /**
     * Returns the policy check result summary ID. If this object has a summary
     * object set, the summary object's ID is returned instead.
     *
     * @return the policy check result ID. May be null.
     */
    public PolicyCheckResultSummary.PolicyCheckResultID getPolicyCheckResultID()
    {
        if (m_policyCheckResult != null)
        {
            return m_policyCheckResult.getID();
        }
        else
        {
            return m_policyCheckResultID;
        }
    }

    /**
     * @return the ID of an assetPolicyRuleCheckResult if this ruleOverride's rule is a child of a composite rule.
     */
    public PolicyCheckResultSummary.PolicyCheckResultID getAssetPolicyRuleCheckResultID()
    {
        return m_assetPolicyRuleCheckResultID;
    }

    /**
     * Sets the ID of an assetPolicyRuleCheckResult for children of composite policy rules.
     *
     * @param assetPolicyRuleCheckResultID the asset policy rule check result ID
     */
    public void setAssetPolicyRuleCheckResultID(PolicyCheckResultSummary.PolicyCheckResultID assetPolicyRuleCheckResultID)
    {
        m_assetPolicyRuleCheckResultID = assetPolicyRuleCheckResultID;
    }

    public void setNodeID(NodeID nodeID)
    {
        m_nodeID = nodeID;
    }

    @Override
    public PolicyRuleID getPolicyRuleID()
    {
        return m_policyRuleID;
    }

    @Override
    public void setPolicyRuleID(PolicyRuleID id)
    {
        m_policyRuleID = id;
    }

    @Override
    public VulnerabilityExceptionScope getScope()
    {
        // Always device-instance scope, whatever node or rule the override carries.
        return VulnerabilityExceptionScope.INSTANCE_ON_DEVICE;
    }
}
