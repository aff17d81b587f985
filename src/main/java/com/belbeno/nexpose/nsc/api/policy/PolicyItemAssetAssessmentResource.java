/*
 * Extends a policy item's asset assessment view with a "results" link whose target depends on the
 * item type. Group items link to the group controller's asset results, and every other type links
 * to the rule controller's. The item's surrogate ID is rewrapped as a group or rule surrogate ID
 * from its raw ID value, so the same value addresses either kind.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.domain.policy.PolicyItemType;
import com.belbeno.nex.domain.policy.dao.PolicyGroupSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicyItemSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicyRuleSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.domain.policy.results.PolicyAssetAssessment;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.nsc.api.policy.rules.PolicyRuleResourceController;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.json.ReadOnly;

import java.util.Objects;

import org.springframework.hateoas.Link;

public class PolicyItemAssetAssessmentResource extends PolicyAssetAssessmentResource
{
    protected URLVersionLinkBuilderFactory<APIVersion> m_linkBuilderFactory;

    private PolicySurrogateID m_policySurrogateID;
    private PolicyItemSurrogateID m_policyItemSurrogateID;
    /**
     * Unlike the IDs, the type is not null-checked. getAssetResults treats null like any non-group
     * type.
     */
    private PolicyItemType m_itemType;
    
    public PolicyItemAssetAssessmentResource( PolicyAssetAssessment assessment, PolicyItemType itemType, PolicySurrogateID policySurrogateID, PolicyItemSurrogateID policyItemSurrogateID, 
                              URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory )
    {
        super( assessment );
        m_policyItemSurrogateID = Objects.requireNonNull( policyItemSurrogateID );
        m_policySurrogateID = Objects.requireNonNull( policySurrogateID );
        m_itemType = itemType;
        m_linkBuilderFactory = Objects.requireNonNull( linkBuilderFactory );        
    }

    @JsonProperty(value="results")
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @ReadOnly
    @Supported( from=APIVersion.EXPERIMENTAL )
    public Link getAssetResults()
    {
        // With the constant on the left, a null type does not throw. For example, type GROUP with
        // item ID 7 links to group 7's asset results, while any other type links to rule 7's.
        if ( PolicyItemType.GROUP.equals( m_itemType ) ) 
            return m_linkBuilderFactory.linkThat( m_linkBuilderFactory.invokes( PolicyGroupResourceController.class ).
                    getPolicyGroupAssetResults( m_policySurrogateID, new PolicyGroupSurrogateID( m_policyItemSurrogateID.getID() ), null, null ) )
                    .withRel( "Policy group asset results" );        
        else
            return m_linkBuilderFactory.linkThat( m_linkBuilderFactory.invokes( PolicyRuleResourceController.class ).
                    getPolicyRuleAssetResults( m_policySurrogateID, new PolicyRuleSurrogateID( m_policyItemSurrogateID.getID() ), null, null ) )
                    .withRel( "Policy rule asset results" );
    }
}
