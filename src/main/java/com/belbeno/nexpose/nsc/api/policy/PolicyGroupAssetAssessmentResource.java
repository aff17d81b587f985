/*
 * Extends a policy group's asset assessment view with a "results" link. The link points at the
 * paged per-asset results endpoint of PolicyGroupResourceController for the same policy and group.
 * All three constructor arguments must be non-null, so the link can be built whenever the resource
 * is serialized.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.domain.policy.dao.PolicyGroupSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.domain.policy.results.PolicyAssetAssessment;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.json.ReadOnly;

import java.util.Objects;

import org.springframework.hateoas.Link;

public class PolicyGroupAssetAssessmentResource extends PolicyAssetAssessmentResource
{
    /**
     * Used only by getAssets. It is protected, so subclasses can build links of their own.
     */
    protected URLVersionLinkBuilderFactory<APIVersion> m_linkBuilderFactory;
    
    private PolicyGroupSurrogateID m_groupID;
    private PolicySurrogateID m_policyID;
    
    public PolicyGroupAssetAssessmentResource( PolicyAssetAssessment assessment,
            PolicyGroupSurrogateID groupID, PolicySurrogateID policyID, URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory )
    {
        super( assessment );
        m_groupID = Objects.requireNonNull( groupID );
        m_policyID = Objects.requireNonNull( policyID );
        m_linkBuilderFactory = Objects.requireNonNull( linkBuilderFactory );        
    }

    @JsonProperty(value="results")
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @ReadOnly
    @Supported( from=APIVersion.EXPERIMENTAL )
    public Link getAssets()
    {
        // The two trailing nulls fill the optional applicableOnly flag and the pageable, so the
        // link carries no filter and no paging. The controller takes the policy ID before the
        // group ID, the reverse of this constructor's order.
        return m_linkBuilderFactory.linkThat( m_linkBuilderFactory.invokes( PolicyGroupResourceController.class ).getPolicyGroupAssetResults( m_policyID, m_groupID, null, null ) )
                .withRel( "Policy group asset results" ); 
    }
}
