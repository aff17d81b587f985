/*
 * Presents one policy group as a versioned REST resource. It combines the group with the metadata
 * of its owning policy and benchmark. The controller builds it through PolicyGroupResourceFactory,
 * which hands in the policy and benchmark shared by every group of that policy. Plain fields are
 * read straight from the wrapped group. Rules, children and per-asset results are exposed as links
 * to controller endpoints keyed by the policy and group surrogate IDs. The children link is
 * written only in the details view; every other property appears in both views.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.domain.policy.IPolicyBenchmarkMetadata;
import com.belbeno.nex.domain.policy.IPolicyMetadata;
import com.belbeno.nex.domain.policy.IdentifiablePolicyGroup;
import com.belbeno.nex.domain.policy.PolicyGroupNaturalID;
import com.belbeno.nex.domain.policy.dao.PolicyGroupSurrogateID;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.mvc.locale.LocalizedMessage;
import com.belbeno.spring.rest.json.ReadOnly;

import java.util.Objects;

import org.springframework.hateoas.Link;

public class PolicyGroupResource extends APIIdentifiableResource<IdentifiablePolicyGroup, PolicyGroupNaturalID>
{
    /**
     * Owning policy. Its surrogate ID keys every link built here, and its scope decides the
     * "scope" property.
     */
    private IPolicyMetadata m_policy;
    private IPolicyBenchmarkMetadata m_benchmark;
    /**
     * Built once in the constructor, so every getAssets call returns the same instance. It is
     * built even when the group has no assessment, and getAssets then hides it.
     */
    private PolicyGroupAssetAssessmentResource m_assetAssessmentResource;

    public PolicyGroupResource( IdentifiablePolicyGroup group, IPolicyMetadata policy, IPolicyBenchmarkMetadata benchmark,
            ISelfLinkBuilder<IdentifiablePolicyGroup> selfLink, URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory )
    {
        super( group, selfLink, linkBuilderFactory );
        m_policy = Objects.requireNonNull( policy );
        m_benchmark = Objects.requireNonNull( benchmark );
        // This relies on m_object having been set by the super constructor above. The group's
        // assessment is passed on as returned, even when getStatus and getAssets would treat it as
        // absent.
        m_assetAssessmentResource = new PolicyGroupAssetAssessmentResource( m_object.getAssetAssessment(), m_object.getSurrogateID(),
                m_policy.getPolicySurrogateID(), linkBuilderFactory );
    }

    @Override
    @JsonProperty( value="id" )
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @ReadOnly
    @Supported( from=APIVersion.EXPERIMENTAL )
    public PolicyGroupNaturalID getID()
    {
        return super.getID();
    }

    @JsonProperty( value="surrogateID" )
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @ReadOnly
    @Supported( from=APIVersion.EXPERIMENTAL )
    public PolicyGroupSurrogateID getSurrogateID()
    {
        return m_object.getSurrogateID();
    }

    @JsonProperty( value = "scope" )
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @Supported( from = APIVersion.EXPERIMENTAL )
    public LocalizedMessage getScope()
    {
        // Policies whose ID scope maps to the global multi-tenancy scope are reported as built-in,
        // and any other scope as custom. The value is a localized message, not a raw code.
        if ( MultiTenancyScope.GLOBAL.equals( MultiTenancyScope.getMultiTenancyScope( m_policy.getID().getScope() ) ) )
        {
            return localize( "policySource.builtin" );
        }
        else
        {
            return localize( "policySource.custom" );
        }
    }

    @JsonProperty( value="name" )
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @Supported( from=APIVersion.EXPERIMENTAL )
    public String getName()
    {
        return m_object.getID().getName();
    }

    @JsonProperty( value="policy" )
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @Supported( from=APIVersion.EXPERIMENTAL )
    public PolicyMetadataResource getPolicyInfo()
    {
        // A new wrapper is made on each call around the metadata given to the constructor.
        return new PolicyMetadataResource( m_policy );
    }

    @JsonProperty( value="benchmark" )
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @Supported( from=APIVersion.EXPERIMENTAL )
    public PolicyBenchmarkMetadataResource getBenchmarkInfo()
    {
        return new PolicyBenchmarkMetadataResource( m_benchmark );
    }

    @JsonProperty( value="title" )
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @Supported( from=APIVersion.EXPERIMENTAL )
    public String getTitle()
    {
        return m_object.getTitle();
    }

    @JsonProperty( value="status" )
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @Supported( from=APIVersion.EXPERIMENTAL )
    public String getStatus()
    {
        // Yields null when the group has no assessment or the assessment has no compliance status.
        // Otherwise it yields the status code string.
        if( m_object.getAssetAssessment() != null && m_object.getAssetAssessment().getComplianceStatus() != null )
            return m_object.getAssetAssessment().getComplianceStatus().getCode();
        else return null;
    }

    @JsonProperty( value="description" )
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @Supported( from=APIVersion.EXPERIMENTAL )
    public String getDescription()
    {
        return m_object.getDescription();
    }

    @JsonProperty( value = "rules" )
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @Supported( from = APIVersion.EXPERIMENTAL )
    public Link getRules()
    {
        // The policy surrogate ID comes first, then the group's, matching the order of the
        // controller method's path variables.
        return linkThat( invokes( PolicyGroupResourceController.class ).getPolicyRulesInGroup( m_policy.getPolicySurrogateID(), m_object.getSurrogateID() ) )
                .withRel( "Policy group rules" );
    }

    @JsonProperty( value="assets" )
    @JsonView( { APIViews.SummaryView.class, APIViews.DetailsView.class } )
    @Supported( from=APIVersion.EXPERIMENTAL )
    public PolicyAssetAssessmentResource getAssets()
    {
        // Returning null instead of the prebuilt resource keeps a group without an assessment from
        // exposing a results link.
        if ( m_object.getAssetAssessment() != null )
            return m_assetAssessmentResource;
        else
            return null;        
    }

    @JsonProperty( value="children" )
    @JsonView( APIViews.DetailsView.class )
    @Supported( from=APIVersion.EXPERIMENTAL )
    public Link getChildren()
    {
        // Children are listed by PolicyItemResourceController rather than the group controller,
        // and this link is shown only in the details view.
        return linkThat( invokes( PolicyItemResourceController.class ).getPolicyGroupChildren( m_policy.getPolicySurrogateID(), m_object.getSurrogateID() ) )
                .withRel( "Policy group children" );
    }
}
