package com.belbeno.nexpose.site;

import com.belbeno.nexpose.assessments.AssessmentSummary;

/**
 * In an aggregate, the inherited risk score and vulnerability count hold the maximums, and the
 * fields declared here hold the minimums.
 */
public class AggregateAssessment extends AssessmentSummary {
    public static final int MAX_ASSET_COUNT = 2000;

    private Double m_minimumRiskScore;
    private Long m_minimumVulnerabilities;

    public Double getMinimumRiskScore() {
        return m_minimumRiskScore;
    }

    public void setMinimumRiskScore(Double minimumRiskScore) {
        m_minimumRiskScore = minimumRiskScore;
    }

    public Long getMinimumVulnerabilities() {
        return m_minimumVulnerabilities;
    }

    public void setMinimumVulnerabilities(Long minimumVulnerabilities) {
        m_minimumVulnerabilities = minimumVulnerabilities;
    }

    public Long getAverageVulnerabilities() {
        // This is the midpoint of the maximum and minimum, not a mean over assets, and it uses
        // integer division. For example, a maximum of 7 and a minimum of 4 give 5. Both values
        // must be set, or unboxing throws.
        return (getVulnerabilities() + getMinimumVulnerabilities()) / 2;
    }

    public void incrementAssets() {
        setAssets(getAssets() + 1);
    }

    @Override
    public Double getAverageRiskScore() {
        // This is the midpoint of the extremes. For example, a maximum of 8.0 and a minimum of 3.0
        // give 5.5. Both must be set.
        return (getRiskScore() + getMinimumRiskScore()) / 2;
    }

    /**
     * Modifies an aggregate assessment summary based on the inputted run-time per assessment summary
     * of a site, obtaining a min and max risk score and populating the aggregate fields of this
     * summary object.
     *
     * @param riskScore The risk score to incorporate into the minimum and maximum risk score.
     */
    public void setMinMaxRiskScore(Double riskScore) {
        // The first value seeds both bounds, so the comparisons below need no null checks. Feeding
        // 5, 3, 8 leaves a minimum of 3 and a maximum of 8. A null argument throws on unboxing.
        if (getMinimumRiskScore() == null) {
            setMinimumRiskScore(riskScore);
        }
        if (getRiskScore() == null) {
            setRiskScore(riskScore);
        }
        if (riskScore < getMinimumRiskScore()) {
            setMinimumRiskScore(riskScore);
        }
        if (riskScore > getRiskScore()) {
            setRiskScore(riskScore);
        }
    }

    /**
     * Modifies an aggregate assessment summary based on the inputted run-time per assessment summary
     * of a site, obtaining a min and max vulnerability count and populating the aggregate fields of
     * this summary object.
     *
     * @param vulnerabilityCount The vulnerability count to incorporate into the minimum and maximum
     *                           count.
     */
    public void setMinMaxVulnerabilities(Long vulnerabilityCount) {
        // Same seeding rule as the risk score. Counts 12, 4, 9 leave a minimum of 4 and a maximum
        // of 12.
        if (getMinimumVulnerabilities() == null) {
            setMinimumVulnerabilities(vulnerabilityCount);
        }
        if (getVulnerabilities() == null) {
            setVulnerabilities(vulnerabilityCount);
        }
        if (vulnerabilityCount < getMinimumVulnerabilities()) {
            setMinimumVulnerabilities(vulnerabilityCount);
        }
        if (vulnerabilityCount > getVulnerabilities()) {
            setVulnerabilities(vulnerabilityCount);
        }
    }

    /**
     * Merges an AggregateAssessment object into this one
     *
     * @param aggregateAssessment merges these values into the calling aggregate assessment
     */
    public void updateAggregateAssessment(AggregateAssessment aggregateAssessment) {
        // Both aggregates must have all four bounds set, because each comparison unboxes them.
        if (getMinimumRiskScore() > aggregateAssessment.getMinimumRiskScore()) {
            setMinimumRiskScore(aggregateAssessment.getMinimumRiskScore());
        }
        if (getRiskScore() < aggregateAssessment.getRiskScore()) {
            setRiskScore(aggregateAssessment.getRiskScore());
        }
        if (getMinimumVulnerabilities() > aggregateAssessment.getMinimumVulnerabilities()) {
            setMinimumVulnerabilities(aggregateAssessment.getMinimumVulnerabilities());
        }
        if (getVulnerabilities() < aggregateAssessment.getVulnerabilities()) {
            setVulnerabilities(aggregateAssessment.getVulnerabilities());
        }
        // Asset counts add, while the bounds combine by minimum and maximum.
        setAssets(getAssets() + aggregateAssessment.getAssets());
    }
}
