package com.belbeno.assessment.policy;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionScope;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionState;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.system.user.User;

import java.util.Comparator;
import java.util.Date;

/**
 * An override of policy results: who asked to change which result type into which, why, and
 * how the review went. Overrides order by the date they were submitted.
 */
public abstract class BasePolicyOverride implements Comparable<BasePolicyOverride> {

    /**
     * Identifies a stored override.
     */
    public static class PolicyOverrideID extends TypeSafeLongID {

        private static final long serialVersionUID = 1L;

        public PolicyOverrideID(Long id) {
            super(id);
        }
    }

    private PolicyOverrideID m_policyOverrideID;
    private AssetID m_assetID;
    private User m_submittedUser;
    private Date m_submittedDate;
    private PolicyCheckResultType m_oldResultType;
    private PolicyCheckResultType m_newResultType;
    private String m_remark;
    private VulnerabilityExceptionState m_state;
    private User m_approvedUser;
    private Date m_approvedDate;
    private Date m_expiredDate;
    private String m_reviewReason;

    /**
     * Starts an override submitted now.
     */
    protected void init(User submittedUser, PolicyCheckResultType oldResultType, PolicyCheckResultType newResultType, String remark) {
        m_submittedUser = submittedUser;
        m_submittedDate = new Date();
        m_oldResultType = oldResultType;
        m_newResultType = newResultType;
        m_remark = remark;
    }

    public abstract PolicyRuleID getPolicyRuleID();

    public abstract void setPolicyRuleID(PolicyRuleID id);

    /**
     * @return what the override applies to: all assets, one asset, or one result of an asset
     */
    public abstract VulnerabilityExceptionScope getScope();

    public boolean isGlobal() {
        return getScope() == VulnerabilityExceptionScope.ALL_DEVICE;
    }

    public boolean isSingleDevice() {
        return getScope() == VulnerabilityExceptionScope.SINGLE_DEVICE;
    }

    public boolean isSingleInstance() {
        return getScope() == VulnerabilityExceptionScope.INSTANCE_ON_DEVICE;
    }

    public boolean isApproved() {
        return m_state == VulnerabilityExceptionState.APPROVED;
    }

    public boolean isRejected() {
        return m_state == VulnerabilityExceptionState.REJECTED;
    }

    public boolean isDeleted() {
        return m_state == VulnerabilityExceptionState.DELETED;
    }

    /**
     * @return whether the override has expired: it is marked so, or its expiry date has passed
     */
    public boolean isExpired() {
        return m_state == VulnerabilityExceptionState.EXPIRED || (m_expiredDate != null && m_expiredDate.before(new Date()));
    }

    /**
     * @return whether the override awaits review: it is neither approved, rejected, deleted nor
     *         expired
     */
    public boolean isUnderReview() {
        return !isApproved() && !isRejected() && !isDeleted() && !isExpired();
    }

    public PolicyOverrideID getPolicyOverrideID() {
        return m_policyOverrideID;
    }

    public void setPolicyOverrideID(PolicyOverrideID policyOverrideID) {
        m_policyOverrideID = policyOverrideID;
    }

    /**
     * @return the asset that the override applies to, null for all assets
     */
    public AssetID getAssetID() {
        return m_assetID;
    }

    public void setAssetID(AssetID assetID) {
        m_assetID = assetID;
    }

    public User getSubmittedUser() {
        return m_submittedUser;
    }

    public void setSubmittedUser(User submittedUser) {
        m_submittedUser = submittedUser;
    }

    public Date getSubmittedDate() {
        return m_submittedDate;
    }

    public void setSubmittedDate(Date submittedDate) {
        m_submittedDate = submittedDate;
    }

    public PolicyCheckResultType getOldResultType() {
        return m_oldResultType;
    }

    public void setOldResultType(PolicyCheckResultType oldResultType) {
        m_oldResultType = oldResultType;
    }

    public PolicyCheckResultType getNewResultType() {
        return m_newResultType;
    }

    public void setNewResultType(PolicyCheckResultType newResultType) {
        m_newResultType = newResultType;
    }

    public String getRemark() {
        return m_remark;
    }

    public void setRemark(String remark) {
        m_remark = remark;
    }

    public VulnerabilityExceptionState getState() {
        return m_state;
    }

    public void setState(VulnerabilityExceptionState state) {
        m_state = state;
    }

    public User getApprovedUser() {
        return m_approvedUser;
    }

    public void setApprovedUser(User approvedUser) {
        m_approvedUser = approvedUser;
    }

    public Date getApprovedDate() {
        return m_approvedDate;
    }

    public void setApprovedDate(Date approvedDate) {
        m_approvedDate = approvedDate;
    }

    public Date getExpiredDate() {
        return m_expiredDate;
    }

    public void setExpiredDate(Date expiredDate) {
        m_expiredDate = expiredDate;
    }

    public String getReviewReason() {
        return m_reviewReason;
    }

    public void setReviewReason(String reviewReason) {
        m_reviewReason = reviewReason;
    }

    @Override
    public int compareTo(BasePolicyOverride other) {
        return Comparator.nullsFirst(Comparator.<Date>naturalOrder()).compare(m_submittedDate, other.m_submittedDate);
    }
}
