/*
 * Serves GET and HEAD requests that list the direct children of a policy or of a policy group,
 * either plainly or as seen for one asset. Each handler checks that the named asset, group and
 * policy exist through resourceMustExist and asks the policy service for the children. It uses the
 * shared PAGE request, which puts every child on a single page sorted ascending by id. The
 * children go to the paged assembler together with a resource factory bound to the policy
 * metadata, plus the asset ID for asset routes. The assembler also takes a lambda that builds each
 * item's self link: groups point at the group controller and every other item type points at the
 * rule controller.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.belbeno.nex.domain.policy.PolicyItem;
import com.belbeno.nex.domain.policy.PolicyItemType;
import com.belbeno.nex.domain.policy.PolicyService;
import com.belbeno.nex.domain.policy.dao.PolicyGroupSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicyItemSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicyRuleSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.PublicAPI;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.nsc.api.policy.rules.PolicyRuleResourceController;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.controller.URLVersionedController;
import com.belbeno.spring.rest.resource.assembler.RESTPagedResourcesAssembler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.hateoas.PagedResources;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Supports HTTP retrieval requests for PolicyItemResource data.
 */
@PublicAPI
public class PolicyItemResourceController
    extends URLVersionedController<APIVersion>
{
    /**
     * The policy item resource factory builder; automatically injected.
     */
    @Autowired
    private PolicyItemResourceFactoryBuilder m_policyItemResourceFactoryBuilder;

    /**
     * The asset policy item resource factory builder; automatically injected.
     */
    @Autowired
    private AssetPolicyItemResourceFactoryBuilder m_assetPolicyItemResourceFactoryBuilder;

    /**
     * The policy item resources assembler; automatically injected.
     */
    @Autowired
    private RESTPagedResourcesAssembler<PolicyItem> m_policyItemAssembler;

    /**
     * The policy service; automatically injected.
     */
    @Autowired
    private PolicyService m_policyService;

    /**
     * The asset service; automatically injected.
     */
    @Autowired
    private AssetService m_assetService;

    /**
     * A single page holding all results, sorted by id.
     */
    private static final PageRequest PAGE = new PageRequest(0, Integer.MAX_VALUE, Sort.Direction.ASC, new String[] {"id"});

    /**
     * Constructs a new controller with the specified link builder factory.
     * @param linkBuilderFactory The link builder factory.
     */
    @Autowired
    public PolicyItemResourceController(URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
    {
        // The superclass keeps this factory; linkThat and invokes in the link lambdas below depend
        // on it to build versioned URLs.
        super(linkBuilderFactory);
    }

    /**
     * Get a set of policy items in the target policy.
     * @param policyId The policy ID.
     * @return The set of PolicyItemResources satisfying the request.
     */
    @RequestMapping(value={"/policies/{id}/children"}, method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from=APIVersion.EXPERIMENTAL)
    public PagedResources<PolicyItemResource> getPolicyChildren(@PathVariable("id") PolicySurrogateID policyId)
    {
        // Java evaluates the three arguments left to right, so the children query runs before
        // resourceMustExist checks the policy metadata. The assembler pairs each PolicyItem from
        // the page with a resource from the factory and a self link from the lambda.
        return m_policyItemAssembler.toResource(
            m_policyService.getPolicyChildren(policyId, PAGE)
            , m_policyItemResourceFactoryBuilder.build(
                resourceMustExist(policyId, m_policyService.getPolicyMetadata(policyId))
            )
            , (controllerItem) ->
                {
                    // Only GROUP items are linked as groups; every other item type goes to the
                    // rule branch.
                    if(PolicyItemType.GROUP.equals(controllerItem.getItemType()))
                    {
                        // The generic item surrogate ID wraps a raw ID value that the typed group
                        // ID is rebuilt from.
                        PolicyItemSurrogateID itemId = controllerItem.getID();
                        // The raw ID is cast to Long, so a raw ID of any other type fails with
                        // ClassCastException. For example, a group whose item ID wraps 7L becomes
                        // a PolicyGroupSurrogateID of 7 for the link.
                        PolicyGroupSurrogateID tmpId = new PolicyGroupSurrogateID((Long)itemId.getID());
                        // invokes records the controller call, so the self link resolves to that
                        // controller's group mapping for this policy and group.
                        return
                            self(linkThat(invokes(PolicyGroupResourceController.class).getPolicyGroup(policyId, tmpId)));
                    }
                    else
                    {
                        PolicyItemSurrogateID itemId = controllerItem.getID();
                        // Same Long conversion as the group branch, but into the rule ID type that
                        // getPolicyRule expects.
                        PolicyRuleSurrogateID tmpId = new PolicyRuleSurrogateID((Long)itemId.getID());
                        return
                            self(linkThat(invokes(PolicyRuleResourceController.class).getPolicyRule(policyId, tmpId))
                        );
                    }
                }
        );
    }

    /**
     * Get a set of policy items in the target policy group.
     * @param policyId The policy ID.
     * @param groupId The policy group ID.
     * @return The set of PolicyItemResources satisfying the request.
     */
    @RequestMapping(value={"/policies/{policyID}/groups/{groupID}/children"}, method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from=APIVersion.EXPERIMENTAL)
    public PagedResources<PolicyItemResource> getPolicyGroupChildren(@PathVariable("policyID") PolicySurrogateID policyId, @PathVariable("groupID") PolicyGroupSurrogateID groupId)
    {
        // The group is checked first, and the surrogate ID returned by the lookup is passed to the
        // service rather than the path value. The children query runs next, then the policy
        // metadata check for the factory.
        return m_policyItemAssembler.toResource(
            m_policyService.getPolicyGroupChildren(policyId
                    , resourceMustExist(groupId, m_policyService.getPolicyGroup(groupId, policyId)).getSurrogateID()
                    , PAGE)
            , m_policyItemResourceFactoryBuilder.build(
                resourceMustExist(policyId, m_policyService.getPolicyMetadata(policyId))
            )
            , (controllerItem) ->
            {
                // Same link mapping as getPolicyChildren: GROUP items get a group self link, and
                // any other type gets a rule self link.
                if (PolicyItemType.GROUP.equals(controllerItem.getItemType()))
                {
                    PolicyItemSurrogateID itemId = controllerItem.getID();
                    // Relies on the raw item ID being a Long, as in the other handlers.
                    PolicyGroupSurrogateID tmpId = new PolicyGroupSurrogateID((Long) itemId.getID());
                    return
                        self(linkThat(invokes(PolicyGroupResourceController.class).getPolicyGroup(policyId, tmpId)));
                }
                else
                {
                    PolicyItemSurrogateID itemId = controllerItem.getID();
                    // Rule items reuse the same raw ID value, typed as a rule ID.
                    PolicyRuleSurrogateID tmpId = new PolicyRuleSurrogateID((Long) itemId.getID());
                    return
                        self(
                            linkThat(invokes(PolicyRuleResourceController.class).getPolicyRule(policyId, tmpId))
                        );
                }
            }
        );
    }

    /**
     * Get a set of policy items for the asset in the target policy.
     * @param assetID The asset ID.
     * @param policyID The policy ID.
     * @return The set of AssetPolicyItemResources satisfying the request.
     */
    @RequestMapping(value={"/assets/{assetID}/policies/{policyID}/children"}, method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from=APIVersion.EXPERIMENTAL)
    public PagedResources<AssetPolicyItemResource> getAssetPolicyChildren(@PathVariable("assetID")AssetID assetID, @PathVariable("policyID") PolicySurrogateID policyID)
    {
        // The asset must exist, and its own ID from the fetched asset is what goes to the service.
        // The factory instead receives the path assetID together with the checked policy metadata.
        // The checks run in this order: asset, then children query, then policy metadata.
        return m_policyItemAssembler.toResource(
            m_policyService.getAssetPolicyChildren(
                resourceMustExist(assetID, m_assetService.getAsset(assetID)).getID(),
                    policyID, PAGE)
            , m_assetPolicyItemResourceFactoryBuilder.build(
                assetID,
                resourceMustExist(policyID, m_policyService.getPolicyMetadata(policyID))
            )
            , (controllerItem) ->
            {
                // Links are built from policyID alone, so an item's self link is the same as in
                // the asset-free routes and carries no asset ID.
                if (PolicyItemType.GROUP.equals(controllerItem.getItemType()))
                {
                    PolicyItemSurrogateID itemId = controllerItem.getID();
                    // Raw ID cast to Long, as in the other handlers.
                    PolicyGroupSurrogateID tmpId = new PolicyGroupSurrogateID((Long) itemId.getID());
                    return
                        self(linkThat(invokes(PolicyGroupResourceController.class).getPolicyGroup(policyID, tmpId)));
                }
                else
                {
                    PolicyItemSurrogateID itemId = controllerItem.getID();
                    // Rule branch of the same ID conversion.
                    PolicyRuleSurrogateID tmpId = new PolicyRuleSurrogateID((Long) itemId.getID());
                    return
                        self(
                            linkThat(invokes(PolicyRuleResourceController.class).getPolicyRule(policyID, tmpId))
                        );
                }
            }
        );
    }

    /**
     * Get a set of policy items for the asset in the target policy group.
     * @param assetID The asset ID.
     * @param policyID The policy ID.
     * @param groupId The policy group ID.
     * @return The set of AssetPolicyItemResources satisfying the request.
     */
    @RequestMapping(value={"/assets/{assetID}/policies/{policyID}/groups/{groupID}/children"}, method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from=APIVersion.EXPERIMENTAL)
    public PagedResources<AssetPolicyItemResource> getAssetPolicyGroupChildren(@PathVariable("assetID")AssetID assetID, @PathVariable("policyID") PolicySurrogateID policyID, @PathVariable("groupID") PolicyGroupSurrogateID groupId)
    {
        // Arguments are evaluated left to right, so the order is: asset existence, group existence
        // within policyID, the children query, then the policy metadata check for the factory. A
        // missing asset is therefore reported before a missing group.
        return m_policyItemAssembler.toResource(
            m_policyService.getAssetPolicyGroupChildren(
                resourceMustExist(assetID, m_assetService.getAsset(assetID)).getID(),
                    policyID,
                resourceMustExist(groupId, m_policyService.getPolicyGroup(groupId, policyID)).getSurrogateID(),
                PAGE)
            , m_assetPolicyItemResourceFactoryBuilder.build(
                assetID,
                resourceMustExist(policyID, m_policyService.getPolicyMetadata(policyID))
            )
            , (controllerItem) ->
            {
                // Same GROUP-versus-rule link split as the other three handlers; only the factory
                // and the service query differ here.
                if (PolicyItemType.GROUP.equals(controllerItem.getItemType()))
                {
                    PolicyItemSurrogateID itemId = controllerItem.getID();
                    // Requires the raw item ID to be a Long.
                    PolicyGroupSurrogateID tmpId = new PolicyGroupSurrogateID((Long) itemId.getID());
                    return
                        self(linkThat(invokes(PolicyGroupResourceController.class).getPolicyGroup(policyID, tmpId)));
                }
                else
                {
                    PolicyItemSurrogateID itemId = controllerItem.getID();
                    // Builds the typed rule ID for the self link from the same raw value.
                    PolicyRuleSurrogateID tmpId = new PolicyRuleSurrogateID((Long) itemId.getID());
                    return
                        self(
                            linkThat(invokes(PolicyRuleResourceController.class).getPolicyRule(policyID, tmpId))
                        );
                }
            }
        );
    }
}
