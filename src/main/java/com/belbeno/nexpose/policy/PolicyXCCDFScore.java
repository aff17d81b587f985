/*
 * Computes several XCCDF-style scores for one policy from one set of rule results. The constructor
 * indexes the rule results by rule ID and then walks the policy tree once. Each scored rule that
 * has a result updates the flat, maximum and unweighted counters and the absolute flag, and it
 * gets a helper that holds its default score. Groups are revisited after their children, so each
 * group's helper can fold in its children's helpers, and a final root helper over the top-level
 * items yields the default score. All scores are fixed at construction, and the getters only round
 * them to two decimals.
 */
package com.belbeno.nexpose.policy;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyGroup;
import com.belbeno.assessment.policy.PolicyItem;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.PolicyRuleRole;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.domain.policy.BasePolicyItemID;
import com.belbeno.nex.domain.policy.PolicyRuleID;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PolicyXCCDFScore
{
    /**
     * Filled once by createRuleResultMap; a rule in the policy with no entry here is skipped by
     * every score.
     */
    private Map<PolicyRuleID, PolicyRuleResultSummary> m_ruleResultMap = new HashMap<>();
    /**
     * Holds a helper for each scored rule that has a result and for each group reached in the
     * walk; a group's presence here also marks it as already expanded.
     */
    private Map<BasePolicyItemID, PolicyXCCDFDefaultScoreHelper> m_defaultScoreHelperMap = new HashMap<>();

    private BigDecimal m_policyXCCDFFlatScore = new BigDecimal( "0.0" );
    private BigDecimal m_policyXCCDFMaxFlatScore = new BigDecimal( "0.0" );

    private int m_policyXCCDFFlatUnweightedScore = 0;
    private int m_policyXCCDFMaxFlatUnweightedScore = 0;

    /**
     * Starts true and becomes false on the first scored failure, so a policy with no scored rules
     * keeps an absolute score of 1.00.
     */
    private boolean m_policyXCCDFAbsoluteScore = true;

    private BigDecimal m_policyXCCDFDefaultScore = new BigDecimal( "0.0" );

    /**
     * Constructs a PolicyXCCDFScore object which will calculate the flat score, flat unweighted score, absolute score,
     * and default score of a given policy asset policy result.
     *
     * @param policy       The policy being compared.
     * @param policyResult The results of policy compliance checks to base the scores on.
     */
    public PolicyXCCDFScore( Policy policy, PolicyResultSummary policyResult )
    {
        if ( policyResult == null )
        {
            throw new IllegalArgumentException( "Policy result cannot be null." );
        }

        if ( policy == null )
        {
            throw new IllegalArgumentException( "The policy parameter cannot be null." );
        }

        // The result must belong to this policy: the IDs are compared with equals, and a mismatch
        // throws before any scoring.
        if ( !policyResult.getPolicyID().equals( policy.getTypedID() ) )
        {
            throw new IllegalArgumentException(
                    "The policy parameter " + policy.getTypedID() + " is not the same policy result summary " +
                            policyResult.getPolicyID() );
        }

        createRuleResultMap( policyResult.getPolicyRuleResults() );
        calculateXCCDFScores( policy );
    }

    /**
     * @return The XCCDF Flat Score
     */
    public BigDecimal getXCCDFFlatScore()
    {
        // Rounds half-up to two decimals on read, so 2.345 becomes 2.35, while the stored total
        // keeps its full precision.
        return m_policyXCCDFFlatScore.setScale( 2, RoundingMode.HALF_UP );
    }

    /**
     * @return The XCCDF Max Flat Score
     */
    public BigDecimal getXCCDFMaxFlatScore()
    {
        return m_policyXCCDFMaxFlatScore.setScale( 2, RoundingMode.HALF_UP );
    }

    /**
     * @return The XCCDF Flat Unweighted Score
     */
    public BigDecimal getXCCDFFlatUnweightedScore()
    {
        // The integer count is shown with two decimals, so 7 becomes 7.00.
        return new BigDecimal( Integer.toString( m_policyXCCDFFlatUnweightedScore ) ).setScale( 2,
                RoundingMode.HALF_UP );
    }

    /**
     * @return The XCCDF Max Flat Unweighted Score
     */
    public BigDecimal getXCCDFMaxFlatUnweightedScore()
    {
        return new BigDecimal( Integer.toString( m_policyXCCDFMaxFlatUnweightedScore ) ).setScale( 2,
                RoundingMode.HALF_UP );
    }

    /**
     * @return The XCCDF Absolute Score
     */
    public BigDecimal getXCCDFAbsoluteScore()
    {
        // Returns 1.00 when no scored rule failed and 0.00 otherwise.
        return m_policyXCCDFAbsoluteScore ? new BigDecimal( "1.0" ).setScale( 2, RoundingMode.HALF_UP )
                                          : new BigDecimal( "0.0" ).setScale( 2, RoundingMode.HALF_UP );
    }

    /**
     * @return The XCCDF Default Score
     */
    public BigDecimal getXCCDFDefaultScore()
    {
        return m_policyXCCDFDefaultScore.setScale( 2, RoundingMode.HALF_UP );
    }

    /**
     * Maps a list of PolicyRuleResultSummary objects to their associated PolicyRuleID.
     *
     * @param ruleResults - list of PolicyRuleResultSummary objects.
     */
    private void createRuleResultMap( List<PolicyRuleResultSummary> ruleResults )
    {
        if ( ruleResults == null )
        {
            throw new IllegalArgumentException( "The Policy Result List cannot be null" );
        }

        for ( PolicyRuleResultSummary ruleResult : ruleResults )
        {
            // If a rule ID appears twice, the later result is kept, because put replaces the
            // earlier value.
            m_ruleResultMap.put( ruleResult.getPolicyRuleID(), ruleResult );
        }
    }

    /**
     * Walks a Policy to compute the XCCDF Flat, Max Flat, Flat Unweighted, Max Flat Unweighted, Absolute, and Default Scores.
     *
     * @param policy - A Policy being scored.
     */
    private void calculateXCCDFScores( Policy policy )
    {
        if ( policy == null )
        {
            throw new IllegalArgumentException( "The policy cannot be null" );
        }

        // The queue starts with the top-level items and is used as a stack at its front, which
        // gives a depth-first walk.
        LinkedList<PolicyItem<?>> itemQueue = new LinkedList<PolicyItem<?>>( policy.getPolicyItems() );
        while ( !itemQueue.isEmpty() )
        {
            PolicyItem<?> policyItem = itemQueue.remove();

            PolicyItem.PolicyItemType itemType = policyItem.getItemType();
            switch ( itemType )
            {
                case GROUP:
                    PolicyGroup policyItemGroup = (PolicyGroup) policyItem;
                    // A group that already has a helper was expanded earlier, so this second visit
                    // comes after all its children and sums their helpers.
                    if ( m_defaultScoreHelperMap.containsKey( policyItem.getTypedID() ) )
                    {
                        processHelperStats( m_defaultScoreHelperMap.get( policyItem.getTypedID() ),
                                policyItemGroup.getPolicyItems() );
                    }
                    else
                    {
                        // The group goes back to the front and its children are inserted ahead of
                        // it, so a group G with rules R1 and R2 makes the queue R1, R2, G. G is
                        // therefore seen again only after both rules are done. The true passed to
                        // the helper is ignored for groups.
                        itemQueue.add( 0, policyItem );
                        itemQueue.addAll( 0, policyItemGroup.getPolicyItems() );
                        m_defaultScoreHelperMap.put( policyItemGroup.getTypedID(),
                                new PolicyXCCDFDefaultScoreHelper( policyItemGroup, policyItemGroup.getWeight(), true ) );
                    }
                    break;
                case RULE:
                    PolicyRule policyRule = (PolicyRule) policyItem;
                    PolicyRuleRole ruleRole = policyRule.getRole();
                    BigDecimal ruleWeight = policyRule.getWeight();
                    PolicyRuleResultSummary ruleResult = m_ruleResultMap.get( policyRule.getTypedID() );
                    // A rule with no result adds to no counter and gets no helper, so it is also
                    // left out of its group's default score.
                    if ( ruleResult == null )
                    {
                        LoggerConstants.DEFAULT_LOGGER.debug( "Encountered a Policy Rule {} included in the policy that" +
                                " did not have a result associated with it in the scan.", policyRule.getID() );
                        break;
                    }

                    boolean isResultAFailure = ruleResult.isResultAFailureInXCCDF();
                    // Both the result and the rule's role must be scorable; otherwise the rule is
                    // skipped the same way as a rule with no result.
                    if ( ruleResult.isRuleScorableInXCCDF() && ruleRole.isScored() )
                    {
                        if ( isResultAFailure )
                        {
                            resetAbsoluteScore();
                        }
                        else
                        {
                            addToFlatScore( ruleWeight );
                            addToFlatUnweightedScore();
                        }
                        // The maximum totals grow for every scored rule, passed or failed. For
                        // example, passing a weight 2 rule and failing a weight 1 rule gives a
                        // flat score of 2 against a max flat of 3, and an unweighted score of 1
                        // against 2.
                        addToMaxFlatScore( ruleWeight );
                        addToMaxFlatUnweightedScore();
                        // Passing the failure flag lets the helper score the rule 0 when it failed
                        // and 100 when it passed.
                        m_defaultScoreHelperMap.put( policyRule.getTypedID(),
                                new PolicyXCCDFDefaultScoreHelper( policyRule, ruleWeight, isResultAFailure ) );
                    }
                    break;
                default:
                    break;
            }
        }

        // A helper with no item acts as a root group of weight 1.0: it sums the top-level helpers,
        // and its normalized score times 1.0 becomes the default score.
        PolicyXCCDFDefaultScoreHelper policyHelper =
                new PolicyXCCDFDefaultScoreHelper( null, new BigDecimal( "1.0" ), false );
        processHelperStats( policyHelper, policy.getPolicyItems() );
        m_policyXCCDFDefaultScore = policyHelper.getWeightedScore();
    }

    /**
     * Increments the XCCDF Flat Score by a weighted value.
     *
     * @param ruleWeight - the weight of a rule.
     */
    protected void addToFlatScore( BigDecimal ruleWeight )
    {
        if ( ruleWeight == null )
        {
            throw new IllegalArgumentException( "The weight of a rule cannot be null." );
        }
        m_policyXCCDFFlatScore = m_policyXCCDFFlatScore.add( ruleWeight );
    }

    /**
     * Increments the XCCDF Max Flat Score by a weighted value.
     *
     * @param ruleWeight - the weight of a rule.
     */
    protected void addToMaxFlatScore( BigDecimal ruleWeight )
    {
        if ( ruleWeight == null )
        {
            throw new IllegalArgumentException( "The weight of a rule cannot be null." );
        }
        m_policyXCCDFMaxFlatScore = m_policyXCCDFMaxFlatScore.add( ruleWeight );
    }

    /**
     * Increments the XCCDF Flat Unweighted Score.
     */
    protected void addToFlatUnweightedScore()
    {
        m_policyXCCDFFlatUnweightedScore += 1;
    }

    /**
     * Increments the XCCDF Max Flat Unweighted Score.
     */
    protected void addToMaxFlatUnweightedScore()
    {
        m_policyXCCDFMaxFlatUnweightedScore += 1;
    }

    /**
     * Reset the XCCDF Absolute Score to a 0.00 (false) value.
     */
    protected void resetAbsoluteScore()
    {
        m_policyXCCDFAbsoluteScore = false;
    }

    /**
     * Updates the accumulator and score of the PolicyXCCCDFDefaultScoreHelper utility object passed in.
     *
     * @param scoreHelper    - Utility object that tracks default score statistics for a given policy item
     * @param policyItemList - List of PolicyItems whose ID's are stored in the Map using the policy id as a key
     */
    private void processHelperStats( PolicyXCCDFDefaultScoreHelper scoreHelper, List<PolicyItem<?>> policyItemList )
    {
        for ( PolicyItem<?> policyItem : policyItemList )
        {
            // A child with no helper, or whose helper has a zero count, is skipped, so an empty
            // group changes none of its parent's count, weights or score.
            if ( m_defaultScoreHelperMap.containsKey( policyItem.getTypedID() ) )
            {
                PolicyXCCDFDefaultScoreHelper policyItemHelper = m_defaultScoreHelperMap.get( policyItem.getTypedID() );
                // A rule's helper starts at count 1, while a group's count rises above zero only
                // once at least one child has been folded in.
                if ( policyItemHelper.getCount() > 0 )
                {
                    scoreHelper.addToCount();
                    // The accumulator collects the children's weights and the score collects their
                    // weighted scores, so the later division gives a weight-averaged score.
                    scoreHelper.addToAccumulator( policyItemHelper.getWeight() );
                    scoreHelper.addToScore( policyItemHelper.getWeightedScore() );
                }
            }
        }
    }

    /**
     * Helper data structure for calculating XCCDF default scores,
     * which tracks the number of policy rules, the accumulator value, and the default score
     */
    protected static class PolicyXCCDFDefaultScoreHelper
    {
        /**
         * Score given to failed rules and empty groups, and the fallback when normalization
         * divides by zero; these statics are shared by all helpers.
         */
        public static BigDecimal ms_defaultBaseScore = new BigDecimal( "0.00" );
        /**
         * Score of a passed rule before it is weighted.
         */
        public static BigDecimal ms_defaultRuleScore = new BigDecimal( "100.00" );

        private PolicyItem<?> m_policyItem;
        private BigDecimal m_weight;
        private boolean m_result;
        private BigDecimal m_accumulator;
        private BigDecimal m_score;

        /**
         * Number of contributing items: 1 for a rule, and for a group the number of children
         * folded in.
         */
        private int m_count;

        public PolicyXCCDFDefaultScoreHelper( PolicyItem<?> policyItem, BigDecimal weight, boolean result )
        {
            if ( weight == null )
            {
                throw new IllegalArgumentException( "The Policy Item Weight cannot be null." );
            }

            this.m_policyItem = policyItem;
            this.m_weight = weight;
            this.m_result = result;

            calculateInitialScore();
        }

        public void addToCount()
        {
            m_count += 1;
        }

        public int getCount()
        {
            return m_count;
        }

        public void addToAccumulator( BigDecimal box )
        {
            if ( box == null )
            {
                throw new IllegalArgumentException( "Item Weight cannot be null." );
            }
            m_accumulator = m_accumulator.add( box );
        }

        public BigDecimal getWeight()
        {
            return m_weight;
        }

        public BigDecimal getWeightedScore()
        {
            // A rule's weighted score is its 0 or 100 times its weight; a group, or the root with
            // a null item, uses its normalized score times its weight.
            return ( m_policyItem != null && !m_policyItem.getItemType().equals( PolicyItem.PolicyItemType.GROUP ) )
                    ? getScore().multiply( m_weight )
                    : getNormalizedScore().multiply( m_weight );
        }

        public BigDecimal getScore()
        {
            return m_score;
        }

        public void addToScore( BigDecimal score )
        {
            if ( score == null )
            {
                throw new IllegalArgumentException( "Item Weight cannot be null." );
            }
            m_score = m_score.add( score );
        }

        private BigDecimal getNormalizedScore()
        {
            BigDecimal normalScore;
            try
            {
                // Division with only a rounding mode keeps the score's scale and rounds half-up.
                // For example, a score of 100 from a passed weight 1 rule and a failed weight 2
                // rule, over an accumulator of 3, gives about 33.33. A zero accumulator throws
                // ArithmeticException, and the result falls back to 0.00.
                normalScore = m_score.divide( m_accumulator, RoundingMode.HALF_UP );
            }
            catch ( ArithmeticException zeroReject )
            {
                normalScore = ms_defaultBaseScore;
            }

            return normalScore;
        }

        private void calculateInitialScore()
        {
            // A null item is treated as a group, which is how the root helper in
            // calculateXCCDFScores gets group behavior.
            PolicyItem.PolicyItemType actualType = ( m_policyItem == null ) ? PolicyItem.PolicyItemType.GROUP
                                                                            : m_policyItem.getItemType();
            switch ( actualType )
            {
                case RULE:
                    // m_result is true for a failure, so a failed rule starts at 0 and a passed
                    // one at 100, and the accumulator starts at the rule's own weight.
                    m_score = m_result ? ms_defaultBaseScore : ms_defaultRuleScore;
                    m_count = 1;
                    m_accumulator = m_weight;
                    break;
                default:
                    // A group starts with zero score, count and accumulator until
                    // processHelperStats adds its children.
                    m_score = ms_defaultBaseScore;
                    m_count = 0;
                    m_accumulator = ms_defaultBaseScore;
                    break;
            }
        }
    }
}
