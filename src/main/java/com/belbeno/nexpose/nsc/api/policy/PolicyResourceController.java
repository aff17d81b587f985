package com.belbeno.nexpose.nsc.api.policy;

import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.HEAD;

import com.belbeno.nex.domain.policy.IdentifiablePolicy;
import com.belbeno.nex.domain.policy.PolicyAsset;
import com.belbeno.nex.domain.policy.PolicyService;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.PublicAPI;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.controller.URLVersionedController;
import com.belbeno.spring.rest.header.SupportsFeatures;
import com.belbeno.spring.rest.header.SupportsHeader;
import com.belbeno.spring.rest.resource.Discoverable;
import com.belbeno.spring.rest.resource.assembler.RESTPagedResourcesAssembler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.hateoas.PagedResources;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Public endpoints for policies, their per-asset results and the policies that apply to one asset.
 * Every self link is keyed by the policy surrogate ID.
 */
@PublicAPI
public class PolicyResourceController extends URLVersionedController<APIVersion>
{
    @Autowired
    private PolicyService m_policyService;
    @Autowired
    private AssetService m_assetService;
    @Autowired
    private PolicyResourceFactory m_policyResourceFactory;
    @Autowired
    private AssetPolicyResourceFactoryBuilder m_assetPolicyResourceFactoryBuilder;
    @Autowired
    private PolicyAssetResourceFactory m_policyAssetResultResourceFactory;
    @Autowired
    private RESTPagedResourcesAssembler<IdentifiablePolicy> m_assembler;
    /**
     * This assembler is separate from m_assembler because asset results page PolicyAsset rather
     * than IdentifiablePolicy.
     */
    @Autowired
    private RESTPagedResourcesAssembler<PolicyAsset> m_policyRuleAssetResultAssembler;

    @Autowired
    public PolicyResourceController(final URLVersionLinkBuilderFactory<APIVersion> policyLinkBuilderFactory)
    {
        super(policyLinkBuilderFactory);
    }

    /**
     * The collection advertises paging and sorting; the single-item OPTIONS below advertises VIEW
     * only.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/policies", method = RequestMethod.OPTIONS)
    @Discoverable("Policies")
    public ResponseEntity<Void> policies()
    {
        return ResponseEntity.<Void> noContent()
                .allow(HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.HEAD)
                .header("Supports",
                        SupportsHeader.features(
                                new SupportsFeatures[] { SupportsFeatures.VIEW, SupportsFeatures.PAGE, SupportsFeatures.SORT }))
                .build();
    }

    /**
     * GET Requests for policies (You can filter the search using the _filter request parameter)
     *
     * @param filter query string value
     * @param scannedOnly only scanned policies filter
     * @param pageable {@link Pageable} parameter
     * @return policy resource
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/policies", method = { GET, HEAD })
    public PagedResources<PolicyResource> getPoliciesResource(
            @RequestParam(value = "_filter", required = false) final String filter,
            @RequestParam(value = "scannedOnly", required = false) final boolean scannedOnly,
            @PageableDefault final Pageable pageable)
    {
        // scannedOnly is a primitive, so Spring binds an absent parameter as false and all
        // policies are returned.
        Page<IdentifiablePolicy> policies = scannedOnly
                ? m_policyService.getScannedPolicies(filter, pageable)
                : m_policyService.getPolicies(filter, pageable);

        // Each entry's self link points at the single-policy endpoint for its surrogate ID.
        return m_assembler.toResource(policies, m_policyResourceFactory,
                policy -> self(linkThat(invokes(PolicyResourceController.class).getPolicy(policy.getPolicySurrogateID()))));
    }

    /**
     * OPTIONS Request to discover which HTTP operations are supported
     *
     * @param policyID ID value of a policy
     * @return 'Allow' - list of HTTP operations supported by this API resource
     * @return 'Supports' - list of supported features
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/policies/{policyID}", method = RequestMethod.OPTIONS)
    @Discoverable("Policy")
    public ResponseEntity<Void> getPolicyOptions(@PathVariable("policyID") final PolicySurrogateID policyID)
    {
        return ResponseEntity.<Void> noContent()
                .allow(HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.HEAD)
                .header("Supports", SupportsHeader.features(SupportsFeatures.VIEW))
                .build();
    }

    /**
     * GET Requests for a policy
     *
     * @param policyID ID value of a policy
     * @return policy resource
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/policies/{policyID}", method = { GET, HEAD })
    public PolicyResource getPolicy(@PathVariable("policyID") final PolicySurrogateID policyID)
    {
        final IdentifiablePolicy policy = resourceMustExist(policyID, m_policyService.getPolicy(policyID));
        // The self link is rebuilt from the loaded policy's surrogate ID, not from the path
        // variable.
        return m_policyResourceFactory.newInstance(policy,
                item -> self(linkThat(invokes(PolicyResourceController.class).getPolicy(item.getPolicySurrogateID()))));
    }

    /**
     * OPTIONS Request to discover which HTTP operations are supported
     *
     * @return 'Allow' - list of HTTP operations supported by this API resource
     * @return 'Supports' - list of supported features
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/policy/summary", method = RequestMethod.OPTIONS)
    @Discoverable("Roles")
    public ResponseEntity<Void> getPolicySummaryOptions()
    {
        return ResponseEntity.<Void> noContent()
                .allow(HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.HEAD)
                .header("Supports", SupportsHeader.features(SupportsFeatures.VIEW))
                .build();
    }

    /**
     * GET Requests for a policy summary
     *
     * @return policy summary resource
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/policy/summary", method = { GET, HEAD })
    public PolicySummaryResource getPolicySummary()
    {
        return new PolicySummaryResource(m_policyService.getPolicySummary());
    }

    /**
     * GET Requests for policy assets results
     *
     * @param policyID ID value of a policy
     * @param applicableOnly only applicable policy assets filter
     * @param pageable {@link Pageable} parameter
     * @return policy asset results resource
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/policies/{policyID}/assets", method = { GET, HEAD })
    public PagedResources<PolicyAssetResource> getPolicyAssetResults(@PathVariable("policyID") final PolicySurrogateID policyID,
            @RequestParam(value = "applicableOnly", required = false) final Boolean applicableOnly,
            @PageableDefault final Pageable pageable)
    {
        // A null applicableOnly counts as false, so omitting it returns every asset result for the
        // policy.
        Page<PolicyAsset> policyAssetResults = applicableOnly != null && applicableOnly
                ? m_policyService.getApplicablePolicyAssetResults(policyID, pageable)
                : m_policyService.getPolicyAssetResults(policyID, pageable);
        // Item self links combine the requested policy ID with each asset's own ID.
        return m_policyRuleAssetResultAssembler.toResource(policyAssetResults, m_policyAssetResultResourceFactory,
                asset -> self(linkThat(invokes(PolicyResourceController.class).getPolicyAssetResult(policyID, asset.getID()))));
    }

    /**
     * GET Requests for a policy asset results
     *
     * @param assetID ID value of an asset
     * @return policy asset results resource
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/policies/{policyID}/assets/{assetID}", method = { GET, HEAD })
    public PolicyAssetResource getPolicyAssetResult(@PathVariable("policyID") final PolicySurrogateID policyID,
            @PathVariable("assetID") final AssetID assetID)
    {
        final PolicyAsset policyAsset = resourceMustExist(policyID, m_policyService.getPolicyAssetResult(policyID, assetID));
        // The self link reuses the path IDs as given, not IDs read back from the loaded result.
        return m_policyAssetResultResourceFactory.newInstance(policyAsset,
                self -> self(linkThat(invokes(PolicyResourceController.class).getPolicyAssetResult(policyID, assetID))));
    }

    /**
     * GET Requests for policies for asset
     *
     * @param assetID ID value of an asset
     * @param applicableOnly only applicable policy assets filter
     * @param pageable {@link Pageable} parameter
     * @return asset policies resource
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/assets/{assetID}/policies", method = { GET, HEAD })
    public PagedResources<AssetPolicyResource> getPoliciesForAsset(@PathVariable("assetID") final AssetID assetID,
            @RequestParam(value = "applicableOnly", required = false) final Boolean applicableOnly,
            @PageableDefault final Pageable pageable)
    {
        // The asset is resolved through the asset service in either branch, and the policy service
        // receives that asset's ID rather than the raw path value.
        Page<IdentifiablePolicy> policies = applicableOnly != null && applicableOnly
                ? m_policyService.getApplicablePoliciesForAsset(resourceMustExist(assetID, m_assetService.getAsset(assetID)).getID(), pageable)
                : m_policyService.getPoliciesForAsset(resourceMustExist(assetID, m_assetService.getAsset(assetID)).getID(), pageable);
        // The factory is built per request so each policy resource carries the asset ID. Self
        // links still point at the plain policy endpoint, not an asset-scoped one.
        return m_assembler.toResource(policies, m_assetPolicyResourceFactoryBuilder.build(assetID),
                policy -> self(linkThat(invokes(PolicyResourceController.class).getPolicy(policy.getPolicySurrogateID()))));
    }
}
