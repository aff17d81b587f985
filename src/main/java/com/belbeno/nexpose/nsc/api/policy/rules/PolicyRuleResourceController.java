/*
 * Serves the read-only REST endpoints for a policy's rules: rule pages, a single rule, its
 * controls, its remediation and rationale as HTML, per-asset results with their proof, and rule
 * pages for one asset or one policy group on an asset. Rule endpoints first load the policy's
 * metadata and benchmark metadata from PolicyService. They pass both to the request-scoped
 * PolicyRuleResourceFactoryBuilder to get a factory. A paged assembler then turns the service's
 * page into PagedResources, using that factory and a self-link lambda run once per item. Controls
 * and asset results skip the builder and use their injected factories.
 */
package com.belbeno.nexpose.nsc.api.policy.rules;

import com.belbeno.nex.doc.exporter.NodeMarkupExporter;
import com.belbeno.nex.domain.policy.IPolicyBenchmarkMetadata;
import com.belbeno.nex.domain.policy.IPolicyMetadata;
import com.belbeno.nex.domain.policy.IdentifiablePolicyRule;
import com.belbeno.nex.domain.policy.PolicyAsset;
import com.belbeno.nex.domain.policy.PolicyControl;
import com.belbeno.nex.domain.policy.PolicyProof;
import com.belbeno.nex.domain.policy.PolicyService;
import com.belbeno.nex.domain.policy.dao.PolicyGroupSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicyRuleSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.PublicAPI;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.nsc.api.policy.PolicyAssetResource;
import com.belbeno.nexpose.nsc.api.policy.PolicyAssetResourceFactory;
import com.belbeno.nexpose.nsc.api.policy.PolicyControlResourceFactory;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.controller.URLVersionedController;
import com.belbeno.spring.rest.resource.assembler.RESTPagedResourcesAssembler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.hateoas.PagedResources;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@PublicAPI
public class PolicyRuleResourceController extends URLVersionedController<APIVersion> {

    /**
     * Control resources need no per-policy metadata, so this factory is used directly rather than
     * through a builder.
     */
    @Autowired
    private PolicyControlResourceFactory                   m_policyControlResourceFactory;
    /**
     * Request-scoped builder; every rule endpoint below sets both policy and benchmark on it right
     * before build, so each factory gets the metadata of the policy in the current call.
     */
    @Autowired
    private PolicyRuleResourceFactoryBuilder               m_policyRuleResourceFactoryBuilder;
    /**
     * Shared by the asset results listing and the single asset result endpoint.
     */
    @Autowired
    private PolicyAssetResourceFactory                     m_policyAssetResultResourceFactory;
    @Autowired
    private PolicyService                                  m_policyService;
    /**
     * Used only to check that the asset exists in the group rules endpoint.
     */
    @Autowired
    private AssetService                                   m_assetService;

    /**
     * Each assembler is typed to the domain element it pages; toResource takes the page, a
     * resource factory and a self-link lambda.
     */
    @Autowired
    private RESTPagedResourcesAssembler<IdentifiablePolicyRule> m_policyRuleAssembler;
    @Autowired
    private RESTPagedResourcesAssembler<PolicyAsset>           m_policyRuleAssetResultAssembler;
    @Autowired
    private RESTPagedResourcesAssembler<PolicyControl>         m_policyControlAssembler;

    /**
     * Hands the versioned link builder factory to URLVersionedController; the self, linkThat and
     * invokes helpers used for links here are not declared in this class.
     */
    @Autowired
    public PolicyRuleResourceController(URLVersionLinkBuilderFactory<APIVersion> factory) {
        super(factory);
    }

    @RequestMapping(
            value = "/policies/{policyID}/rules",
            method = {
                    RequestMethod.GET,RequestMethod.HEAD
            }
            )
    @Supported(from = APIVersion.EXPERIMENTAL)
    public PagedResources<PolicyRuleResource> getPolicyRules(
            @PathVariable("policyID") PolicySurrogateID policyID,
            @PageableDefault Pageable pageable) {

        // Policy and benchmark metadata are each checked with resourceMustExist against policyID
        // before the rules page is requested; the rule factory constructor rejects a null for
        // either.
        IPolicyMetadata policyMetadata = resourceMustExist(policyID, m_policyService.getPolicyMetadata(policyID));
        IPolicyBenchmarkMetadata policyBenchmarkMetadata = resourceMustExist(policyID, m_policyService.getPolicyBenchmarkMetadata(policyID));
        // The lambda runs once per rule: a rule with surrogate ID r in policy p gets its self link
        // from getPolicyRule(p, r), the /policies/{p}/rules/{r} endpoint.
        return m_policyRuleAssembler
                .toResource(
                        m_policyService.getPolicyRules(
                                policyID,
                                pageable
                        ),
                        m_policyRuleResourceFactoryBuilder.policy(policyMetadata).benchmark(policyBenchmarkMetadata).build(),
                        policyRule -> self( linkThat ( invokes( PolicyRuleResourceController.class ).getPolicyRule( policyID, policyRule.getPolicyRuleSurrogateID()) ) )
                );
    }

    @RequestMapping(
            value = "/assets/{assetID}/policies/{policyID}/rules",
            method = {
                    RequestMethod.GET
            }
    )
    @Supported(from = APIVersion.EXPERIMENTAL)
    @ResponseBody
    public PagedResources<PolicyRuleResource> getAssetPolicyRulesSummary(
            @PathVariable("assetID") AssetID assetID,
            @PathVariable("policyID") PolicySurrogateID policyID,
            @PageableDefault Pageable page) {
        // Same setup as getPolicyRules, but the page comes from getAssetPolicyRules with the asset
        // ID, and the self links still point to the policy-level rule endpoint without the asset;
        // only GET is mapped here.
        IPolicyMetadata policyMetadata = resourceMustExist(policyID, m_policyService.getPolicyMetadata(policyID));
        IPolicyBenchmarkMetadata policyBenchmarkMetadata = resourceMustExist(policyID, m_policyService.getPolicyBenchmarkMetadata(policyID));
        return m_policyRuleAssembler.toResource(
                m_policyService.getAssetPolicyRules(assetID, policyID, page),
                m_policyRuleResourceFactoryBuilder.policy(policyMetadata).benchmark(policyBenchmarkMetadata).build(),
                policyRule -> self( linkThat ( invokes( PolicyRuleResourceController.class ).getPolicyRule( policyID, policyRule.getPolicyRuleSurrogateID() ) ))
        );
    }

    @RequestMapping(
            value = "/policies/{policyID}/rules/{ruleID}",
            method = {
                    RequestMethod.GET,RequestMethod.HEAD
            }
            )
    @Supported(from = APIVersion.EXPERIMENTAL)
    public PolicyRuleResource getPolicyRule(
            @PathVariable("policyID") PolicySurrogateID policyID,
            @PathVariable("ruleID") PolicyRuleSurrogateID ruleID) {
        // The rule itself is looked up by ruleID alone; policyID only selects the metadata and
        // builds the self link.
        IPolicyMetadata policyMetadata = resourceMustExist(policyID, m_policyService.getPolicyMetadata(policyID));
        IPolicyBenchmarkMetadata policyBenchmarkMetadata = resourceMustExist(policyID, m_policyService.getPolicyBenchmarkMetadata(policyID));

        // A single rule goes through the built factory's newInstance instead of an assembler, with
        // the same link lambda as the listings, so a rule's link is the same in both.
        return m_policyRuleResourceFactoryBuilder.policy(policyMetadata).benchmark(policyBenchmarkMetadata).
                build().newInstance(
                        resourceMustExist(ruleID, m_policyService.getPolicyRule(ruleID)),
                        rule -> self( linkThat( invokes ( PolicyRuleResourceController.class ).getPolicyRule( policyID, rule.getPolicyRuleSurrogateID() ) ) )
                );
    }

    @RequestMapping(
            value = "/policies/{policyID}/rules/{ruleID}/controls",
            method = {
                    RequestMethod.GET
            }
    )
    @Supported(from = APIVersion.EXPERIMENTAL)
    public PagedResources<PolicyControlResource> getPolicyRuleControls(
            @PathVariable("policyID") PolicySurrogateID policyID,
            @PathVariable("ruleID") PolicyRuleSurrogateID ruleID,
            @PageableDefault Pageable pageable
    ) {
        // No existence check runs here: controls are paged by ruleID only, and each control's self
        // link is built from getPolicyRule(policyID, ruleID), so all controls on a page carry the
        // parent rule's link.
        return m_policyControlAssembler.toResource(m_policyService.getPolicyControls(ruleID, pageable), m_policyControlResourceFactory,
                control -> self(linkThat(invokes(PolicyRuleResourceController.class).getPolicyRule(policyID, ruleID))));
    }

    @RequestMapping(
            value = "/policies/{policyID}/rules/{ruleID}/checks",
            method = {
                    RequestMethod.GET
            }
    )
    @Supported(from = APIVersion.EXPERIMENTAL)
    public PagedResources<PolicyCheckResource> getPolicyRuleChecks(
            @PathVariable("policyID") PolicySurrogateID policyID,
            @PathVariable("ruleID") PolicyRuleSurrogateID ruleID) {
        //TODO implement
        return null;
    }

    @RequestMapping(
            value = "/policies/{policyID}/rules/{ruleID}/remediation",
            method = {
                    RequestMethod.GET,RequestMethod.HEAD
            },
            produces = MediaType.TEXT_HTML_VALUE
    )
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ResponseEntity<String> getPolicyRuleRemediation(
            @PathVariable("policyID") PolicySurrogateID policyID,
            @PathVariable("ruleID") PolicyRuleSurrogateID ruleID) {
        // Remediation content is looked up by ruleID alone, checked with resourceMustExist, then
        // rendered by a new NodeMarkupExporter into markup returned as text/html with status 200.
        return ResponseEntity.ok(new NodeMarkupExporter().toMarkup(
                resourceMustExist(ruleID, m_policyService.getPolicyRuleRemediation(ruleID))
                        .getContent()
        ));
    }

    @RequestMapping(
            value = "/policies/{policyID}/rules/{ruleID}/rationale",
            method = {
                    RequestMethod.GET,RequestMethod.HEAD
            },
            produces = MediaType.TEXT_HTML_VALUE
    )
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ResponseEntity<String> getPolicyRuleRationale(
            @PathVariable("policyID") PolicySurrogateID policyID,
            @PathVariable("ruleID") PolicyRuleSurrogateID ruleID) {
        // Same steps as remediation, reading the rule's rationale instead.
        return ResponseEntity.ok( new NodeMarkupExporter().toMarkup(
                resourceMustExist(ruleID, m_policyService.getPolicyRuleRationale(ruleID))
                        .getContent()
        ));
    }

    @RequestMapping(
            value = "/policies/{policyID}/rules/{ruleID}/assets",
            method = {
                    RequestMethod.GET,RequestMethod.HEAD
            }
    )
    @Supported(from = APIVersion.EXPERIMENTAL)
    public PagedResources<PolicyAssetResource> getPolicyRuleAssetResults(
            @PathVariable("policyID") PolicySurrogateID policyID,
            @PathVariable("ruleID") PolicyRuleSurrogateID ruleID,
            @RequestParam(value = "applicableOnly", required = false) Boolean applicableOnly,
            @PageableDefault Pageable pageable
            ) {
        // An omitted applicableOnly arrives as null, and the null check comes first so the
        // unboxing in !applicableOnly never sees null; null and false both list all asset results,
        // so ?applicableOnly=true calls getApplicablePolicyRuleAssetResults while no parameter
        // calls getPolicyRuleAssetResults.
        Page<PolicyAsset> policyRuleAssetResults;
        if (applicableOnly == null || !applicableOnly) {
            policyRuleAssetResults = m_policyService.getPolicyRuleAssetResults(policyID, ruleID, pageable);
        } else {
            policyRuleAssetResults = m_policyService.getApplicablePolicyRuleAssetResults(policyID, ruleID, pageable);
        }

        // Each asset result links to getPolicyRuleAssetResult with its own getID() as the asset
        // ID.
        return m_policyRuleAssetResultAssembler.toResource(policyRuleAssetResults,
                        m_policyAssetResultResourceFactory,
                        assetResult -> self(linkThat(invokes(PolicyRuleResourceController.class)
                                .getPolicyRuleAssetResult(policyID, ruleID, assetResult.getID())))
        );
    }

    @RequestMapping(
            value = "/policies/{policyID}/rules/{ruleID}/assets/{assetID}",
            method = {
                    RequestMethod.GET,RequestMethod.HEAD
            }
    )
    @Supported(from = APIVersion.EXPERIMENTAL)
    public PolicyAssetResource getPolicyRuleAssetResult(
            @PathVariable("policyID") PolicySurrogateID policyID,
            @PathVariable("ruleID") PolicyRuleSurrogateID ruleID,
            @PathVariable("assetID") AssetID assetID) {

        // The service result goes to the factory without a resourceMustExist check, and the self
        // link is built from the path's assetID rather than from the returned object.
        return m_policyAssetResultResourceFactory.newInstance(
                m_policyService.getPolicyRuleAssetResult(policyID, ruleID, assetID),
                assetResult -> self( linkThat ( invokes ( PolicyRuleResourceController.class ).getPolicyRuleAssetResult( policyID, ruleID, assetID ) ) )
        );
    }

    @RequestMapping(
            value = "/policies/{policyID}/rules/{ruleID}/assets/{assetID}/proof",
            method = {
                    RequestMethod.GET,RequestMethod.HEAD
            },
            produces = MediaType.TEXT_HTML_VALUE
    )
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ResponseEntity<String> getPolicyRuleAssetResultProof(
            @PathVariable("policyID") PolicySurrogateID policyID,
            @PathVariable("ruleID") PolicyRuleSurrogateID ruleID,
            @PathVariable("assetID") AssetID assetID) {

        // Unlike remediation and rationale, a missing proof is handled inline: null gives 404 with
        // a fixed plain message, otherwise 200 with the proof's markup; policyID is not passed to
        // this lookup.
        PolicyProof proof = m_policyService.getPolicyRuleAssetResultProof(ruleID, assetID);
        return null == proof ? new ResponseEntity<String>("The requested resource does not exist.", HttpStatus.NOT_FOUND) : ResponseEntity.ok(new NodeMarkupExporter().toMarkup(proof.getContent()));
    }

    @RequestMapping(
            value = "/assets/{assetID}/policies/{policyID}/groups/{groupID}/rules",
            method = {
                    RequestMethod.GET,RequestMethod.HEAD
            }
    )
    @Supported(from = APIVersion.EXPERIMENTAL)
    public PagedResources<PolicyRuleResource> getPolicyGroupRulesWithAssetAssessment(
            @PathVariable("assetID") AssetID assetID,
            @PathVariable("policyID") PolicySurrogateID policyID,
            @PathVariable("groupID") PolicyGroupSurrogateID groupID,
            @PageableDefault Pageable page) {

        // Group (looked up within the policy), asset, policy metadata and benchmark metadata are
        // checked in that order before the page is fetched.
        resourceMustExist(groupID, m_policyService.getPolicyGroup(groupID, policyID));
        resourceMustExist(assetID, m_assetService.getAsset(assetID));
        IPolicyMetadata policyMetadata = resourceMustExist(policyID, m_policyService.getPolicyMetadata(policyID));
        IPolicyBenchmarkMetadata policyBenchmarkMetadata = resourceMustExist(policyID, m_policyService.getPolicyBenchmarkMetadata(policyID));

        // Every rule on the page gets the same self link, built from this listing call with the
        // same asset, policy, group and page.
        return m_policyRuleAssembler.toResource(
                m_policyService.getPolicyGroupRulesWithAssetAssessment(policyID, groupID, assetID, page),
                m_policyRuleResourceFactoryBuilder.policy(policyMetadata).benchmark(policyBenchmarkMetadata).build(),
                policyRule -> self( linkThat ( invokes ( PolicyRuleResourceController.class ).getPolicyGroupRulesWithAssetAssessment(assetID, policyID, groupID, page) ) )
        );
    }
}
