/*
 * Serves the policy group endpoints under /policies/{policyID}/groups as paged or single HATEOAS
 * resources. The group routes first look up the policy and benchmark metadata. They then fetch
 * groups from PolicyService and turn them into PolicyGroupResource objects through a factory built
 * for that policy. The asset result routes go straight to PolicyService and wrap each PolicyAsset
 * with the injected PolicyAssetResourceFactory. Every item's self link comes from a recorded call
 * to this controller's single-item method, so list and item routes must keep matching signatures.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.belbeno.nex.domain.policy.IPolicyBenchmarkMetadata;
import com.belbeno.nex.domain.policy.IPolicyMetadata;
import com.belbeno.nex.domain.policy.IdentifiablePolicyGroup;
import com.belbeno.nex.domain.policy.PolicyAsset;
import com.belbeno.nex.domain.policy.PolicyService;
import com.belbeno.nex.domain.policy.dao.PolicyGroupSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.PublicAPI;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.nsc.api.policy.rules.PolicyRuleResource;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.controller.URLVersionedController;
import com.belbeno.spring.rest.resource.assembler.RESTPagedResourcesAssembler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.hateoas.PagedResources;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@PublicAPI
public class PolicyGroupResourceController extends URLVersionedController<APIVersion>
{
    @Autowired
    private PolicyService m_policyService;

    @Autowired
    private PolicyGroupResourceFactoryBuilder m_policyGroupResourceFactoryBuilder;

    @Autowired
    private PolicyAssetResourceFactory m_policyAssetResultResourceFactory;

    /**
     * Pages of groups and pages of asset results are converted by separate assemblers, one per
     * element type.
     */
    @Autowired
    private RESTPagedResourcesAssembler<IdentifiablePolicyGroup> m_policyGroupAssembler;

    @Autowired
    private RESTPagedResourcesAssembler<PolicyAsset> m_policyRuleAssetResultAssembler;

    @Autowired
    public PolicyGroupResourceController( URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory )
    {
        super( linkBuilderFactory );
    }

    @RequestMapping( value={ "/policies/{policyID}/groups" }, method={ RequestMethod.GET, RequestMethod.HEAD } )
    @Supported( from=APIVersion.EXPERIMENTAL )
    public PagedResources<PolicyGroupResource> getPolicyGroups( @PathVariable( "policyID" ) PolicySurrogateID policyID,
            @PageableDefault Pageable request )
    {
        // Both lookups pass through resourceMustExist with the policy ID. Both values then feed
        // the resource factory, which rejects null ones through requireNonNull.
        IPolicyMetadata policy = resourceMustExist( policyID, m_policyService.getPolicyMetadata( policyID ) );
        IPolicyBenchmarkMetadata benchmark = resourceMustExist( policyID, m_policyService.getPolicyBenchmarkMetadata( policyID ) );

        Page<IdentifiablePolicyGroup> groups = m_policyService.getPolicyGroups( policyID, request );

        // Each group in the page gets a self link to getPolicyGroup, built from the policy's
        // surrogate ID and that group's surrogate ID.
        return m_policyGroupAssembler.toResource( groups, m_policyGroupResourceFactoryBuilder.build( policy, benchmark ),
                group -> self( linkThat( invokes( PolicyGroupResourceController.class ).getPolicyGroup( policy.getPolicySurrogateID(), group.getSurrogateID() ) ) ) );
    }

    @RequestMapping( value={ "/policies/{policyID}/groups/{groupID}" }, method={ RequestMethod.GET, RequestMethod.HEAD } )
    @Supported( from=APIVersion.EXPERIMENTAL )
    public PolicyGroupResource getPolicyGroup( @PathVariable( "policyID" ) PolicySurrogateID policyID, @PathVariable( "groupID" ) PolicyGroupSurrogateID groupID )
    {
        IPolicyMetadata policy = resourceMustExist( policyID, m_policyService.getPolicyMetadata( policyID ) );
        IPolicyBenchmarkMetadata benchmark = resourceMustExist( policyID, m_policyService.getPolicyBenchmarkMetadata( policyID ) );

        // The service takes the group ID before the policy ID, the reverse of the path order.
        IdentifiablePolicyGroup group = resourceMustExist( groupID, m_policyService.getPolicyGroup( groupID, policyID ) );

        // A new factory is built for this one group. The self link lambda reads only the group's
        // surrogate ID from its argument.
        return m_policyGroupResourceFactoryBuilder.build( policy, benchmark )
                .newInstance( group, policyGroup -> self( linkThat( invokes( PolicyGroupResourceController.class ).getPolicyGroup( policy.getPolicySurrogateID(), policyGroup.getSurrogateID() ) ) ) );
    }

    @RequestMapping( value={ "/policies/{policyID}/groups/{groupID}/rules" }, method={ RequestMethod.GET, RequestMethod.HEAD } )
    @Supported( from=APIVersion.EXPERIMENTAL )
    public PagedResources<PolicyRuleResource> getPolicyRulesInGroup( @PathVariable( "policyID" ) PolicySurrogateID policyID,
            @PathVariable( "groupID" ) PolicyGroupSurrogateID groupID )
    {
        return null;
    }

    @RequestMapping( value={ "/policies/{policyID}/groups/{groupID}/assets" }, method={ RequestMethod.GET, RequestMethod.HEAD } )
    @Supported( from=APIVersion.EXPERIMENTAL )
    public PagedResources<PolicyAssetResource> getPolicyGroupAssetResults( @PathVariable( "policyID" ) PolicySurrogateID policyID,
            @PathVariable( "groupID" ) PolicyGroupSurrogateID groupID, @RequestParam( value="applicableOnly", required=false ) Boolean applicableOnly, @PageableDefault Pageable request )
    {
        Page<PolicyAsset> page;
        // A null applicableOnly, as when the query parameter is absent, counts as false. Only an
        // explicit true selects the applicable-only query: ?applicableOnly=true calls
        // getApplicablePolicyGroupAssetResults, while an omitted or false value calls
        // getPolicyGroupAssetResults.
        if ( applicableOnly != null && applicableOnly )
            page = m_policyService.getApplicablePolicyGroupAssetResults( policyID, groupID, request );
        else
            page = m_policyService.getPolicyGroupAssetResults( policyID, groupID, request );

        // Each asset's self link reuses this request's policy and group IDs with the asset's own
        // ID, and points at getPolicyGroupAssetResult.
        return m_policyRuleAssetResultAssembler.toResource( page, m_policyAssetResultResourceFactory,
                asset -> self( linkThat( invokes( PolicyGroupResourceController.class ).getPolicyGroupAssetResult( policyID, groupID, asset.getID() ) ) ) );
    }

    @RequestMapping( value={ "/policies/{policyID}/groups/{groupID}/assets/{assetID}" }, method={ RequestMethod.GET, RequestMethod.HEAD } )
    @Supported( from=APIVersion.EXPERIMENTAL )
    public PolicyAssetResource getPolicyGroupAssetResult( @PathVariable( "policyID" ) PolicySurrogateID policyID, @PathVariable( "groupID" ) PolicyGroupSurrogateID groupID,
            @PathVariable( "assetID" ) AssetID assetID )
    {
        // The self link is built from the three path IDs, not from fields of the returned asset.
        return m_policyAssetResultResourceFactory.newInstance( m_policyService.getPolicyGroupAssetResult( policyID, groupID, assetID ),
                asset -> self( linkThat( invokes( PolicyGroupResourceController.class ).getPolicyGroupAssetResult( policyID, groupID, assetID ) ) ) );
    }
}
