/*
 * Spring MVC controller for the policy compliance pages. It renders JSP views, returns paged JSON
 * tables, streams CSV and XML exports, and accepts policy uploads, copies, edits, deletes and
 * result overrides. Before every handler, setRequestParamsToModel builds benchmark, policy, rule,
 * node and asset IDs from raw request parameters, and disableAutomaticDataBinding stops Spring
 * binding onto them, so @ModelAttribute parameters get only those objects or null. Table endpoints
 * share one flow: reject empty sort inputs, build page criteria, load data from the injected
 * PolicyService, shape rows into DTOs or JSON, and wrap them in a Page. Exception handlers turn
 * import and service failures into localized replies.
 */
package com.belbeno.nexpose.nsc.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Multimap;
import com.belbeno.assessment.policy.BasePolicyOverride;
import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyManager;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.PolicyRuleOverride;
import com.belbeno.assessment.policy.PolicyRuleSummary;
import com.belbeno.assessment.policy.PolicySummary;
import com.belbeno.assessment.policy.importer.PolicyBenchmarkImporter;
import com.belbeno.assessment.policy.importer.PolicyBenchmarkImporterException;
import com.belbeno.assessment.policy.scap.cce.CCEItem;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFParsingException;
import com.belbeno.assessment.policy.service.PolicyServiceException;
import com.belbeno.csv.CSVBuilder;
import com.belbeno.csv.CSVProcessingException;
import com.belbeno.csv.ICSVColumnNameMapper;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.model.scap.jaxb.oval511.datastream.DataStreamCollection;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.IdentifiablePolicy;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCategory;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.dao.PolicyRuleSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;
import com.belbeno.nex.domain.policy.type.PolicyResultType;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionAction;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionScope;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionState;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nex.system.rbac.privilege.SitePrivileges;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nex.system.user.UserPreferences;
import com.belbeno.nexpose.assets.Asset;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.assets.AssetServiceException;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.license.NexposeLicenseManager;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.node.Node;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.api.policy.PlainPolicyResource;
import com.belbeno.nexpose.nsc.controller.assembler.PolicyAssembler;
import com.belbeno.nexpose.nsc.controller.dto.AssetPolicyRuleComplianceDTO;
import com.belbeno.nexpose.nsc.controller.dto.DatastreamCollectionDTO;
import com.belbeno.nexpose.nsc.controller.dto.PolicyAssetRuleResultDTO;
import com.belbeno.nexpose.nsc.controller.dto.PolicyDTO;
import com.belbeno.nexpose.nsc.controller.dto.PolicyResultDTO;
import com.belbeno.nexpose.nsc.controller.dto.PolicyRuleComplianceDTO;
import com.belbeno.nexpose.nsc.controller.dto.PolicyRuleDTO;
import com.belbeno.nexpose.nsc.controller.dto.PolicyRuleResultCCEDTO;
import com.belbeno.nexpose.nsc.controller.dto.PolicyRuleResultDTO;
import com.belbeno.nexpose.nsc.controller.dto.PolicyRuleResultOverrideDTO;
import com.belbeno.nexpose.nsc.controller.dto.SitePermissionDTO;
import com.belbeno.nexpose.nsc.http.dyntable.APEResultExporter;
import com.belbeno.nexpose.nsc.http.dyntable.PolicyOverrideExporter;
import com.belbeno.nexpose.nsc.i18n.MessageSourceHelper;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.nsc.tomcat.ajax.AjaxException;
import com.belbeno.nexpose.nsc.tomcat.ajax.AjaxObject;
import com.belbeno.nexpose.pagination.AssetPageCriteria;
import com.belbeno.nexpose.pagination.PolicyPageCriteria;
import com.belbeno.nexpose.policy.PolicyCheckResultSummary;
import com.belbeno.nexpose.policy.PolicyResultSummary;
import com.belbeno.nexpose.policy.PolicyRuleResultSummary;
import com.belbeno.nexpose.policy.PolicyService;
import com.belbeno.nexpose.policy.service.IPolicyService;
import com.belbeno.nexpose.policy.service.PolicyCreateException;
import com.belbeno.nexpose.scan.BaseScan;
import com.belbeno.nexpose.scan.IScanDataServiceProvider;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.ScanTemplateService;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.scan.service.ScanTemplateServiceException;
import com.belbeno.nexpose.scap.cce.service.CCEService;
import com.belbeno.nexpose.scap.cce.service.CCEServiceException;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.service.SiteServiceException;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;
import com.belbeno.util.PatternMatcher;
import com.belbeno.util.StringUtils;
import com.belbeno.util.TimeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonBeanProcessor;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.context.NoSuchMessageException;
import org.springframework.core.convert.ConversionService;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.ui.Model;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * Handles requests for the policy assessment page
 */
@PrivateAPI
public class PolicyController extends BaseTableController {
    /**
     * string prefix for csv exports
     */
    private static final String POLICY_CSV_PREFIX = "policy.csv.";
    /**
     * Pattern matcher to determine OVAL content.
     */
    private static final PatternMatcher ms_ovalMatcher = new PatternMatcher('?', '*', "*-oval.xml", false);
    /**
     * Collaborators injected through the setters below. Handlers dereference them directly, so
     * each one has to be set before requests arrive. m_policyService backs nearly every endpoint,
     * while the scan, site, asset, template and CCE services add details for single pages.
     */
    private CCEService              m_cceService;
    private ScanService             m_scanService;
    private PolicyService           m_policyService;
    private SiteService             m_siteService;
    private AssetService            m_assetService;
    private ScanTemplateService     m_scanTemplateService;
    private PolicyBenchmarkImporter m_policyBenchmarkImporter;
    /**
     * Supplies the current silo. It becomes the silo of new benchmark IDs in uploads and copies,
     * and part of the silo-scoped scan ID used for scan statistics.
     */
    private ISiloIDProvider         m_siloIDProvider;
    /**
     * Gives access to the scan data service that fetchPolicyOverview queries for running state and
     * finish time.
     */
    private IScanDataServiceProvider m_scanDataServiceProvider;
    private IRequestUserProvider     m_userProvider;
    /**
     * Queried once per site in fetchPolicyRuleResultsAsset to decide which of an asset's sites the
     * current user may view.
     */
    private UserPrivilegeRepository  m_userPrivilegeRepository;
    /**
     * Used only by parseSCAP12Policy, together with m_objectMapper: the conversion service maps a
     * DataStreamCollection to a DatastreamCollectionDTO and the mapper serializes it. uploadPolicy
     * builds its own local ObjectMapper instead.
     */
    private ConversionService       m_conversionService;
    private ObjectMapper            m_objectMapper;

    /**
     * Sets the {@link CCEService}
     * @param cceService {@link CCEService}
     */
    public void setCceService(CCEService cceService) {
        // Objects.requireNonNull throws NullPointerException with this message, while most setters
        // below throw IllegalArgumentException for the same null input.
        m_cceService = Objects.requireNonNull
            (cceService, "The cceService parameter cannot be null");
    }

    /**
     * Sets the {@link ConversionService}
     * @param conversionService {@link ConversionService}
     */
    public void setConversionService(ConversionService conversionService) {
        if (conversionService == null) {
            throw new IllegalArgumentException("The conversionService parameter cannot be null");
        }
        m_conversionService = conversionService;
    }

    /**
     * Sets the {@link ObjectMapper}
     * @param objectMapper {@link ObjectMapper}
     */
    public void setObjectMapper(ObjectMapper objectMapper) {
        if (objectMapper == null) {
            throw new IllegalArgumentException("The objectMapper parameter cannot be null");
        }
        m_objectMapper = objectMapper;
    }

    /**
     *
     * Sets the {@link PolicyService}
     *
     * @param policyService
     *            The {@link PolicyService}
     */
    public void setPolicyService(PolicyService policyService) {
        if (policyService == null) {
            throw new IllegalArgumentException("The policy service parameter cannot be null");
        }
        m_policyService = policyService;
    }

    /**
     * Sets the {@link SiteService}
     *
     * @param siteService
     *            The {@link SiteService}
     */
    public void setSiteService(SiteService siteService) {
        if (siteService == null) {
            throw new IllegalArgumentException("The site service service parameter cannot be null");
        }
        m_siteService = siteService;
    }

    /**
     *
     * Sets the {@link AssetService}
     *
     * @param assetService
     *            The {@link AssetService}
     */
    public void setAssetService(AssetService assetService) {
        if (assetService == null) {
            throw new IllegalArgumentException("The asset service parameter cannot be null");
        }
        m_assetService = assetService;
    }

    /**
     * Sets the {@link IRequestUserProvider}
     *
     * @param userProvider
     *            The {@link IRequestUserProvider}
     */
    public void setRequestUserProvider(IRequestUserProvider userProvider) {
        if (userProvider == null) {
            throw new IllegalArgumentException("The user provider parameter cannot be null");
        }
        m_userProvider = userProvider;
    }

    /**
     * Sets the {@link UserPrivilegeRepository}
     * @param userPrivilegeRepository
     *  the {@link UserPrivilegeRepository}
     */
    public void setUserPrivilegeRepository(UserPrivilegeRepository userPrivilegeRepository) {
        m_userPrivilegeRepository = Objects.requireNonNull(userPrivilegeRepository, "The user privilege repository cannot be null");
    }

    /**
     *
     * Sets the {@link ScanTemplateService}
     *
     * @param scanTemplateService
     *            The {@link ScanTemplateService}
     */
    public void setScanTemplateService(ScanTemplateService scanTemplateService) {
        if (scanTemplateService == null) {
            throw new IllegalArgumentException("The scan template parameter cannot be null");
        }
        m_scanTemplateService = scanTemplateService;
    }

    /**
     *
     * Sets the {@link ISiloIDProvider}
     *
     * @param siloIDProvider
     *            the {@link ISiloIDProvider}
     */
    public void setSiloIDProvider(ISiloIDProvider siloIDProvider) {
        m_siloIDProvider = siloIDProvider;
    }

    /**
     *
     * Sets the {@link PolicyBenchmarkImporter}
     *
     * @param policyBenchmarkImporter
     *            the {@link PolicyBenchmarkImporter}
     */
    public void setPolicyBenchmarkImporter(PolicyBenchmarkImporter policyBenchmarkImporter) {
        m_policyBenchmarkImporter = policyBenchmarkImporter;
    }

    /**
     * Sets the scan data service provider.
     * @param provider The scan data service provider.
     */
    public void setScanDataServiceProvider(IScanDataServiceProvider provider) {
        // requireNonNull rejects null with a NullPointerException that carries no message.
        m_scanDataServiceProvider = Objects.requireNonNull(provider);
    }

    /**
     * Sets the scan service
     * @param scanService The scan service
     */
    public void setScanService(ScanService scanService) {
        if (scanService == null) {
            throw new IllegalArgumentException("The scan service parameter cannot be null");
        } else {
            m_scanService = scanService;
        }
    }

    /**
     *
     * This handles bulk approval, rejection or removal of overrides via the UI checkboxes.
     *
     * @param actionString
     *            The action (approve, reject or remove)
     *
     * @param overrideIDListString
     *            The list of overrides Ids.
     *
     * @param reviewerComment
     *            A comment from the reviewer when the override is approved or rejected
     *
     * @param expireDate
     *            some date and time when the exception expires
     * @return the AJAX response object
     * @throws AjaxException
     *             An ajax exception
     * @throws PolicyServiceException
     *             An error occurred during the update
     * @throws ParseException
     *             Exception occurred due to override id parsing failure.
     */
    @ResponseBody
    @RequestMapping(value = "/policy/overridePolicies")
    public AjaxObject bulkPolicyOverrides(@RequestParam("action") String actionString, @RequestParam("override_ids") String overrideIDListString,
            @RequestParam(value = "reviewer_comment", required = false) String reviewerComment, @RequestParam(value = "expire_date", required = false) Long expireDate)
            throws ParseException, PolicyServiceException, AjaxException {
        // valueOf throws IllegalArgumentException when the action string is not an exact,
        // case-sensitive enum constant name, so an unknown action fails before any override is
        // loaded or changed.
        VulnerabilityExceptionAction action = VulnerabilityExceptionAction.valueOf(actionString);

        // Only APPROVE, REJECT and REMOVE are handled. Any other constant of the enum reaches the
        // default branch and raises an AjaxException with the action name as its message argument.
        switch(action) {
            case APPROVE:
            case REJECT:
            case REMOVE:
                // Convert the list of id strings to BasePolicyOverrideIDs.
                String[] idCollection = overrideIDListString.split(",");
                // The set collapses repeated IDs: "3, 5,5" splits into "3", " 5" and "5", each
                // trimmed and parsed, giving {3, 5}. A piece that is not a number makes
                // Long.valueOf throw NumberFormatException, so no override is touched.
                Set<BasePolicyOverride.PolicyOverrideID> idOverrideSet = new HashSet<BasePolicyOverride.PolicyOverrideID>(idCollection.length);

                for(String id : idCollection) {
                    idOverrideSet.add(new BasePolicyOverride.PolicyOverrideID(Long.valueOf(id.trim())));
                }

                // These stay null for REMOVE. For approve and reject they are filled in once and
                // shared by every override in the request, so all overrides get the same reviewer,
                // timestamp and expiry.
                User approvedUser = null;
                Date approvedDate = null;
                Date expiredDate = null;
                VulnerabilityExceptionState state = null;

                if(!action.equals(VulnerabilityExceptionAction.REMOVE)) {
                    // The reviewer is a fresh User holding only the request user's ID and name,
                    // not the User object returned by the provider.
                    approvedUser = new User();
                    approvedUser.setUserID(m_userProvider.getUser().getUserID());
                    approvedUser.setUserName(m_userProvider.getUser().getUserName());
                    approvedDate = new Date();

                    // A null or negative expire_date sets no expiry. Any other value is read as
                    // epoch milliseconds and must lie in the future: 0 becomes the epoch instant,
                    // which is before now, so the request fails with policyOverride.expiredate
                    // before any override is changed.
                    if(expireDate != null && expireDate >= 0L) {
                        expiredDate = new Date(expireDate);

                        if(expiredDate.before(new Date())) {
                            throw new AjaxException("policyOverride.expiredate");
                        }
                    }

                    // APPROVE maps to APPROVED and REJECT to REJECTED; REMOVE takes the else
                    // branch and maps to DELETED.
                    state = action.equals(VulnerabilityExceptionAction.APPROVE) ? VulnerabilityExceptionState.APPROVED
                            : VulnerabilityExceptionState.REJECTED;
                } else {
                    state = VulnerabilityExceptionState.DELETED;
                }

                // Loads the overrides for the collected IDs; the loop below updates only the
                // overrides the service returns.
                Collection<? extends BasePolicyOverride> policyOverrides = m_policyService.getPolicyOverrides(idOverrideSet);

                for(BasePolicyOverride policyOverride : policyOverrides) {
                    // Mark the override with the approved user and date
                    // or removed user and date.
                    if(!action.equals(VulnerabilityExceptionAction.REMOVE)) {
                        // When the request carries no expiry, an override keeps whatever expiry
                        // date it already had.
                        if(expiredDate != null) {
                            policyOverride.setExpiredDate(expiredDate);
                        }

                        policyOverride.setApprovedUser(approvedUser);
                        policyOverride.setApprovedDate(approvedDate);
                        // Review fields are written only for approve and reject; a removal leaves
                        // the earlier reviewer, review date and comment on the override.
                        policyOverride.setReviewReason(reviewerComment);
                    }

                    // record what the old state was before updating again.
                    VulnerabilityExceptionState oldState = policyOverride.getState();

                    // The previous state was captured before setState overwrites it, so
                    // updatePolicyOverride receives both the old and the new state of each
                    // override.
                    policyOverride.setState(state);
                    m_policyService.updatePolicyOverride(policyOverride, oldState);
                }

                // Success is reported only after the loop has passed every returned override to
                // updatePolicyOverride; a PolicyServiceException from it leaves the method before
                // this reply is built.
                AjaxObject aObject = new AjaxObject();

                aObject.setResponseType("PolicyOverrideResponse");
                aObject.setSuccess(true);
                return aObject;
            default:
                throw new AjaxException("policyOverride.bulk.unsupported", new String[] {action.toString()});
        }
    }

    /**
     * Exports the policy results for the node id passed in as a dynamic table.
     *
     * @param request
     *            the servlet request
     * @param response
     *            the servlet response
     * @param locale
     *            the locale
     * @param nodeID
     *            the node ID
     * @param tableId
     *            the table id
     * @throws IOException
     *             IO exception
     * @throws AssetServiceException
     *             if an asset service exception occurs
     */
    @RequestMapping(value = "/policy/node/dyntable")
    public void dyntableNodePolicies(HttpServletRequest request, HttpServletResponse response, Locale locale, @RequestParam("nodeID") Long nodeID,
            @RequestParam(value = "tableID", required = false) String tableId) throws IOException, AssetServiceException {
        // The reply is declared as XML; APEResultExporter writes the node's result table through a
        // BufferedFormattedWriter around the response writer.
        response.setContentType("text/xml");

        APEResultExporter exporter = new APEResultExporter(m_policyService);

        BufferedFormattedWriter writer = new BufferedFormattedWriter(response.getWriter());

        NodeID nodeIdObject = new NodeID(nodeID);
        // The node is loaded only to learn its asset ID, so the exporter receives both the node
        // and the asset it belongs to.
        Node node = m_assetService.getNode(nodeIdObject);
        AssetID dev_id = node.getAssetID();
        exporter.export(nodeIdObject, dev_id, writer, tableId, locale);
    }

    /**
     * Exports the policy results for the device id passed in as a dynamic table.
     *
     * @param request
     *            the servlet request
     * @param response
     *            the servlet response
     * @param locale
     *            the locale
     * @param devID
     *            the device id
     * @param tableId
     *            the table id
     * @throws IOException
     *             IO exception
     */
    @RequestMapping(value = "/policy/asset/dyntable")
    public void dyntableAssetPolicies(HttpServletRequest request, HttpServletResponse response, Locale locale,
            @RequestParam("assetID") Long devID, @RequestParam(value = "tableID", required = false) String tableId) throws IOException {
        // Same as the node export but keyed only by asset ID, so no node lookup is needed.
        response.setContentType("text/xml");

        APEResultExporter exporter = new APEResultExporter(m_policyService);

        BufferedFormattedWriter writer = new BufferedFormattedWriter(response.getWriter());
        exporter.export(new AssetID(devID), writer, tableId, locale);
    }

    /**
     * Exports the policy override results for the table id passed in as a dynamic table.
     *
     * @param locale
     *            Locale
     * @param response
     *            {@link HttpServletResponse}
     * @param tableID
     *            tableID
     * @throws IOException
     *             IO exception
     * @throws AssetServiceException
     *             An error occurred while retrieving asset data
     */
    @RequestMapping(value = "/policy/policy-override-synopsis")
    public void policyOverrideSynopsis(Locale locale, HttpServletResponse response, @RequestParam("tableID") String tableID)
            throws IOException, AssetServiceException {
        // Unlike the two exporters above, this one writes through the response output stream
        // rather than the writer and is built without the policy service.
        PolicyOverrideExporter exporter = new PolicyOverrideExporter();
        response.setContentType("text/xml");
        exporter.export(new BufferedFormattedWriter(response.getOutputStream()), tableID, locale);
    }

    /**
     * Forwards to the JSP for the policy rule results.
     *
     * @param ruleID
     *            (optional) The policy rule ID.
     * @param nodeID
     *            The node ID
     * @param devID
     *            (optional) The device ID
     * @return Method and page names get returned as a {@link ModelAndView}
     * @throws AssetServiceException
     *             An error occurred while retrieving the asset
     * @throws SiteServiceException
     *             An error occurred while retrieving site information
     * @throws ScanTemplateServiceException
     *             An error occurred while retrieving scan template information
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/policy/policy-rule-results.jsp")
    public ModelAndView loadPolicyRuleResults(@ModelAttribute("policyRuleID") PolicyRuleID ruleID, @ModelAttribute("nodeID") NodeID nodeID,
            @ModelAttribute("assetID") AssetID devID) throws AssetServiceException, SiteServiceException, ScanTemplateServiceException {
        // Builds the rule results view. Benchmark and policy are read from the rule's own ID, so
        // ruleID must be non-null, which setRequestParamsToModel only provides when benchmarkID,
        // benchmarkVersion, benchmarkScope, policyID and ruleID were all sent.
        ModelAndView modelAndView = new ModelAndView("/policy/policy-rule-results");
        PolicyBenchmarkID benchmarkID = ruleID.getPolicyID().getPolicyBenchmarkID();
        modelAndView.addObject("benchmarkID", benchmarkID.getID());
        modelAndView.addObject("policyID", ruleID.getPolicyID().getID());

        // devID wins when both IDs are present. Only one of them is added here; the node branch
        // below may add nodeID again from the loaded node.
        if(devID != null) {
            modelAndView.addObject("devID", devID.getID());
        }else if(nodeID != null) {
            modelAndView.addObject("nodeID", nodeID.getID());
        }

        modelAndView.addObject("benchmarkScope", benchmarkID.getScope().toString());
        modelAndView.addObject("benchmarkVersion", benchmarkID.getVersion());
        modelAndView.addObject("ruleID", ruleID.getID());

        // Asset path: site details come from every site holding the asset. Exactly one site adds
        // its ID and name; several sites add siteID -1 and no name; no sites add neither key.
        if(devID != null) {
            List<Site> sites = m_siteService.getAllAssetSites(devID);

            if(sites.size() == 1) {
                modelAndView.addObject("siteID", sites.get(0).getID().getID());
                modelAndView.addObject("siteName", sites.get(0).getName());
            } else if(sites.size() > 1) {
                // Connection to nothing to attract attention to the fact that the device belongs to multiple sites
                modelAndView.addObject("siteID", -1);
            }

            Asset asset = m_assetService.getLegacyAsset(devID);

            if(asset != null) {
                modelAndView.addObject("assetID", asset.getID().getID());
                // The IP is shown when the asset has one, otherwise the asset name.
                modelAndView.addObject("assetName", asset.getAssetIP() != null ? asset.getAssetIP() : asset.getAssetName());
            }
        } else {
            // Node path: the asset owning the node is looked up. When none is found, no site, scan
            // or node details are added and the view has only the IDs set above.
            Asset asset = m_assetService.getAsset(nodeID);

            if(asset != null) {
                List<Site> sites = m_siteService.getAllAssetSites(asset.getID());

                if(sites.size() == 1) {
                    modelAndView.addObject("siteID", sites.get(0).getID().getID());
                    modelAndView.addObject("siteName", sites.get(0).getName());
                } else if(sites.size() > 1) {
                    // Connection to nothing to attract attention to the fact that the device belongs to multiple sites
                    modelAndView.addObject("siteID", -1);
                }

                Node node = asset.getNode(nodeID);
                // The scan template name is resolved from the node's scan ID, rewrapped as a plain
                // ScanID, and shown next to that scan ID.
                String ScanTemplateName = m_scanTemplateService.getScanTemplateName(new ScanID(node.getScanID().getID()));
                modelAndView.addObject("scanID", node.getScanID().getID());
                modelAndView.addObject("scanName", ScanTemplateName);
                modelAndView.addObject("nodeID", node.getID().getID());
                modelAndView.addObject("nodeName", node.getSystemName());
            }
        }

        return modelAndView;
    }

    /**
     * Forwards to the JSP for the policy results.
     *
     * @param policyID
     *            (optional) (dependent on nodeID) The policy ID
     * @param nodeID
     *            The node ID
     * @param devID
     *            (optional) The device ID
     * @return Method and page names get returned as a {@link ModelAndView}
     * @throws SiteServiceException
     *             An error occurred while retrieving site information
     * @throws AssetServiceException
     *             An error occurred while retrieving the asset
     * @throws ScanTemplateServiceException
     *             An error occurred while retrieving scan template information
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/policy/policy-results.jsp", method = {RequestMethod.GET, RequestMethod.HEAD})
    public ModelAndView loadPolicyResults(@ModelAttribute("policyID") PolicyID policyID, @ModelAttribute("nodeID") NodeID nodeID,
            @ModelAttribute("assetID") AssetID devID) throws SiteServiceException, AssetServiceException, ScanTemplateServiceException {
        // Same model as loadPolicyRuleResults without the rule ID; the benchmark is read straight
        // from policyID, so policyID must be non-null.
        ModelAndView modelAndView = new ModelAndView("/policy/policy-results");
        PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();
        modelAndView.addObject("benchmarkID", benchmarkID.getID());
        modelAndView.addObject("policyID", policyID.getID());

        if(devID != null) {
            modelAndView.addObject("devID", devID.getID());
        }else if(nodeID != null) {
            modelAndView.addObject("nodeID", nodeID.getID());
        }

        modelAndView.addObject("benchmarkScope", benchmarkID.getScope().toString());
        modelAndView.addObject("benchmarkVersion", benchmarkID.getVersion());

        // Same site rule as the rule page: one site gives its ID and name, several give siteID -1,
        // none give nothing.
        if(devID != null) {
            List<Site> sites = m_siteService.getAllAssetSites(devID);

            if(sites.size() == 1) {
                modelAndView.addObject("siteID", sites.get(0).getID().getID());
                modelAndView.addObject("siteName", sites.get(0).getName());
            } else if(sites.size() > 1) {
                // Connection to nothing to attract attention to the fact that the device belongs to multiple sites
                modelAndView.addObject("siteID", -1);
            }

            Asset asset = m_assetService.getLegacyAsset(devID);

            if(asset != null) {
                modelAndView.addObject("assetID", asset.getID().getID());
                modelAndView.addObject("assetName", asset.getAssetIP() != null ? asset.getAssetIP() : asset.getAssetName());
            }
        } else {
            // Node path mirrors loadPolicyRuleResults, including the scan template lookup through
            // the node's scan ID.
            Asset asset = m_assetService.getAsset(nodeID);

            if(asset != null) {
                List<Site> sites = m_siteService.getAllAssetSites(asset.getID());

                if(sites.size() == 1) {
                    modelAndView.addObject("siteID", sites.get(0).getID().getID());
                    modelAndView.addObject("siteName", sites.get(0).getName());
                } else if(sites.size() > 1) {
                    // Connection to nothing to attract attention to the fact that the device belongs to multiple sites
                    modelAndView.addObject("siteID", -1);
                }

                Node node = asset.getNode(nodeID);
                String ScanTemplateName = m_scanTemplateService.getScanTemplateName(new ScanID(node.getScanID().getID()));
                modelAndView.addObject("scanID", node.getScanID().getID());
                modelAndView.addObject("scanName", ScanTemplateName);
                modelAndView.addObject("nodeID", node.getID().getID());
                modelAndView.addObject("nodeName", node.getSystemName());
            }
        }

        return modelAndView;
    }

    /**
     * Gets the asset listings for a particular policy
     *
     * @param locale
     *            the local
     * @param dir
     *            the sort direction
     * @param results
     *            the results on a page
     * @param startIndex
     *            the start row for a page
     * @param sortColumnString
     *            this is the current sort column value
     * @param policyID
     *            The policy ID
     * @return A json object with asset information.
     */
    @RequestMapping(value = "/policy/policyAssetListing", method = RequestMethod.POST)
    @ResponseBody
    public String loadPolicyAssetListing(Locale locale, @RequestParam("dir") String dir, @RequestParam("results") int results,
            @RequestParam("startIndex") int startIndex, @RequestParam("sort") String sortColumnString, @ModelAttribute("policyID") final PolicyID policyID) {
        // An empty sort direction or column returns a localized error text as the response body
        // instead of JSON; the same guard opens most table endpoints below.
        if(dir.isEmpty() || sortColumnString.isEmpty()) {
            return m_messageSource.getMessage("dataTransferPrevented.error", null, locale);
        }

        UserPreferences userPreferences = new UserPreferences();

        // The criteria always carry the raw results and startIndex, -1 values included; only
        // whether a sort preference is recorded depends on the check below.
        AssetPageCriteria pageCriteria = new AssetPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_POLICY_SEARCH_FILTER, results, startIndex);

        /*
         * check if we need to set preferences to load from user preferences
         */
        boolean loadFromUserPreferences = dir.equals("-1") || results == -1 || startIndex == -1 || sortColumnString.equals("-1") ? true : false;

        /*
         * this determines if the user sort settings are overridden
         */
        if(!loadFromUserPreferences) {
            // Descending when dir is DESC or yui-dt-desc in any letter case, ascending otherwise;
            // "asc", "yui-dt-asc" or any other text all sort ascending.
            boolean ascending = !(dir.equalsIgnoreCase("DESC") || dir.equalsIgnoreCase("yui-dt-desc"));

            // The front-end column name is mapped to its back-end column through
            // AssetColumnMappings, and stored as the single column preference with the chosen
            // direction.
            userPreferences.addNewColumnPreference(
                    fromFrontEndToBackEnd(sortColumnString, AssetColumnMappings.values()),
                    ascending,
                    true);
        }

        // Runs before getAssets, so the criteria already reflect the column sort registered for
        // the policy asset listing table and the preferences built above when the page is queried.
        synchronizeUserPreferences(
                pageCriteria,
                findColumnSort(AssetColumnSort.POLICY_ASSET_LISTING.getTableName(), AssetColumnSort.values()),
                userPreferences);

        // The pair holds the total number of matching assets (A) and this page's assets (B);
        // Page.buildPage combines both with the criteria.
        Pair<Integer, Collection<Asset>> assetsPage = m_policyService.getAssets(policyID, pageCriteria);
        Page page = Page.buildPage(assetsPage.getA(), assetsPage.getB(), pageCriteria);

        // The back-end sort column is mapped back to its front-end name so the table can mark the
        // column it is sorted by.
        page.setSortColumn(fromBackEndToFrontEnd(page.getSortColumn(), AssetColumnMappings.values()));

        JsonConfig jsonConfig = getJsonConfigObject();
        // One percent format serves every row and is capped at two fraction digits below, so a
        // compliance of 0.1234 prints as 12.34% in an English locale.
        final NumberFormat percentInstance = NumberFormat.getPercentInstance(locale);
        final String naText = m_messageSource.getMessage("PolicyResultType.N/A.label", null, locale);
        final String naTooltip = m_messageSource.getMessage("PolicyResultType.N/A.tooltip", null, locale);

        percentInstance.setMaximumFractionDigits(2);

        // add JSON processor that converts each asset with its policy compliance information
        JsonBeanProcessor jsonBeanProcessor = new JsonBeanProcessor() {
            @Override
            public JSONObject processBean(Object obj, JsonConfig jsonConfig) {
                // Replaces the default bean serialization of each Asset in the page with a
                // hand-built object; policyID is captured from the request, so every row describes
                // the same policy.
                Asset asset = (Asset) obj;
                // The asset's summary for this policy supplies the result type and the rule
                // compliance percentage written below.
                PolicySummary summary = asset.getPolicySummary(policyID);
                // assign asset specific policy information.
                JSONObject assetObject = new JSONObject().element("devID", asset.getID().getID());
                assetObject.element("policyID", policyID.getID());
                assetObject.element("benchmarkID", policyID.getPolicyBenchmarkID().getID());
                assetObject.element("benchmarkVersion", policyID.getPolicyBenchmarkID().getVersion());
                assetObject.element("benchmarkScope", policyID.getScope().toString());
                assetObject.element("assetIP", asset.getAssetIP());
                assetObject.element("assetOSName", asset.getAssetOSName());
                assetObject.element("lastScanDate", asset.getLastScanDate());

                // The result type's class simple name and code select both the icon and the
                // tooltip message through MessageSourceHelper; only the key type differs between
                // the two lookups.
                PolicyResultType type = summary.getPolicyResultType();
                String message = MessageSourceHelper.getMessage(type.getClass().getSimpleName(),
                                                                type.getCode(),
                                                                MessageSourceHelper.MessageKeyType.ICON,
                                                                locale,
                                                                m_messageSource);
                assetObject.element("complianceTestResult", message);

                message = MessageSourceHelper.getMessage(type.getClass().getSimpleName(),
                                                         type.getCode(),
                                                         MessageSourceHelper.MessageKeyType.TOOLTIP,
                                                         locale,
                                                         m_messageSource);
                assetObject.element("complianceResultIconTooltip", message);
                assetObject.element("assetName", asset.getAssetName());
                // Not-applicable summaries show the localized N/A label and tooltip; otherwise the
                // value and its tooltip are the same formatted percentage.
                assetObject.element("assetCompliance", summary.isNotApplicable() ? naText : percentInstance.format(summary.getRuleCompliancePercentage()));
                assetObject.element("assetComplianceTooltip", summary.isNotApplicable() ? naTooltip : percentInstance.format(summary.getRuleCompliancePercentage()));
                return assetObject;
            }
        };

        // Registering the processor for Asset makes JSONObject.fromObject use it for every Asset
        // inside the page, while the other page fields keep the config from getJsonConfigObject.
        jsonConfig.registerJsonBeanProcessor(Asset.class, jsonBeanProcessor);

        return JSONObject.fromObject(page, jsonConfig).toString();
    }

    /**
     * Gets the asset listings for a particular policy rule
     *
     * @param locale
     *            the local
     * @param dir
     *            the sort direction
     * @param results
     *            the results on a page
     * @param startIndex
     *            the start row for a page
     * @param sortColumnString
     *            this is the current sort column value
     * @param ruleID
     *            The policy rule ID
     * @return A json object with asset information.
     */
    @RequestMapping(value = "/policy/policyRuleAssetListing", method = RequestMethod.POST)
    @ResponseBody
    public String loadPolicyRuleAssetListing(Locale locale, @RequestParam("dir") String dir, @RequestParam("results") int results,
            @RequestParam("startIndex") int startIndex, @RequestParam("sort") String sortColumnString, @ModelAttribute("policyRuleID") final PolicyRuleID ruleID) {
        if(dir.isEmpty() || sortColumnString.isEmpty()) {
            return m_messageSource.getMessage("dataTransferPrevented.error", null, locale);
        }
        UserPreferences userPreferences = new UserPreferences();

        // Paging inputs are ignored here: the criteria use -1 for size and start and load every
        // asset, so dir, results, startIndex and sort only serve the emptiness check above.
        AssetPageCriteria pageCriteria = new AssetPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_POLICY_SEARCH_FILTER, -1, -1);
        pageCriteria.setLoadAll(true);

        final PolicyID policyID = ruleID.getPolicyID();
        // The preferences object passed here stays empty, since no request sort is recorded for
        // this table.
        synchronizeUserPreferences(
                pageCriteria,
                findColumnSort(AssetColumnSort.POLICY_RULE_ASSET_LISTING.getTableName(), AssetColumnSort.values()),
                userPreferences);
        // Returns the assets carrying result summaries for this rule together with the total
        // count.
        Pair<Integer, Collection<Asset>> assetsPage = m_policyService.getAssetPolicyRuleSummaries(ruleID, pageCriteria);
        Page page = Page.buildPage(assetsPage.getA(), assetsPage.getB(), pageCriteria);

        page.setSortColumn(fromBackEndToFrontEnd(page.getSortColumn(), AssetColumnMappings.values()));

        JsonConfig jsonConfig = getJsonConfigObject();
        NumberFormat.getPercentInstance(locale).setMaximumFractionDigits(2);

        JsonBeanProcessor jsonBeanProcessor = new JsonBeanProcessor() {
            @Override
            public JSONObject processBean(Object obj, JsonConfig jsonConfig) {
                Asset asset = (Asset) obj;
                JSONObject assetObject = new JSONObject().element("devID", asset.getID().getID());
                assetObject.element("policyID", policyID.getID());
                assetObject.element("ruleID", ruleID.getID());
                assetObject.element("benchmarkID", policyID.getPolicyBenchmarkID().getID());
                assetObject.element("benchmarkVersion", policyID.getPolicyBenchmarkID().getVersion());
                assetObject.element("benchmarkScope", policyID.getScope().toString());
                assetObject.element("assetIP", asset.getAssetIP());
                assetObject.element("assetOSName", asset.getAssetOSName());
                assetObject.element("lastScanDate", asset.getLastScanDate());
                assetObject.element("assetName", asset.getAssetName());

                // Assets without a summary for the rule still appear, just without
                // complianceTestResult and complianceResultIconTooltip fields.
                PolicyRuleResultSummary ruleSummary = asset.getPolicyRuleResultSummary(ruleID);
                if ( ruleSummary != null ){
                    PolicyResultType type = ruleSummary.getPolicyResultType();
                    String message = MessageSourceHelper.getMessage(type.getClass().getSimpleName(),
                                                                    type.getCode(),
                                                                    MessageSourceHelper.MessageKeyType.ICON,
                                                                    locale,
                                                                    m_messageSource);
                    assetObject.element("complianceTestResult", message);

                    message = MessageSourceHelper.getMessage(type.getClass().getSimpleName(),
                                                             type.getCode(),
                                                             MessageSourceHelper.MessageKeyType.TOOLTIP,
                                                             locale,
                                                             m_messageSource);
                    assetObject.element("complianceResultIconTooltip", message);
                }
                return assetObject;
            }
        };

        jsonConfig.registerJsonBeanProcessor(Asset.class, jsonBeanProcessor);

        return JSONObject.fromObject(page, jsonConfig).toString();
    }

    /**
     * Gets the rule listings for a particular policy
     *
     * @param locale
     *            the locale
     * @param dir
     *            the sort direction
     * @param results
     *            the results on a page
     * @param startIndex
     *            the start row for a page
     * @param sortColumnString
     *            this is the current sort column value
     * @param policyID
     *            the policy ID
     * @return A json array of policy rule information
     */
    @RequestMapping(value = "/policy/policyRuleListing", method = RequestMethod.POST)
    @ResponseBody
    public String loadPolicyRuleListing(Locale locale, @RequestParam("dir") String dir, @RequestParam("results") int results,
            @RequestParam("startIndex") int startIndex, @RequestParam("sort") String sortColumnString, @ModelAttribute("policyID") final PolicyID policyID) {
        if(dir.isEmpty() || sortColumnString.isEmpty()) {
            return m_messageSource.getMessage("dataTransferPrevented.error", null, locale);
        }

        // userPreferences receives the request sort inside buildPageCriteria, while userRules,
        // still empty, is the object handed to synchronizeUserPreferences.
        UserPreferences userPreferences = new UserPreferences();
        UserPreferences userRules = new UserPreferences();

        PolicyPageCriteria pageCriteria = buildPageCriteria(PolicyPageCriteria.PageType.ALL_POLICY_RULES, dir,
                                                            results, startIndex, sortColumnString, userPreferences);
        synchronizeUserPreferences(pageCriteria, findColumnSort(PolicyColumnSort.POLICY_RULE_LISTING.getTableName(),
                                                                PolicyColumnSort.values()), userRules);

        // Each rule summary becomes a PolicyRuleResultDTO carrying the rule's profile, passing and
        // failing asset counts, description and ID; the whole list forms one page whose total is
        // the list size.
        List<PolicyRuleSummary> summaries = m_policyService.getAssetPolicyRuleSummaries(policyID);
        List<PolicyRuleResultDTO> converted = new ArrayList<>();

        for(PolicyRuleSummary d : summaries) {
            PolicyRuleResultDTO rule = new PolicyRuleResultDTO(d.getPolicyRuleTitle(), policyID.getID());

            rule.changeProfile(d.getPolicyRuleID().getProfile());
            rule.setCompliantAssets(d.getCompliantAssets());
            rule.setNonCompliantAssets(d.getNonCompliantAssets());
            rule.setDescription(d.getDescription());
            rule.setID(d.getPolicyRuleID().getID());

            converted.add(rule);
        }

        Page page = Page.buildPage(converted.size(), converted, pageCriteria);

        page.setSortColumn(fromBackEndToFrontEnd(page.getSortColumn(), AssetColumnMappings.values()));

        JsonConfig jsonConfig = getJsonConfigObject();
        final NumberFormat percentInstance = NumberFormat.getPercentInstance(locale);
        percentInstance.setMaximumFractionDigits(2);
        final String naText = m_messageSource.getMessage("PolicyResultType.N/A.label", null, locale);
        final String naTooltip = m_messageSource.getMessage("PolicyResultType.N/A.tooltip", null, locale);

        JsonBeanProcessor jsonBeanProcessor = new JsonBeanProcessor() {
            @Override
            public JSONObject processBean(Object obj, JsonConfig jsonConfig) {
                PolicyRuleResultDTO rule = (PolicyRuleResultDTO) obj;
                JSONObject ruleObject = new JSONObject().element("ruleID", rule.getID());
                ruleObject.element("policyID", policyID.getID());
                ruleObject.element("benchmarkID", policyID.getPolicyBenchmarkID().getID());
                ruleObject.element("benchmarkVersion", policyID.getPolicyBenchmarkID().getVersion());
                ruleObject.element("benchmarkScope", policyID.getPolicyBenchmarkID().getScope().toString());

                ruleObject.element("ruleName", rule.getRuleName());

                ruleObject.element("assetsPassedCount", rule.getCompliantAssets());
                ruleObject.element("assetsFailedCount", rule.getNonCompliantAssets());
                ruleObject.element("description", rule.getDescription());
                // Rules flagged not applicable show the N/A label and tooltip; the others show the
                // compliance percentage with at most two fraction digits.
                ruleObject.element("assetCompliancePercentage", rule.isNotApplicable() ? naText : percentInstance.format(rule.getCompliancePercentage()));
                ruleObject.element("assetCompliancePercentageTooltip", rule.isNotApplicable() ? naTooltip : percentInstance.format(rule.getCompliancePercentage()));
                return ruleObject;
            }
        };

        jsonConfig.registerJsonBeanProcessor(PolicyRuleResultDTO.class, jsonBeanProcessor);

        return JSONObject.fromObject(page, jsonConfig).toString();
    }

    /**
     * Exports the policy rule results for a particular policy and asset/node as CSV
     *
     * @param requestLocale
     *            the locale
     * @param response
     *            the response
     * @param policyID
     *            The policyID
     * @param nodeID
     *            The nodeID
     * @param assetID
     *            The assetID
     * @throws IOException
     *             IO Exception
     * @throws CSVProcessingException
     *            If any error when generating the CSV file occurred
     * @throws PolicyServiceException
     *            If an error in the policy service occurred
     */
    @RequestMapping(value = "/policy/rules/csv", method = {RequestMethod.GET, RequestMethod.HEAD})
    public void getPolicyRules(Locale requestLocale, HttpServletResponse response, @ModelAttribute("policyID") final PolicyID policyID, @ModelAttribute("nodeID") NodeID nodeID,
            @ModelAttribute("assetID") AssetID assetID) throws IOException, CSVProcessingException, PolicyServiceException {
        // Without a nodeID, the last node recorded for the asset under this policy is used. If the
        // asset has no summary for the policy, nodeID stays null and the CSV gets no data rows.
        if (nodeID == null) {
            // No node ID provided so must use assetID and policyID to determine node ID
            nodeID = getNodeID(assetID, policyID);
        }

        // Headers are set before anything is written, marking the reply as a UTF-8 attachment
        // named PolicyRulesListingExport.csv.
        response.setContentType("text/plain");
        response.setHeader("Content-Disposition", "attachment; filename=PolicyRulesListingExport.csv");
        response.setLocale(requestLocale);
        response.setCharacterEncoding("UTF-8");

        List<PolicyRuleDTO> policyRuleResults = new ArrayList<PolicyRuleDTO>();

        // Build policy rule list with various checks to skip loading data
        if (nodeID != null) {
            // A null summary means no results for this node and policy, which also leaves the list
            // empty.
            PolicyResultSummary policyResult = m_policyService.getPolicyResultSummaries(nodeID, policyID);

            if (policyResult != null) {
                for (PolicyRuleResultSummary policyRuleResult : policyResult.getPolicyRuleResults()) {
                    String resultType = policyRuleResult.getPolicyCheckResultType().getDisplayName();
                    // Icon description and tooltip are null in the export; each row carries the
                    // title, description, result display name, override flag, rule ID and IP
                    // address.
                    PolicyRuleDTO rule = new PolicyRuleDTO(policyRuleResult.getPolicyRuleTitle(), policyRuleResult.getPolicyRuleDescription(), null, null, resultType, policyRuleResult.hasActiveOverrides(), policyRuleResult.getPolicyRuleID().getID(), policyRuleResult.getIPAddress());

                    policyRuleResults.add(rule);
                }
            }
        }

        CSVBuilder csvBuilder = new CSVBuilder();
        // CSVBuilder writes the list to the response writer; every header name it reports is
        // localized through the prefix, so a column named title would use the key
        // policy.csv.title.
        csvBuilder.buildCSV(policyRuleResults, response.getWriter(), new ICSVColumnNameMapper() {
            /**
             * {@inheritDoc}
             *
             * @see com.belbeno.csv.ICSVColumnNameMapper#mapColumnName(String)
             */
            @Override
            public String mapColumnName(final String columnName) {
                return m_messageSource.getMessage(POLICY_CSV_PREFIX + columnName, null, requestLocale);
            }
        });
    }

    /**
     * Gets the policy rule listings for a particular asset or node and policy object
     *
     * @param locale
     *            the locale
     * @param dir
     *            the sort direction
     * @param results
     *            the results on a page
     * @param startIndex
     *            the start row for a page
     * @param sortColumnString
     *            this is the current sort column value
     * @param policyID
     *            the policy ID
     * @param nodeID
     *            the node ID
     * @param assetID
     *            the asset ID
     * @return The policy rule listings for a particular asset or node and policy object
     * @throws PolicyServiceException
     *             If an error in the policy service occurred
     */
    @RequestMapping(value = "/policy/rules", method = RequestMethod.POST)
    @ResponseBody
    public String fetchPolicyRules(
            Locale locale,
            @RequestParam("dir") String dir,
            @RequestParam("results") int results,
            @RequestParam("startIndex") int startIndex,
            @RequestParam("sort") String sortColumnString,
            @ModelAttribute("policyID") PolicyID policyID,
            @ModelAttribute("nodeID") NodeID nodeID,
            @ModelAttribute("assetID") AssetID assetID) throws PolicyServiceException {
        if (dir.isEmpty() || sortColumnString.isEmpty()) {
            return m_messageSource.getMessage("dataTransferPrevented.error", null, locale);
        }

        UserPreferences userPreferences = new UserPreferences();

        // buildPageCriteria records the request sort in userPreferences and picks the page size:
        // 10 when any paging input is -1, otherwise results.
        PolicyPageCriteria pageCriteria = buildPageCriteria(PolicyPageCriteria.PageType.ALL_POLICY_RULES, dir,
                                                            results, startIndex, sortColumnString, userPreferences);

        // Same node fallback as the CSV export: the asset's last node under this policy, or null
        // when the asset has no summary for it.
        if (nodeID == null) {
            // No node ID provided so must use assetID and policyID to determine node ID
            nodeID = getNodeID(assetID, policyID);
        }

        List<PolicyRuleDTO> policyRules = new ArrayList<PolicyRuleDTO>();

        // Build policy rule list with various checks to skip loading data
        if (nodeID != null) {
            PolicyResultSummary policyResult = m_policyService.getPolicyResultSummaries(nodeID, policyID);

            if (policyResult != null) {
                for (PolicyRuleResultSummary summary : policyResult.getPolicyRuleResults()) {
                    PolicyResultType type = summary.getPolicyResultType();
                    // Each rule gets the icon and tooltip text for its PolicyResultType, looked up
                    // by the type's class simple name and code, plus the display name of its check
                    // result type.
                    String message = MessageSourceHelper.getMessage(type.getClass().getSimpleName(),
                                                                    type.getCode(),
                                                                    MessageSourceHelper.MessageKeyType.ICON,
                                                                    locale,
                                                                    m_messageSource);
                    String iconDescription = message;
                    message = MessageSourceHelper.getMessage(type.getClass().getSimpleName(),
                                                             type.getCode(),
                                                             MessageSourceHelper.MessageKeyType.TOOLTIP,
                                                             locale,
                                                             m_messageSource);
                    String iconTooltip = message;
                    String resultType = summary.getPolicyCheckResultType().getDisplayName();
                    PolicyRuleDTO rule = new PolicyRuleDTO(summary.getPolicyRuleTitle(), summary.getPolicyRuleDescription(), iconDescription, iconTooltip, resultType, summary.hasActiveOverrides(), summary.getPolicyRuleID().getID(), summary.getIPAddress());

                    policyRules.add(rule);
                }
            }
        } else {
            // An unresolved node is only logged; the reply is still a valid page with no rows.
            LoggerConstants.DEFAULT_LOGGER.error("Unable to determine node ID object for policy rule listing");
        }

        synchronizeUserPreferences(pageCriteria, findColumnSort(PolicyColumnSort.ALL_POLICY_RULES.getTableName(),
                                                                PolicyColumnSort.values()), userPreferences);

        Page page = Page.buildPage(policyRules.size(), policyRules, pageCriteria);
        // The mapped sort column is restored for the client, and rows per page is then set to the
        // number of rules so every rule shows at once; with no rules it becomes 0.
        page.setSortColumn(fromBackEndToFrontEnd(page.getSortColumn(), PolicyColumnMappings.values()));
        // Show all rules on a single page.
        page.setRowsPerPage(policyRules.size());

        // Serialized with the default JsonConfig, so the DTOs are written as plain beans without
        // custom processors.
        return JSONObject.fromObject(page).toString();
    }

    /**
     * Get a page of {@link PolicyDTO} that define the overview information for policy results across all rules within a
     * policy for a specific asset or node
     *
     * @param locale
     *            the locale
     * @param dir
     *            the sort direction
     * @param results
     *            the results on a page
     * @param startIndex
     *            the start row for a page
     * @param sortColumnString
     *            this is the current sort column value
     * @param policyID
     *            Policy ID used to get report overview
     * @param nodeID
     *            Node ID used to get report overview
     * @param assetID
     *            Asset ID used to determine the node ID
     * @return The overview page in json form
     * @throws AssetServiceException
     *             Issues with assets.
     * @throws IOException
     *             Problems with reading or writing.
     */
    @RequestMapping(value = "/policy/overview", method = RequestMethod.POST)
    @ResponseBody
    public String fetchPolicyOverview(Locale locale, @RequestParam("dir") String dir, @RequestParam("results") int results, @RequestParam("startIndex") int startIndex,
            @RequestParam("sort") String sortColumnString, @ModelAttribute("policyID") PolicyID policyID, @ModelAttribute("nodeID") NodeID nodeID,
            @ModelAttribute("assetID") AssetID assetID) throws IOException, AssetServiceException {
        if(dir.isEmpty() || sortColumnString.isEmpty()) {
            return m_messageSource.getMessage("dataTransferPrevented.error", null, locale);
        }

        UserPreferences userPreferences = new UserPreferences();
        PolicyPageCriteria pageCriteria = buildPageCriteria(PolicyPageCriteria.PageType.ALL_POLICIES, dir,
                                                            results, startIndex, sortColumnString, userPreferences);
        if(nodeID == null) {
            // No node ID provided so must use assetID and policyID to determine node ID
            nodeID = getNodeID(assetID, policyID);
        }

        List<PolicyDTO> listPolicyOverviews = new ArrayList<PolicyDTO>();

        if(nodeID != null) {
            // Loads the node so its scan can describe when the results were collected.
            Node node = m_assetService.getNode(nodeID);

            if(node != null) {
                // Stays empty when the node has no scan ID or the user lacks access to the scan.
                String resultString = "";
                ScanID scanID = node.getScanID();

                if(scanID != null) {
                    try {
                        // The scan is loaded before its statistics; a PrivilegeException from
                        // either call is caught below and only logged at debug level.
                        BaseScan scan = m_scanService.getScan(scanID);
                        ScanStatistics stats = m_scanDataServiceProvider.getScanDataService()
                                .getScanStatistics(new SiloScanID(m_siloIDProvider.getID(), scanID.getID()));

                        // Running takes precedence over paused; a finished scan reports its finish
                        // time converted with String.valueOf.
                        if( stats.isRunning() ) {
                            resultString = m_messageSource.getMessage("scan.running", null, locale);
                        } else if(scan.isPaused()) {
                            resultString = m_messageSource.getMessage("scan.paused", null, locale);
                        } else {
                            resultString = String.valueOf(stats.finishTime());
                        }
                    } catch(PrivilegeException e) {
                        LoggerConstants.DEFAULT_LOGGER.debug("User {} doesn't have access to scan {}", m_userProvider.getUser().getUserName(), scanID.toString());
                    }
                }

                // One row per category of the policy's benchmark, each with the same policy title,
                // benchmark ID, version and scan status text, so a benchmark with three categories
                // yields three rows.
                Collection<PolicyCategoryID> Ids = m_policyService.getPolicyCategoryIDs(policyID.getPolicyBenchmarkID());
                Policy policy = m_policyService.getPolicy(policyID);

                for(PolicyCategoryID uuid : Ids) {
                    PolicyDTO overview = new PolicyDTO(policy.getTitle(), uuid.getName(), policyID.getPolicyBenchmarkID().getID(), policyID.getPolicyBenchmarkID().getVersion(), resultString);

                    listPolicyOverviews.add(overview);
                }
            }
        } else {
            // Only logged; the reply is an empty page rather than an error.
            LoggerConstants.DEFAULT_LOGGER.error("Unable to determine node ID for policy overview.");
        }

        synchronizeUserPreferences(pageCriteria, findColumnSort(PolicyColumnSort.ALL_POLICIES.getTableName(),
                                                                PolicyColumnSort.values()), userPreferences);

        Page page = Page.buildPage(listPolicyOverviews.size(), listPolicyOverviews, pageCriteria);
        page.setSortColumn(fromBackEndToFrontEnd(page.getSortColumn(), PolicyColumnMappings.values()));

        return JSONObject.fromObject(page).toString();
    }

    /**
     * Gets the overview data in page form for the the policy results for a specific policy rule
     *
     * @param locale
     *            the locale
     * @param dir
     *            the sort direction
     * @param results
     *            the results on a page
     * @param startIndex
     *            the start row for a page
     * @param sortColumnString
     *            this is the current sort column value
     * @param ruleID
     *            the rule ID
     * @return The overview in json string form
     */
    @RequestMapping(value = "/policy/ruleresults", method = RequestMethod.POST)
    @ResponseBody
    public String fetchPolicyRuleResultsOverview(Locale locale, @RequestParam("dir") String dir, @RequestParam("results") int results,
            @RequestParam("startIndex") int startIndex, @RequestParam("sort") String sortColumnString, @ModelAttribute("policyRuleID") PolicyRuleID ruleID) {
        if(dir.isEmpty() || sortColumnString.isEmpty()) {
            return m_messageSource.getMessage("dataTransferPrevented.error", null, locale);
        }

        UserPreferences userPreferences = new UserPreferences();
        PolicyPageCriteria pageCriteria = buildPageCriteria(PolicyPageCriteria.PageType.ALL_POLICY_RULE_RESULTS, dir,
                                                            results, startIndex, sortColumnString, userPreferences);
        // An unknown rule ID ends the request with IllegalArgumentException; otherwise the page
        // holds a single row with the rule title and its policy's title.
        PolicyRule rule = m_policyService.getPolicyRule(ruleID);

        if(rule == null) {
            throw new IllegalArgumentException("Invalid policy rule ID: " + ruleID);
        }

        List<PolicyRuleResultDTO> ruleResults = new ArrayList<PolicyRuleResultDTO>();

        ruleResults.add(new PolicyRuleResultDTO(rule.getTitle(), m_policyService.getPolicy(ruleID.getPolicyID()).getTitle()));
        synchronizeUserPreferences(pageCriteria, findColumnSort(PolicyColumnSort.ALL_POLICY_RULE_RESULTS.getTableName(),
                                                                PolicyColumnSort.values()), userPreferences);

        Page page = Page.buildPage(ruleResults.size(), ruleResults, pageCriteria);

        page.setSortColumn(fromBackEndToFrontEnd(page.getSortColumn(), PolicyColumnMappings.values()));

        return JSONObject.fromObject(page).toString();
    }

    /**
     * Gets the overview data in page form for the the policy rule results cce data for a specific policy rule
     *
     * @param request
     *              the current {@link HttpServletRequest}
     * @param locale
     *            the locale
     * @param dir
     *            the sort direction
     * @param results
     *            the results on a page
     * @param startIndex
     *            the start row for a page
     * @param sortColumnString
     *            this is the current sort column value
     * @param ruleID
     *            the rule ID
     * @return The overview in json string form
     * @throws CCEServiceException
     *             Issues with cce services for this.
     * @throws SQLException
     *             Issues with SQL for this
     * @throws DataStoreException
     *             Issues with data store for this.
     */
    @RequestMapping(value = "/policy/ruleresultscce", method = RequestMethod.POST)
    @ResponseBody
    public String fetchPolicyRuleResultsCCE(HttpServletRequest request, Locale locale, @RequestParam("dir") String dir, @RequestParam("results") int results,
            @RequestParam("startIndex") int startIndex, @RequestParam("sort") String sortColumnString, @ModelAttribute("policyRuleID") PolicyRuleID ruleID) throws DataStoreException, SQLException,
    CCEServiceException {
        if(dir.isEmpty() || sortColumnString.isEmpty()) {
            return m_messageSource.getMessage("dataTransferPrevented.error", null, locale);
        }

        final UserPreferences userPreferences = new UserPreferences();
        final PolicyPageCriteria pageCriteria = buildPageCriteria(PolicyPageCriteria.PageType.ALL_POLICY_RULE_RESULTS_CCE, dir,
                                                                  results, startIndex, sortColumnString, userPreferences);

        final List<PolicyRuleResultCCEDTO> ruleResults = new ArrayList<>();
        // Loads the rule together with its CCE items; a null rule gives an empty page.
        final PolicyRule rule = m_policyService.getPolicyRuleWithCCEItems(ruleID);

        if (rule != null) {
            for(CCEItem.CCEItemID ccEItemID: rule.getCCEItemIDs()) {
                String date = null;
                String description = null;
                String platform = ccEItemID.getPlatform();

                // Items without a platform keep null description and date and skip the CCE
                // service; items with one are looked up for their description and date, the date
                // rendered with toString.
                if(platform != null) {
                    CCEItem cceItem = m_cceService.getCCEItem(ccEItemID);
                    description = cceItem.getDescription();
                    date = cceItem.getDate().toString();
                }

                ruleResults.add(new PolicyRuleResultCCEDTO(ccEItemID.getID(), description, platform, date));
            }
        }

        synchronizeUserPreferences(pageCriteria, findColumnSort(PolicyColumnSort.ALL_POLICY_RULE_RESULTS_CCE.getTableName(),
                                                                PolicyColumnSort.values()), userPreferences);

        final Page page = Page.buildPage(ruleResults.size(), ruleResults, pageCriteria);
        page.setSortColumn(fromBackEndToFrontEnd(page.getSortColumn(), PolicyColumnMappings.values()));

        return JSONObject.fromObject(page).toString();
    }

    /**
     * Gets the overview data in page form for the the policy results for assets for a specific policy rule.
     *
     * @param locale
     *            the locale
     * @param dir
     *            the sort direction
     * @param results
     *            the results on a page
     * @param startIndex
     *            the start row for a page
     * @param sortColumnString
     *            this is the current sort column value
     * @param ruleID
     *            the rule ID
     * @param nodeID
     *            the nodeID object from the context
     * @param assetID
     *            the assetID object from the context
     * @return A page of PolicyAssetRuleResultDTO
     * @throws NoSuchMessageException
     *             If localization messages for the UI are missing.
     * @throws Exception
     *             If the data for the page could not be loaded.
     */
    @RequestMapping(value = "/policy/ruleresultsassets", method = RequestMethod.POST)
    @ResponseBody
    public Page<PolicyAssetRuleResultDTO> fetchPolicyRuleResultsAsset(Locale locale, @RequestParam("dir") String dir, @RequestParam("results") int results,
            @RequestParam("startIndex") int startIndex, @RequestParam("sort") String sortColumnString, @ModelAttribute("policyRuleID") PolicyRuleID ruleID,
            @ModelAttribute("nodeID") NodeID nodeID, @ModelAttribute("assetID") AssetID assetID) throws NoSuchMessageException, Exception {
        // Empty dir or sort skips the whole try block and ends in the IllegalArgumentException at
        // the bottom, carrying the localized dataTransferPrevented text.
        if(!dir.isEmpty() && !sortColumnString.isEmpty()) {
            try {
                UserPreferences userPreferences = new UserPreferences();
                PolicyPageCriteria pageCriteria = buildPageCriteria(PolicyPageCriteria.PageType.ALL_POLICY_RULE_RESULTS_ASSETS, dir,
                                                                    results, startIndex, sortColumnString, userPreferences);
                List<PolicyAssetRuleResultDTO> ruleResults = new ArrayList<PolicyAssetRuleResultDTO>();
                List<SitePermissionDTO> siteDTOs = new ArrayList<SitePermissionDTO>();
                // True until an asset ID is supplied; in nodal mode the site list is rebuilt from
                // each check result below instead of from the asset's sites.
                boolean nodalSearch = true;

                if(nodeID == null) {
                    // No node ID provided so must use assetID and policyID to determine node ID
                    nodeID = getNodeID(assetID, ruleID.getPolicyID());
                }

                // With an asset ID, the asset's sites are collected together with the current
                // user's right to view each one.
                if(assetID != null) {
                    // Collect the sites of the asset that the user is allowed to view.
                    nodalSearch = false;
                    Multimap<AssetID, Site> assetSites = m_assetService.getAssetSites(Arrays.asList(assetID));
                    Collection<Site> sites = assetSites.get(assetID);


                    for (Site site: sites) {
                        SitePrivileges siteUserPrivilege = m_userPrivilegeRepository.getSitePrivileges(m_userProvider.getUser().getID(), site.getID());
                        SitePermissionDTO dto = new SitePermissionDTO();
                        dto.setSiteID(site.getID());
                        dto.setSiteName(site.getName());
                        // Sites with no privilege record for the user are left out of siteDTOs;
                        // sites with a record are added with their canViewSite flag, which may be
                        // false.
                        if (siteUserPrivilege == null) {
                            dto.setViewable(false);
                        } else {
                            dto.setViewable(siteUserPrivilege.canViewSite());
                            siteDTOs.add(dto);
                        }
                    }
                }

                String ipAddress;
                int port;
                String siteName;
                PolicyResultType type;
                String relevantIcon;
                String relevantTooltip;
                String ruleTooltip;
                String iconDescription;
                String proof;
                // Null when the node has no results for the rule, which gives an empty page.
                PolicyRuleResultSummary ruleSummary = m_policyService.getPolicyRuleResultSummary(nodeID, ruleID);

                // Policy rule results may be missing for the node.
                if ( ruleSummary != null ){
                    for(PolicyCheckResultSummary summary : ruleSummary.getPolicyCheckResults()) {
                        // With more than one collected site the site column shows the localized
                        // global label; in nodal mode siteDTOs holds at most one entry, so the
                        // check result's own site name is used.
                        siteName = siteDTOs.size() > 1 ? m_messageSource.getMessage("site.global", null, locale)
                                                       : summary.getSiteName();
                        SiteID siteID = summary.getSiteID();
                        // In nodal mode the site list is replaced for each check result by one
                        // viewable entry for that result's site, so each row carries only its own
                        // site.
                        if(nodalSearch) {
                            SitePermissionDTO dto = new SitePermissionDTO();
                            dto.setSiteID(siteID);
                            dto.setSiteName(siteName);
                            dto.setViewable(true);
                            siteDTOs = Arrays.asList(dto);
                        }
                        port = summary.getPort();
                        ipAddress = summary.getIPAddress();
                        proof = summary.getProof();
                        // The check result's type supplies the relevance icon and tooltip; the
                        // rule summary's type, the same for every row, then supplies the rule icon
                        // and tooltip.
                        type = summary.getPolicyCheckResultType().getPolicyResultType();
                        relevantIcon = MessageSourceHelper.getMessage(type.getClass().getSimpleName(),
                                                                      type.getCode(),
                                                                      MessageSourceHelper.MessageKeyType.ICON,
                                                                      locale,
                                                                      m_messageSource);

                        relevantTooltip = MessageSourceHelper.getMessage(type.getClass().getSimpleName(),
                                                                         type.getCode(),
                                                                         MessageSourceHelper.MessageKeyType.TOOLTIP,
                                                                         locale,
                                                                         m_messageSource);
                        type = ruleSummary.getPolicyCheckResultType().getPolicyResultType();
                        iconDescription = MessageSourceHelper.getMessage(type.getClass().getSimpleName(),
                                                                         type.getCode(),
                                                                         MessageSourceHelper.MessageKeyType.ICON,
                                                                         locale,
                                                                         m_messageSource);

                        ruleTooltip = MessageSourceHelper.getMessage(type.getClass().getSimpleName(),
                                                                     type.getCode(),
                                                                     MessageSourceHelper.MessageKeyType.TOOLTIP,
                                                                     locale,
                                                                     m_messageSource);

                        PolicyAssetRuleResultDTO ruleResultAssset = new PolicyAssetRuleResultDTO(ipAddress, siteName,
                                                                                                 iconDescription,
                                                                                                 ruleTooltip,
                                                                                                 relevantIcon,
                                                                                                 relevantTooltip,
                                                                                                 siteDTOs, proof,
                                                                                                 port);
                        ruleResults.add(ruleResultAssset);
                    }
                }

                synchronizeUserPreferences(pageCriteria, findColumnSort(PolicyColumnSort.ALL_POLICY_RULE_RESULTS_ASSETS.getTableName(),
                                                                        PolicyColumnSort.values()), userPreferences);
                Page<PolicyAssetRuleResultDTO> page = Page.buildPage(ruleResults.size(), ruleResults, pageCriteria);
                page.setSortColumn(fromBackEndToFrontEnd(page.getSortColumn(), PolicyColumnMappings.values()));
                return page;
            } catch (Exception e) {
                LoggerConstants.DEFAULT_LOGGER.error("Unable to load policy results assets for policy ID {}.", ruleID.getPolicyID(), e);
                throw new Exception(m_messageSource.getMessage("populatingTablePrevented.error", null, locale));
            }
        }
        throw new IllegalArgumentException(m_messageSource.getMessage("dataTransferPrevented.error", null, locale));
    }

    /**
     * Gets the overview data in json string form for the the policy override results for a specific policy rule
     *
     * @param locale
     *            the locale
     * @param dir
     *            the sort direction
     * @param results
     *            the results on a page
     * @param startIndex
     *            the start row for a page
     * @param sortColumnString
     *            this is the current sort column value
     * @param ruleID
     *            the rule ID
     * @param nodeID
     *            the nodeID object from the context
     * @param assetID
     *            the assetID object from the context
     * @return the json string representing the list of overrides
     */
    @RequestMapping(value = "/policy/ruleresultsoverride", method = RequestMethod.POST)
    @ResponseBody
    public String fetchPolicyRuleResultsOverride(Locale locale, @RequestParam("dir") String dir, @RequestParam("results") int results,
            @RequestParam("startIndex") int startIndex, @RequestParam("sort") String sortColumnString, @ModelAttribute("policyRuleID") PolicyRuleID ruleID,
            @ModelAttribute("nodeID") NodeID nodeID, @ModelAttribute("assetID") AssetID assetID) {
        if(dir.isEmpty() || sortColumnString.isEmpty()) {
            return m_messageSource.getMessage("dataTransferPrevented.error", null, locale);
        }

        UserPreferences userPreferences = new UserPreferences();
        PolicyPageCriteria pageCriteria = buildPageCriteria(PolicyPageCriteria.PageType.ALL_POLICY_RULE_RESULTS_OVERRIDE, dir,
                                                            results, startIndex, sortColumnString, userPreferences);

        if(nodeID == null) {
            // No node ID provided so must use assetID and policyID to determine node ID
            nodeID = getNodeID(assetID, ruleID.getPolicyID());
        }

        // Unlike the JSON tables above, an unresolvable node fails this request instead of giving
        // an empty page.
        if(nodeID == null) {
            throw new IllegalArgumentException("Unable to determine a node ID.");
        }

        List<PolicyRuleResultOverrideDTO> ruleResults = new ArrayList<PolicyRuleResultOverrideDTO>();
        PolicyRuleResultSummary ruleSummary = m_policyService.getPolicyRuleResultSummary(nodeID, ruleID);
        // Submit dates are formatted with LONG date and LONG time styles in the request locale.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, locale);
        String newRule;
        Date submitDate;
        User submittedUser;
        String remark;
        VulnerabilityExceptionState state;

        if(ruleSummary != null) {
            // Tracks whether an approved override has been seen while walking getAllOverrides in
            // the order returned. Example: APPROVED, APPROVED, REJECTED, DELETED is shown as
            // APPROVED, EXPIRED, REJECTED, DELETED; overrides before the first approved one keep
            // their own state.
            boolean firstApproved = true;

            for(BasePolicyOverride policyOverride : ruleSummary.getAllOverrides()) {
                submitDate = policyOverride.getSubmittedDate();
                submittedUser = policyOverride.getSubmittedUser();
                remark = policyOverride.getRemark();
                newRule = policyOverride.getNewResultType().getDisplayName();
                state = policyOverride.getState();

                // Once an approved override has been seen, every later override that is not deleted or rejected
                // is shown as expired.
                if(!firstApproved && !state.equals(VulnerabilityExceptionState.DELETED)
                        && !state.equals(VulnerabilityExceptionState.REJECTED)) {
                    // Only the displayed state changes; the override object keeps its stored
                    // state.
                    state = VulnerabilityExceptionState.EXPIRED;
                }

                // Remember that the first approved override has been seen.
                if(firstApproved && state.equals(VulnerabilityExceptionState.APPROVED)) {
                    firstApproved = false;
                }

                // Each row holds the new result's display name, the remark, the submitter's name,
                // the formatted submit date and the state description.
                ruleResults.add(new PolicyRuleResultOverrideDTO(newRule, remark, submittedUser.getUserName(),
                                                                dateFormat.format(submitDate), state.getDescription()));
            }
        }

        synchronizeUserPreferences(pageCriteria, findColumnSort(PolicyColumnSort.ALL_POLICY_RULE_RESULTS_OVERRIDE.getTableName(),
                                                                PolicyColumnSort.values()), userPreferences);
        Page page = Page.buildPage(ruleResults.size(), ruleResults, pageCriteria);

        page.setSortColumn(fromBackEndToFrontEnd(page.getSortColumn(), PolicyColumnMappings.values()));

        return JSONObject.fromObject(page).toString();
    }

    /**
     *
     * Creates the summary of results from a policy result.
     *
     * @param locale
     *            the locale
     * @param dir
     *            the direction
     * @param results
     *            the number of results
     * @param startIndex
     *            the start index
     * @param sortColumnString
     *            the column
     * @param policyID
     *            the policy ID
     * @param nodeID
     *            the node ID
     * @param assetID
     *            the asset ID
     * @return the json that is the results
     * @throws PolicyServiceException
     *             An error occurred while executing the request
     */
    @RequestMapping(value = "/policy/policyresultsummary", method = RequestMethod.POST)
    @ResponseBody
    public String fetchPolicyResultSummary(Locale locale, @RequestParam("dir") String dir, @RequestParam("results") int results,
            @RequestParam("startIndex") int startIndex, @RequestParam("sort") String sortColumnString, @ModelAttribute("policyID") PolicyID policyID, @ModelAttribute("nodeID") NodeID nodeID,
            @ModelAttribute("assetID") AssetID assetID) throws PolicyServiceException {
        if(dir.isEmpty() || sortColumnString.isEmpty()) {
            return m_messageSource.getMessage("dataTransferPrevented.error", null, locale);
        }

        UserPreferences userPreferences = new UserPreferences();
        PolicyPageCriteria pageCriteria = buildPageCriteria(PolicyPageCriteria.PageType.ALL_POLICY_RULE_RESULTS, dir,
                                                            results, startIndex, sortColumnString, userPreferences);

        if(nodeID == null) {
            // No node ID provided so must use assetID and policyID to determine node ID
            nodeID = getNodeID(assetID, policyID);
        }

        List<PolicyResultDTO> listPolicyResultDTO = new ArrayList<PolicyResultDTO>();

        if(nodeID != null) {
            PolicyResultSummary policyResultSummary = m_policyService.getPolicyResultSummaries(nodeID, policyID);
            // The N/A tooltip is resolved once and used as the row tooltip when the overall result
            // is NOT_APPLICABLE.
            String naTooltip = MessageSourceHelper.getMessage(
                    PolicyResultType.NOT_APPLICABLE.getClass().getSimpleName(),
                    PolicyResultType.NOT_APPLICABLE.getCode(),
                    MessageSourceHelper.MessageKeyType.TOOLTIP,
                    locale,
                    m_messageSource);

            if(policyResultSummary != null) {
                // assetsFailedCount holds getPolicyCompliancePercentage; it is the displayed value
                // and, unless the result is NOT_APPLICABLE, also the tooltip.
                String assetsFailedCount = policyResultSummary.getPolicyCompliancePercentage();
                PolicyResultType resultType = policyResultSummary.getPolicyResultType();
                // The single row also carries the total number of rule results and the passed,
                // failed and N/A rule counts.
                listPolicyResultDTO.add(new PolicyResultDTO(MessageSourceHelper.getMessage(resultType.getClass().getSimpleName(),
                                                                                           resultType.getCode(),
                                                                                           MessageSourceHelper.MessageKeyType.ICON,
                                                                                           locale,
                                                                                           m_messageSource),
                                                            MessageSourceHelper.getMessage(resultType.getClass().getSimpleName(),
                                                                                           resultType.getCode(),
                                                                                           MessageSourceHelper.MessageKeyType.TOOLTIP,
                                                                                           locale,
                                                                                           m_messageSource),
                                                            assetsFailedCount,
                                                            resultType.equals(PolicyResultType.NOT_APPLICABLE) ? naTooltip : assetsFailedCount,
                                                            policyResultSummary.getPolicyRuleResults().size(),
                                                            policyResultSummary.getPassedRulesCount(),
                                                            policyResultSummary.getFailedRulesCount(),
                                                            policyResultSummary.getNARulesCount()));
            }
        }

        synchronizeUserPreferences(pageCriteria, findColumnSort(PolicyColumnSort.POLICY_RESULT_SUMMARY.getTableName(),
                                                                PolicyColumnSort.values()), userPreferences);
        Page page = Page.buildPage(listPolicyResultDTO.size(), listPolicyResultDTO, pageCriteria);
        // The page reports no sort column for this one-row summary.
        page.setSortColumn(null);

        return JSONObject.fromObject(page).toString();
    }

    /**
     * Fetches the current status of the rule with respect to the override application.
     *
     * @param ruleUID
     *            the rule unique surrogate id
     * @param assetID
     *            The device id for the rule
     * @return the json response.
     */
    @ResponseBody
    @RequestMapping(value = "/policy/rule/override/status", method = RequestMethod.GET, produces = "application/json")
    public String getCurrentRuleStatusForOverride(@RequestParam("ruleUID") PolicyRuleSurrogateID ruleUID, @RequestParam("assetID") AssetID assetID) {
        // The surrogate ID becomes a rule ID and the asset's last node under that policy; the
        // summary is dereferenced without a null check, so the asset is expected to have results
        // for the rule.
        PolicyRuleID ruleID = m_policyService.getPolicyRuleID(ruleUID);
        NodeID nodeID = getNodeID(assetID, ruleID.getPolicyID());
        PolicyRuleResultSummary ruleSummary = m_policyService.getPolicyRuleResultSummary(nodeID, ruleID);
        // Returns the rule's current check result name and whether active overrides exist, with
        // null icon text.
        return JSONObject.fromObject(new PolicyRuleDTO(ruleSummary.getPolicyRuleTitle(), ruleSummary.getPolicyRuleDescription(), null, null, ruleSummary.getPolicyCheckResultType()
                                                               .getDisplayName(), ruleSummary.hasActiveOverrides(), ruleSummary.getPolicyRuleID().getID(), ruleSummary.getIPAddress()))
               .toString();
    }


    /**
     * Overrides the rule with the new result type and comment.
     *
     * @param ruleUID
     *            the rule surrogate ID
     * @param remark
     *            the remark for the override
     * @param approve
     *            approve the override immediately.
     * @param newResultType
     *            the new result type
     * @param oldResultType
     *            (optional) The old result type for later checking.
     * @param scope
     *            (optional) The scope of this override
     * @param assetID
     *            the asset ID
     * @param locale
     *            the locale
     * @throws PolicyServiceException
     *             the policy service exception
     * @throws AssetServiceException
     *             An error occurred while retrieving the asset
     */
    @RequestMapping(value = "/policy/rule/override", method = RequestMethod.POST)
    @ResponseBody
    public void overrideRule(
            @RequestParam("ruleUID") PolicyRuleSurrogateID ruleUID,
            @RequestParam("remark") String remark,
            @RequestParam("approve") String approve,
            @RequestParam("newResultType") String newResultType,
            @RequestParam(value = "oldResultType", required = false) String oldResultType,
            @RequestParam(value = "scope", required = false) String scope,
            @RequestParam(value = "assetID", required = false) AssetID assetID,
            Locale locale) throws PolicyServiceException, AssetServiceException {
        // The node is derived only when an asset ID is sent; with neither asset nor scope,
        // overridePolicy treats the override as covering all devices.
        PolicyRuleID ruleID = m_policyService.getPolicyRuleID(ruleUID);
        NodeID nodeID = null;
        if(assetID != null){
            nodeID = getNodeID(assetID, ruleID.getPolicyID());
        }
        // Called as a plain Java method, so scope and oldResultType may be null here even though
        // the /policy/overridePolicy mapping marks them as required.
        overridePolicy(oldResultType, newResultType, ruleID, nodeID, assetID, remark, approve, scope, locale);
    }

    /**
     *
     * Overrides a policy.
     *
     * @param oldResultType
     *            The old result type
     * @param newResultType
     *            The new result type
     * @param policyRuleID
     *            The policy rule ID
     * @param nodeID
     *            The node ID
     * @param assetID
     *            The asset ID
     * @param remark
     *            The remark
     * @param approve
     *            The approval (true/false)
     * @param scope
     *            The scope of this override
     * @param locale
     *            the locale
     * @throws PolicyServiceException
     *             An error occurred while executing the request
     * @throws AssetServiceException
     *             An error occurred while retrieving the asset
     */
    @ResponseBody
    @RequestMapping(value = "/policy/overridePolicy", method = RequestMethod.POST)
    public void overridePolicy(
            @RequestParam("oldResultType") String oldResultType,
            @RequestParam("newResultType") String newResultType,
            @ModelAttribute("policyRuleID") PolicyRuleID policyRuleID,
            @ModelAttribute("nodeID") NodeID nodeID,
            @ModelAttribute("assetID") AssetID assetID,
            @RequestParam("remark") String remark,
            @RequestParam("approve") String approve,
            @RequestParam("scope") String scope,
            Locale locale) throws PolicyServiceException, AssetServiceException {

        // A null scope defaults to ALL_DEVICE when neither node nor asset is known and to
        // SINGLE_DEVICE otherwise. A supplied scope is decoded from its first character only, so
        // two strings starting with the same character give the same scope.
        VulnerabilityExceptionScope vulnScope = scope == null
                ? (nodeID == null && assetID == null ? VulnerabilityExceptionScope.ALL_DEVICE : VulnerabilityExceptionScope.SINGLE_DEVICE)
                : VulnerabilityExceptionScope.getVulnScope(scope.charAt(0));

        // A null result from getVulnScope ends the request with IllegalStateException before any
        // override is built.
        if(vulnScope == null) {
            throw new IllegalStateException("Invalid scope: " + scope);
        }

        User user = m_userProvider.getUser();
        String name = user.getUserName();
        // The submitter is a fresh User holding only the request user's ID and name.
        int id = user.getUserID();
        User destUser = new User();

        destUser.setUserID(id);
        destUser.setUserName(name);

        // BooleanUtils.toBoolean treats true, on and yes in any case as true; anything else, null
        // included, leaves the override unapproved.
        boolean isApproved = BooleanUtils.toBoolean(approve);

        // Both result types are resolved from their names; oldResultType may be null when the call
        // comes from overrideRule.
        PolicyCheckResultType fromType = PolicyCheckResultType.fromPolicyCheckResultName(oldResultType);
        PolicyCheckResultType toType = PolicyCheckResultType.fromPolicyCheckResultName(newResultType);

        PolicyRuleOverride override = new PolicyRuleOverride(policyRuleID, destUser, fromType, toType, remark);

        // If approval was requested, mark the override as approved immediately.
        if(isApproved) {
            // Auto-approval makes the submitter the reviewer too, stamps the current time and a
            // localized review reason, and falls back to the English default text when the message
            // is missing.
            override.setApprovedUser(destUser);
            override.setApprovedDate(new Date());
            override.setState(VulnerabilityExceptionState.APPROVED);
            override.setReviewReason(m_messageSource.getMessage("vulnerability.exception.auto.approved", null,
                                                                "Auto approved by submitter.", locale));
        }

        // All-device overrides are stored without an asset ID. Every other scope needs a node
        // correlated to an asset: the node is derived if missing, rejected when absent or
        // uncorrelated, and its asset ID recorded on the override.
        if(vulnScope.equals(VulnerabilityExceptionScope.ALL_DEVICE)) {
            override.setAssetID(null);
            m_policyService.createPolicyRuleOverride(override);
        } else {
            if(nodeID == null) {
                // No node ID provided so must use assetID and policyID to determine node ID
                nodeID = getNodeID(assetID, policyRuleID.getPolicyID());
            }

            Node node = m_assetService.getNode(nodeID);

            if(node == null) {
                LoggerConstants.DEFAULT_LOGGER.error("Error trying to override a rule with null node.");
                throw new IllegalArgumentException("Cannot override the node " + nodeID);
            }
            if(node.getAssetID() == null) {
                throw new IllegalArgumentException("Cannot override the node " + node.getID() + " which has not yet been correlated to an asset yet.");
            }

            override.setAssetID(node.getAssetID());

            // SINGLE_DEVICE attaches the override to the rule and asset; any other scope attaches
            // it to this node's check result through createPolicyCheckResultOverride.
            if(vulnScope.equals(VulnerabilityExceptionScope.SINGLE_DEVICE)) {
                // This is for a single device and so the override exception is attached to just
                // the rule and asset.
                m_policyService.createPolicyRuleOverride(override);
            } else {
                // Otherwise the override is attached to the check result of this node.
                m_policyService.createPolicyCheckResultOverride(nodeID, override);
            }
        }
    }

    /**
     *
     * Deletes the policy
     *
     * @param request
     *            the servlet request
     * @param policy_id
     *            The policy ID
     * @return The result of the delete.
     * @throws PolicyServiceException
     *             If there is an issue with the policy service or deleting the policy
     */
    @ResponseBody
    @RequestMapping(value = "/policy/{policyID}/delete", method = RequestMethod.POST)
    public String deletePolicy(HttpServletRequest request, @PathVariable("policyID") PolicySurrogateID policy_id) throws PolicyServiceException {
        // The surrogate ID is resolved first because loadPolicyOnDemandForCustomization takes the
        // full PolicyID, and that call runs before removePolicy; the literal "true" is returned
        // only when both succeed.
        PolicyID policyID = m_policyService.getPolicyID(policy_id);
        m_policyService.loadPolicyOnDemandForCustomization(policyID);
        m_policyService.removePolicy(policy_id);
        return "true";
    }

    /**
     * The controller used to intercept the parsing of SCAP12 data into Datastreams
     *
     * @param policy
     *            the policy multipart file
     * @return a JSON representation of the data stream
     * @throws ValidatorException
     *             If the policy fails validation
     * @throws IOException
     *             IO Exception
     */
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    @ResponseBody
    @RequestMapping(value = "/policy/policies/scap12file", method = RequestMethod.POST)
    public String parseSCAP12Policy(@RequestParam(value = "policy") MultipartFile policy) throws ValidatorException, IOException {
        // The upload is read as UTF-8, the original file name is passed along with the content,
        // and the reader is closed by try-with-resources before conversion.
        DataStreamCollection dataStreams;
        try (BufferedReader fileReader = new BufferedReader(new InputStreamReader(policy.getInputStream(), StandardCharsets.UTF_8))) {
            dataStreams = m_policyBenchmarkImporter.generateDataStreamCollectionFromSCAPContent(fileReader, policy.getOriginalFilename());
        }
        // The conversion service maps the collection to its DTO, which the injected mapper
        // serializes as the response body; failures reach the ValidatorException handler or
        // propagate as IOException.
        DatastreamCollectionDTO dto = m_conversionService.convert(dataStreams, DatastreamCollectionDTO.class);
        return m_objectMapper.writeValueAsString(dto);
    }

    /**
     * Upload the policy XML files.
     *
     * @param policyName
     *            The name of the policy
     * @param policyDescription
     *            The description of the policy
     * @param policy
     *            The policy file
     * @param policyNamesDescriptions
     *            the policy / benchmark names and ids converted to a json string
     * @return JSON success string
     * @throws IOException
     *             IO error occurred
     * @throws ValidatorException
     *             XML is not valid for the given schema
     * @throws XCCDFParsingException
     *             XCCDF error occurred
     * @throws XMLSignatureException
     *             An error occurred verifying the policy XML signature
     * @throws ParserConfigurationException
     *             An error occurred while parsing the XML
     */
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    @ResponseBody
    @RequestMapping(value = "/policy/policies/file", method = RequestMethod.POST)
    public String uploadPolicy(@RequestParam(value = "policy-name", required = false) String policyName,
            @RequestParam(value = "policy-description", required = false) String policyDescription,
            @RequestParam(value = "policy") MultipartFile policy,
            @RequestParam(value = "policyNamesDescriptions", required = false) String policyNamesDescriptions)
            throws IOException, ValidatorException, XCCDFParsingException, XMLSignatureException,
            ParserConfigurationException {
        // The content type picks the temp file suffix: exactly text/xml gives .xml, any other or
        // missing type gives .zip, and the same value later decides how the file is parsed.
        String mimeType = policy.getContentType();
        Path policyFile;
        if ("text/xml".equals(mimeType)) {
            policyFile = Files.createTempFile("tmp", ".xml");
        } else {
            policyFile = Files.createTempFile("tmp", ".zip");
        }
        // The upload is copied into the temp file, which the finally block deletes on every path
        // out of the try.
        policy.transferTo(policyFile.toFile().getAbsoluteFile());

        // If the original filename has the form "*-oval.xml", all policies are assigned to the
        // benchmark parsed from the file.
        boolean isNonUniqueOval = ms_ovalMatcher.doesMatchPattern(policy.getOriginalFilename());

        try {
            // ids maps each benchmark to the policies to keep, and titlesAndDescriptions holds
            // replacement titles and descriptions. When ids stays empty, every parsed benchmark is
            // created unchanged.
            Map<PolicyBenchmarkID, Set<PolicyID>> ids = new HashMap<>();
            Map<PolicyID, Pair<String, String>> titlesAndDescriptions = new HashMap<>();
            List<Pair<PolicyBenchmark, Path>> benchmarkSet;

            if ("text/xml".equals(mimeType)) {
                // XML uploads need JSON with a policies array whose entries give id, name and
                // description, plus benchmarkID and benchmarkVersion unless the file is a
                // -oval.xml file.
                if (policyNamesDescriptions == null) {
                    throw new IllegalArgumentException("XML file uploads must require a policyNamesDescriptions parameter");
                }

                // A local mapper parses the JSON, separate from the injected m_objectMapper.
                final ObjectMapper objectMapper = new ObjectMapper();
                final JsonNode policyNamesDescriptionsParentNode = objectMapper.readValue(policyNamesDescriptions,
                        JsonNode.class);

                if (!policyNamesDescriptionsParentNode.has("policies")) {
                    throw new IllegalArgumentException(
                            "The policyNamesDescriptions parameter must have a policies element.");
                }

                benchmarkSet = m_policyBenchmarkImporter.processPolicyXML(policyFile, policy.getOriginalFilename());
                if (!benchmarkSet.isEmpty()) {
                    // For -oval.xml files every listed policy is assigned to the first parsed
                    // benchmark's ID; otherwise each entry names its own benchmark in the current
                    // silo.
                    final PolicyBenchmarkID id = isNonUniqueOval ? benchmarkSet.get(0).getA().getTypedID() : null;

                    for (final JsonNode policyNode : policyNamesDescriptionsParentNode.get("policies")) {
                        final PolicyBenchmarkID benchmarkID = isNonUniqueOval ? id :
                            new PolicyBenchmarkID(policyNode.get("benchmarkID").textValue(),
                                policyNode.get("benchmarkVersion").textValue(), m_siloIDProvider.getID());

                        // Entries naming the same benchmark share one set, so two policies p1 and
                        // p2 under benchmark B give ids {B: {p1, p2}}.
                        Set<PolicyID> policyIDSet = ids.get(benchmarkID);
                        if (policyIDSet == null) {
                            policyIDSet = new HashSet<>();
                            ids.put(benchmarkID, policyIDSet);
                        }

                        final PolicyID policyID = new PolicyID(benchmarkID, policyNode.get("id").textValue());
                        policyIDSet.add(policyID);

                        String policyTitle = policyNode.get("name").textValue();
                        titlesAndDescriptions.put(policyID,
                                new Pair<>(policyTitle, policyNode.get("description").textValue()));
                    }
                }
            } else if (m_policyBenchmarkImporter.isDatastreamArchive(policyFile)) {
                // Datastream archives leave ids empty, so every benchmark found is created with
                // its own titles; an archive yielding none fails with INVALID_DATASTREAM.
                benchmarkSet = m_policyBenchmarkImporter.processDatastreamFromArchive(policyFile);
                if (benchmarkSet.isEmpty()) {
                    throw new PolicyBenchmarkImporterException(PolicyBenchmarkImporterException.ErrorCode.INVALID_DATASTREAM);
                }
            } else {
                // Plain policy archives register every policy of every benchmark in ids, so all
                // their benchmarks are created.
                benchmarkSet = m_policyBenchmarkImporter.processPolicyArchive(policyFile);

                for (Pair<PolicyBenchmark, Path> pair : benchmarkSet) {
                    PolicyBenchmark policyBenchmark = pair.getA();
                    List<Policy> policies = policyBenchmark.getPolicies();
                    int policyCount = policies.size();

                    Set<PolicyID> policyIds = new HashSet<>();
                    ids.put(policyBenchmark.getTypedID(), policyIds);

                    for (Policy p : policies) {
                        policyIds.add(p.getTypedID());
                        String title = p.getTitle();

                        // A supplied policyName renames every policy: with one policy the title is
                        // just the name; with several, the original title follows after a space,
                        // so Corp with titles A and B gives Corp A and Corp B. The same
                        // description replaces each policy's description.
                        if (policyName != null) {
                            StringBuilder finalTitle = new StringBuilder();
                            finalTitle.append(policyName);

                            if (policyCount > 1 && title != null) {
                                finalTitle.append(' ').append(title);
                            }
                            p.setTitle(finalTitle.toString());
                            titlesAndDescriptions.put(p.getTypedID(), new Pair<>(finalTitle.toString(), policyDescription));
                        }
                    }
                }
            }

            for (Pair<PolicyBenchmark, Path> pair : benchmarkSet) {
                PolicyBenchmark policyBenchmark = pair.getA();
                Path localizedContent = pair.getB();

                // A benchmark is created when ids is empty or lists it. For XML uploads,
                // benchmarks the JSON does not name are skipped, while an empty policies array
                // leaves ids empty and creates them all.
                if (ids.containsKey(policyBenchmark.getTypedID()) || ids.isEmpty()) {
                    if (ids.isEmpty()) {
                        m_policyService.createPolicyBenchmark(policyBenchmark, localizedContent);
                    } else {
                        Set<PolicyID> policyIDs = ids.get(policyBenchmark.getTypedID());

                        for (PolicyID id : policyIDs) {
                            Pair<String, String> titleAndDescription = titlesAndDescriptions.get(id);
                            // Policies without a supplied name keep their own title and description.
                            if (titleAndDescription == null) {
                                continue;
                            }
                            // Titles and descriptions are applied to the benchmark's own Policy
                            // objects before createPolicyBenchmark stores the benchmark.
                            Policy p = policyBenchmark.getPolicy(id);
                            String title = titleAndDescription.getA();
                            String description = titleAndDescription.getB();

                            p.setTitle(title);
                            p.setDescription(description);
                        }
                        m_policyService.createPolicyBenchmark(policyBenchmark, localizedContent);
                    }
                }
            }
        } finally {
            // The temp file is removed whether the import succeeds or throws; exceptions still
            // propagate to the handlers below.
            Files.deleteIfExists(policyFile);
        }

        // A fixed success object; failures never reach this line and are answered by the exception
        // handlers.
        return "{\"success\": true}";
    }

    /**
     *
     * Copies a policy identified by its surrogate ID.
     *
     * @param request
     *            the servlet request
     * @param locale
     *            the locale
     * @param id
     *            The policy surrogate ID
     * @return The surrogate ID of the new policy, or an error message.
     * @throws IOException
     *             An error occurred during the update
     */
    @ResponseBody
    @RequestMapping(value = "/policy/{policyID}/copy", method = RequestMethod.POST)
    public String copyPolicy(HttpServletRequest request, Locale locale, @PathVariable("policyID") PolicySurrogateID id) throws IOException {
        // The surrogate ID is resolved to the full PolicyID; the rest matches the other copyPolicy
        // overload except for the return value.
        PolicyID policyID = m_policyService.getPolicyID(id);

        NexposeLicenseManager nexposeLicenseManager = NSC.getLicenseManager();
        SiloID siloID = m_siloIDProvider.getID();

        // generate unique version.
        Long versionAsLong = System.currentTimeMillis();
        // The current time in milliseconds serves as the new benchmark version and as the input to
        // generateID for the new benchmark and policy IDs, all placed in the current silo.
        String version = Long.toString(versionAsLong);

        // generate a unique benchmark ID.
        String benchmarkIDString = policyID.getPolicyBenchmarkID().generateID(versionAsLong);
        PolicyBenchmarkID newBenchmarkID = new PolicyBenchmarkID(benchmarkIDString, version, siloID);
        String uuidPolicy = policyID.generateID(versionAsLong);
        PolicyID newPolicyID = new PolicyID(newBenchmarkID, uuidPolicy);

        try {
            // isOvalFramework picks the copy path: false uses the session-bound service's legacy
            // copy, true uses m_policyService.copyPolicy with the license manager, importer and
            // session service.
            boolean limitChecks = m_policyService.isOvalFramework(policyID);
            IPolicyService service = new com.belbeno.nexpose.policy.service.PolicyService(request.getSession());

            // Copies of built-in benchmarks go into a new category named Custom Policies in the
            // current silo; other copies reuse the source benchmark's first category, and a
            // benchmark with none makes get(0) throw into the catch below.
            if(PolicyBenchmark.isBuiltInBenchmark(policyID.getPolicyBenchmarkID())) {
                PolicyCategory policyCategory = new PolicyCategory("Custom Policies", siloID);

                if(!limitChecks) {
                    service.copyPolicyOnLegacyFramework(policyID, newPolicyID, policyCategory);
                } else {
                    m_policyService.copyPolicy(policyID, newPolicyID, policyCategory, nexposeLicenseManager, m_policyBenchmarkImporter, service);
                }
            } else {
                List<PolicyCategoryID> categories = new ArrayList<PolicyCategoryID>(m_policyService.getPolicyCategoryIDs(policyID.getPolicyBenchmarkID()));

                if(!limitChecks) {
                    service.copyPolicyOnLegacyFramework(policyID, newPolicyID, service.getPolicyCategory(categories.get(0)));
                } else {
                    m_policyService.copyPolicy(policyID, newPolicyID, service.getPolicyCategory(categories.get(0)), nexposeLicenseManager, m_policyBenchmarkImporter, service);
                }
            }
        } catch (Exception exception) {
            // Any failure is logged with silo and policy and answered with the localized
            // populatingTablePrevented text, so the client has to tell this text apart from a
            // numeric ID.
            LoggerConstants.DEFAULT_LOGGER.error(
                    LogUtils.format("Error occured attempting to copy the policy.",
                                    LogUtils.forSilo(siloID),
                                    LogUtils.forPolicy(policyID)),
                    exception);
            return m_messageSource.getMessage("populatingTablePrevented.error", null, locale);
        }

        // On success the new policy's surrogate ID is returned as decimal text.
        return Long.toString((Long) m_policyService.getPolicyID(newPolicyID).getID());
    }

    /**
     *
     * Copies a policy
     *
     * @param request
     *            the servlet request
     * @param locale
     *            the locale
     * @param policyID
     *            The policy ID
     * @return The result of creating a new policy name.
     * @throws IOException
     *             An error occurred during the update
     */
    @ResponseBody
    @RequestMapping(value = "/policy/copy", method = RequestMethod.POST)
    public String copyPolicy(HttpServletRequest request, Locale locale, @ModelAttribute("policyID") PolicyID policyID) throws IOException {
        // Builds the same new IDs and follows the same copy paths as the surrogate-ID overload,
        // but takes the PolicyID from the request model.
        NexposeLicenseManager nexposeLicenseManager = NSC.getLicenseManager();
        SiloID siloID = m_siloIDProvider.getID();

        // generate unique version.
        Long versionAsLong = System.currentTimeMillis();
        String version = Long.toString(versionAsLong);
        // generate a unique benchmark ID.
        String benchmarkIDString = policyID.getPolicyBenchmarkID().generateID(versionAsLong);
        PolicyBenchmarkID newBenchmarkID = new PolicyBenchmarkID(benchmarkIDString, version, siloID);
        String uuidPolicy = policyID.generateID(versionAsLong);
        PolicyID newPolicyID = new PolicyID(newBenchmarkID, uuidPolicy);

        try {
            boolean limitChecks = m_policyService.isOvalFramework(policyID);
            IPolicyService service = new com.belbeno.nexpose.policy.service.PolicyService(request.getSession());

            if(PolicyBenchmark.isBuiltInBenchmark(policyID.getPolicyBenchmarkID())) {
                PolicyCategory policyCategory = new PolicyCategory("Custom Policies", siloID);

                if(!limitChecks) {
                    service.copyPolicyOnLegacyFramework(policyID, newPolicyID, policyCategory);
                } else {
                    m_policyService.copyPolicy(policyID, newPolicyID, policyCategory, nexposeLicenseManager, m_policyBenchmarkImporter, service);
                }
            } else {
                List<PolicyCategoryID> categories = new ArrayList<PolicyCategoryID>(m_policyService.getPolicyCategoryIDs(policyID.getPolicyBenchmarkID()));

                if(!limitChecks) {
                    service.copyPolicyOnLegacyFramework(policyID, newPolicyID, service.getPolicyCategory(categories.get(0)));
                } else {
                    m_policyService.copyPolicy(policyID, newPolicyID, service.getPolicyCategory(categories.get(0)), nexposeLicenseManager, m_policyBenchmarkImporter, service);
                }
            }
        } catch (Exception exception) {
            LoggerConstants.DEFAULT_LOGGER.error(
                    LogUtils.format("Error occured attempting to copy the policy.",
                                    LogUtils.forSilo(siloID),
                                    LogUtils.forPolicy(policyID)),
                    exception);
            return m_messageSource.getMessage("populatingTablePrevented.error", null, locale);
        }

        // Returns a query string naming the copy's policy ID, scope, benchmark ID and version,
        // each passed through StringUtils.encode, so the client can open the new policy.
        return "policyID=" + StringUtils.encode(newPolicyID.getID()) + "&benchmarkScope=" + StringUtils.encode(newPolicyID.getScope().toString()) + "&benchmarkID="
               + StringUtils.encode(newBenchmarkID.getID()) + "&benchmarkVersion=" + StringUtils.encode(version);
    }

    /**
     * Handles exceptions related to XML signature verification when attempting to upload a SCAP policy file.
     *
     * @param e
     *            the exception generated
     * @param request
     *            the current servlet request
     * @param response
     *            the current servlet response
     * @param locale
     *            the locale
     * @return the {@link ModelAndView} if the uploaded file is an iframe
     * @see com.belbeno.nexpose.nsc.controller.PolicyController#getIFrameResponse(HttpServletRequest, HttpServletResponse)
     * @throws NoSuchMessageException
     *             Error occurred while retrieving the message resource
     * @throws IOException
     *             IOException occurred from writing a response body
     */
    @ExceptionHandler(XMLSignatureException.class)
    public ModelAndView handleXMLSignatureException(XMLSignatureException e, HttpServletRequest request,
            HttpServletResponse response, Locale locale) throws NoSuchMessageException, IOException {
        // getIFrameResponse decides the reply shape: with a model the localized message goes into
        // its response attribute; with null the handler sets status 400, writes the message to the
        // body and returns null. The handlers below follow the same pattern.
        ModelAndView modelAndView = getIFrameResponse(request, response);
        // A null exception message becomes an empty argument, so the message format still receives
        // its one argument.
        String msg = e.getLocalizedMessage() == null ? "" : e.getLocalizedMessage();

        if (modelAndView != null) {
            modelAndView.addObject("response", m_messageSource.getMessage("xml-signature.error",
                                                                          new Object[] {msg},
                                                                          locale));
        } else {
            response.setStatus(400);
            response.getWriter().write(m_messageSource.getMessage("xml-signature.error", new Object[] {msg}, locale));
        }
        return modelAndView;
    }

    /**
     * Handles exceptions related to XML schema validation when attempting to upload a SCAP policy file.
     *
     * @param e
     *            the exception generated
     * @param request
     *            the current servlet request
     * @param response
     *            the current servlet response
     * @param locale
     *            the locale
     * @return the {@link ModelAndView} if the uploaded file is an iframe
     * @see com.belbeno.nexpose.nsc.controller.PolicyController#getIFrameResponse(HttpServletRequest, HttpServletResponse)
     * @throws NoSuchMessageException
     *             Error occurred while retrieving the message resource
     * @throws IOException
     *             An IOException occurred trying to write the response
     */
    @ExceptionHandler(ValidatorException.class)
    public ModelAndView handleValidatorException(ValidatorException e, HttpServletRequest request,
            HttpServletResponse response, Locale locale) throws NoSuchMessageException, IOException {
        ModelAndView modelAndView = getIFrameResponse(request, response);
        String message = e.getLocalizedMessage() == null ? "" : e.getLocalizedMessage();

        if (modelAndView != null) {
            modelAndView.addObject("response", m_messageSource.getMessage("policy-validator.error",
                                                                          new Object[] {message},
                                                                          locale));
        } else {
            response.setStatus(400);
            response.getWriter().write(m_messageSource.getMessage("policy-validator.error",
                                                                  new Object[] {message},
                                                                  locale));
        }
        // Logged after the reply is prepared, whichever of the two shapes it took.
        LoggerConstants.DEFAULT_LOGGER.error("Detected a policy validation exception", e);
        return modelAndView;
    }

    /**
     *
     * Handle exceptions thrown by the policy service when attempting to create/update policies.
     *
     * @param e
     *            the exception generated
     * @param request
     *            the current servlet request
     * @param response
     *            the current servlet response
     * @param locale
     *            the locale
     * @return the {@link ModelAndView} if the uploaded file is an iframe
     * @throws IOException
     *             An IOException occured when writing to the response.
     * @see com.belbeno.nexpose.nsc.controller.PolicyController#getIFrameResponse(HttpServletRequest, HttpServletResponse)
     */
    @ExceptionHandler(PolicyServiceException.class)
    public ModelAndView handlePolicyServiceError(PolicyServiceException e, HttpServletRequest request,
            HttpServletResponse response, Locale locale) throws IOException {
        ModelAndView modelAndView = getIFrameResponse(request, response);
        String message = null;
        // Coded errors are localized through the code's error name; uncoded ones use the
        // exception's own localized message.
        if (e.hasErrorCode()) {
            PolicyServiceException.ErrorCode code = e.getErrorCode();
            PolicyID policyID = e.getPolicyID();

            Object[] arguments;
            // When the exception names a policy, its title is inserted ahead of the exception's
            // arguments: title T with arguments [x] gives [T, x], so placeholder 0 in the message
            // is the title.
            if (policyID != null) {
                // the policy title becomes the first message argument.
                Policy policy = m_policyService.getPolicy(policyID);
                List<Object> args = new ArrayList<>(Arrays.asList(e.getArguments()));

                args.add(0, policy.getTitle());
                arguments = args.toArray();
            } else {
                arguments = e.getArguments();
            }

            message = m_messageSource.getMessage(code.getErrorName(), arguments, locale);
        } else {
            message = e.getLocalizedMessage();
        }

        if (modelAndView != null) {
            modelAndView.addObject("response", message);
        } else {
            response.setStatus(400);
            response.getWriter().write(message);
        }

        LoggerConstants.DEFAULT_LOGGER.error("Detected an error within the policy service.", e);
        return modelAndView;
    }

    /**
     * Handle issues reported by the policy importer service when attempting to create/update policies.
     *
     * @param e
     *            the exception generated
     * @param request
     *            the current servlet request
     * @param response
     *            the current servlet response
     * @param locale
     *            the locale
     * @return the {@link ModelAndView} if the uploaded file is an iframe
     * @see {@link HttpServletResponse}
     * @throws IOException
     *             If an IO exception occurred.
     * @throws ServletException
     *             If a servlet error occurred.
     */
    @ExceptionHandler(PolicyBenchmarkImporterException.class)
    public ModelAndView handlePolicyImportError(PolicyBenchmarkImporterException e, HttpServletRequest request,
            HttpServletResponse response, Locale locale) throws IOException, ServletException {
        ModelAndView modelAndView = getIFrameResponse(request, response);

        // Coded import errors are localized and answered with 400 or placed in the model; uncoded
        // ones go to handleInternalServerError, and the iframe model, possibly null, is returned
        // either way.
        if (e.hasErrorCode()) {
            PolicyBenchmarkImporterException.ErrorCode code = e.getErrorCode();
            String message = m_messageSource.getMessage(code.getErrorName(), e.getArguments(), locale);
            if (modelAndView != null) {
                modelAndView.addObject("response", message);
            } else {
                response.setStatus(400);
                response.getWriter().write(message);
            }

            LoggerConstants.DEFAULT_LOGGER.error("Detected a benchmark import issue.", e);
        } else {
            handleInternalServerError(request, response, e, locale);
        }

        return modelAndView;
    }

    /**
     * Handle issues reported by the XCCDF parser when attempting to create/update policies.
     *
     * @param e
     *            the exception generated
     * @param request
     *            the current servlet request
     * @param response
     *            the current servlet response
     * @param locale
     *            the locale
     * @return the {@link ModelAndView} if the uploaded file is an iframe
     * @see {@link HttpServletResponse}
     * @throws IOException
     *             If an IO exception occurred.
     * @throws ServletException
     *             If a servlet error occurred.
     */
    @ExceptionHandler(XCCDFParsingException.class)
    public ModelAndView handleXCCDFParseError(XCCDFParsingException e, HttpServletRequest request,
            HttpServletResponse response, Locale locale) throws IOException, ServletException {
        ModelAndView modelAndView = getIFrameResponse(request, response);

        // Same split as the import handler: coded parse errors are localized and logged, uncoded
        // ones go to handleInternalServerError.
        if (e.hasErrorCode()) {
            XCCDFParsingException.ErrorCode code = e.getErrorCode();
            String message = m_messageSource.getMessage(code.getErrorName(), e.getArguments(), locale);
            if (modelAndView != null) {
                modelAndView.addObject("response", message);
            } else {
                response.setStatus(400);
                response.getWriter().write(message);
            }

            LoggerConstants.DEFAULT_LOGGER.error("Detected a XCCDF parsing issue", e);
        } else {
            handleInternalServerError(request, response, e, locale);
        }

        return modelAndView;
    }

    /**
     * Handles issues with policies when creating them.
     *
     * @param e
     * the exception generated
     * @param request
     * the current servlet request
     * @param response
     * the current servlet response
     * @param locale
     * the locale
     * @return the {@link ModelAndView} if the uploaded file is an iframe
     * @see PolicyCreateException
     * @throws IOException
     * If an IO exception occurred.
     * @throws ServletException
     * If a servlet error occurred.
     * @see HttpServletResponse
     */
    @ExceptionHandler(PolicyCreateException.class)
    public ModelAndView handlePolicyCreateError(PolicyCreateException e, HttpServletRequest request,
            HttpServletResponse response, Locale locale) throws IOException, ServletException {
        ModelAndView modelAndView = getIFrameResponse(request, response);

        if (e.hasErrorCode()) {
            PolicyCreateException.ErrorCode code = e.getErrorCode();
            String message = m_messageSource.getMessage(code.getErrorName(), e.getArguments(), locale);
            if (modelAndView != null) {
                modelAndView.addObject("response", message);
            } else {
                // Without an iframe model, a duplicate policy is answered with 400 and every other
                // coded create error with 500, both as plain text.
                if (code.equals(PolicyCreateException.ErrorCode.POLICY_ALREADY_EXISTS)) {
                    response.setStatus(400);
                } else {
                    response.setStatus(500);
                }

                response.setContentType("text/plain");
                response.getWriter().write(message);
            }

            LoggerConstants.DEFAULT_LOGGER.error("Detected a policy create issue.", e);
        } else {
            handleInternalServerError(request, response, e, locale);
        }

        return modelAndView;
    }

    /**
     * Gets a page of policies together with the surrogate IDs of their latest replacement policies.
     *
     * @param filter
     *            (optional) the filter to apply
     * @param scannedOnly
     *            whether only scanned policies are returned
     * @param pageable
     *            the paging information
     * @return A page of policy resources
     */
    @RequestMapping(value = "/policies", method = {RequestMethod.GET, RequestMethod.POST})
    @ResponseBody
    public org.springframework.data.domain.Page<PlainPolicyResource> getPolicies(
            @RequestParam(value = "_filter", required = false) String filter,
            @RequestParam(value = "scannedOnly", required = false) boolean scannedOnly,
            @PageableDefault Pageable pageable) {
        org.springframework.data.domain.Page<? extends IdentifiablePolicy> policies;
        // scannedOnly is false when the parameter is absent, since Spring binds a missing optional
        // primitive boolean as false.
        if (scannedOnly) {
            policies = m_policyService.getScannedPolicies(filter, pageable);
        } else {
            policies = m_policyService.getPolicies(filter, pageable);
        }

        final PolicyManager policyManager = PolicyManager.getInstance();

        // Each policy on the page is given the surrogate ID of its latest replacement before
        // mapping; for a policy that is its own latest replacement this is its own surrogate ID.
        for (IdentifiablePolicy policy : policies) {
            PolicySurrogateID policySurrogateID = policy.getPolicySurrogateID();
            PolicyID latestReplacementPolicyID = policyManager.getLatestReplacementPolicyID(m_policyService.getPolicyID(policySurrogateID));
            policy.setReplacementPolicyID(m_policyService.getPolicyID(latestReplacementPolicyID));
        }

        // The result keeps the source page's total count and the caller's pageable, with the
        // content mapped to PlainPolicyResource.
        return new PageImpl<>(policies.getContent().stream()
                .map(PlainPolicyResource::new)
                .collect(Collectors.toList()), pageable, policies.getTotalElements());
    }

    /**
     * Gets a list of all {@link PolicySummary}
     * @param request Request object
     * @param dir the sort direction
     * @param results the results on a page
     * @param startIndex the start row for a page
     * @param sort this is the current sort column value
     * @param locale the locale
     * @return The list of policy summaries
     */
    @RequestMapping(value = "/policy/summaries", method = RequestMethod.POST)
    @ResponseBody
    public String fetchPolicySummaries(HttpServletRequest request,
            @RequestParam("dir") String dir,
            @RequestParam("results") int results,
            @RequestParam("startIndex") int startIndex,
            @RequestParam("sort") String sort,
            Locale locale) {

        final IColumnSort columnSort = findColumnSort(
            PolicyColumnSort.POLICY_LISTING.getTableName(),
            PolicyColumnSort.values());
        // All summaries are loaded; Page.buildPage then applies the request's paging with the full
        // list size as the total.
        final List<PolicySummary> policySummaries = m_policyService.getPolicySummaries();
        final UserPreferences userPreferences = new UserPreferences();
        final PolicyPageCriteria pageCriteria = buildPageCriteria(PolicyPageCriteria.PageType.POLICY_LISTING, dir,
                                                                  results, startIndex, sort, userPreferences);

        synchronizeUserPreferences(pageCriteria, columnSort, userPreferences);
        final Page page = Page.buildPage(policySummaries.size(), policySummaries, pageCriteria);
        page.setSortColumn(fromBackEndToFrontEnd(page.getSortColumn(),
                                                 PolicyColumnMappings.values()));

        final JsonConfig jsonConfig = getJsonConfigObject();
        final NumberFormat percentInstance = NumberFormat.getPercentInstance(locale);
        final String customService = m_messageSource.getMessage("policySource.customPolicies", null, locale);
        final String naText = m_messageSource.getMessage("PolicyResultType.N/A.label", null, locale);
        final String naTooltip = m_messageSource.getMessage("PolicyResultType.N/A.tooltip", null, locale);

        // We need to set this here so that the percentages formated accordingly
        // to the desired number of decimal places.
        percentInstance.setMaximumFractionDigits(2);

        // determine which policy names are unique, ignoring case and surrounding whitespace.
        // a null title is reported as not unique.
        final HashMap<String, Boolean> titlesUniqueness = getTitlesUniqueness(policySummaries);

        // add JSON processor that converts each policy summary
        JsonBeanProcessor jsonBeanProcessor = new JsonBeanProcessor() {
            @Override
            public JSONObject processBean(Object obj, JsonConfig jsonConfig) {
                PolicyManager manager = PolicyManager.getInstance();
                PolicySummary policySummary = (PolicySummary) obj;
                String policyName = policySummary.getPolicyTitle();

                JSONObject policyObject = new JSONObject().element("policyName", policySummary.getPolicyTitle());
                policyObject.element("id", policySummary.getPolicyID().getUniqueID());
                policyObject.element("benchmarkID", policySummary.getPolicyID().getPolicyBenchmarkID().getID());
                policyObject.element("benchmarkVersion", policySummary.getPolicyID().getPolicyBenchmarkID().getVersion());
                // Uses the same trimmed, lower-cased key as getTitlesUniqueness, so titles "Foo"
                // and " foo " are both marked not unique; a null title is reported as not unique.
                policyObject.element("uniqueTitle", (policyName == null ? Boolean.FALSE : titlesUniqueness.get(policyName.trim().toLowerCase())));
                policyObject.element("benchmarkScope", policySummary.getPolicyID().getPolicyBenchmarkID().getScope().toString());
                policyObject.element("policyID", policySummary.getPolicyID().getID());
                // Built-in benchmarks report their category ID; all others show the localized
                // custom-policies label.
                Object policyCategory = PolicyBenchmark.isBuiltInBenchmark(policySummary.getPolicyID().getPolicyBenchmarkID())
                                         ? policySummary.getPolicyCategoryID().getID() : customService;
                policyObject.element("policyCategory", policyCategory);

                // built-in policies, and global policies when the user is not an administrator, are flagged.
                boolean policySource = PolicyBenchmark.isBuiltInBenchmark(policySummary.getPolicyID().getPolicyBenchmarkID())
                                       || (policySummary.getPolicyID().isGlobal() && !m_userProvider.getUser().isAdmin());
                // True for built-in benchmarks, and for global policies when the current user is
                // not an administrator.
                policyObject.element("policySource", policySource);
                policyObject.element("policyVersion", policySummary.getPolicyID().getPolicyBenchmarkID().getVersion());
                policyObject.element("assetsPassedCount", policySummary.getAssetsPassedCount());
                policyObject.element("assetsFailedCount", policySummary.getAssetsFailedCount());
                // Asset compliance is always a percentage, while rule compliance switches to N/A
                // for not-applicable policies.
                policyObject.element("assetCompliancePercentage", percentInstance.format(policySummary.getAssetCompliancePercentage()));
                policyObject.element("assetCompliancePercentageTooltip", percentInstance.format(policySummary.getAssetCompliancePercentage()));
                policyObject.element("ruleCompliancePercentage", policySummary.isNotApplicable() ? naText : percentInstance.format(policySummary.getRuleCompliancePercentage()));
                policyObject.element("ruleCompliancePercentageTooltip", policySummary.isNotApplicable() ? naTooltip : percentInstance.format(policySummary.getRuleCompliancePercentage()));
                // A policy is flagged deprecated when PolicyManager names a different policy as
                // its latest replacement.
                policyObject.element("deprecated", !policySummary.getPolicyID().equals(manager.getLatestReplacementPolicyID(policySummary.getPolicyID())));

                return policyObject;
            }
        };

        jsonConfig.registerJsonBeanProcessor(PolicySummary.class, jsonBeanProcessor);
        return JSONObject.fromObject(page, jsonConfig).toString();
    }

    /**
     * Gets a summary details {@link PolicySummary}
     * @param policyID The policy ID
     * @return {@link PolicySummary}
     */
    @RequestMapping(value = "/policy/summary", method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public String getPolicySummary(@ModelAttribute("policyID") PolicyID policyID) {
        // Returns only the identifying fields of the summary as a small JSON object.
        PolicySummary summary = m_policyService.getPolicySummary(policyID);
        JSONObject object = new JSONObject().element("policyID", summary.getPolicyID().getID());
        object.element("benchmarkID", summary.getPolicyID().getPolicyBenchmarkID().getID());
        object.element("benchmarkVersion", summary.getPolicyID().getPolicyBenchmarkID().getVersion());
        object.element("benchmarkScope", summary.getPolicyID().getPolicyBenchmarkID().getScope().toString());
        return object.toString();
    }

    /**
     * Gets the details of a policy.
     *
     * @param request The request object
     * @param locale The locale object for messages
     * @param policyID The policy ID
     * @return The text for the policy
     * @throws IOException An error from formatting tree data
     */
    @RequestMapping(value = "/policy/policy", method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public String getPolicy(HttpServletRequest request, Locale locale, @ModelAttribute("policyID") PolicyID policyID) throws IOException {
        try {
            // Uses a service bound to the HTTP session rather than the injected one; any failure
            // is logged and an empty string returned, so callers get no error status.
            com.belbeno.nexpose.policy.service.PolicyService policyService = new com.belbeno.nexpose.policy.service.PolicyService(request.getSession());
            Policy policy = policyService.getPolicy(policyID, true);
            PolicyAssembler assembler = new PolicyAssembler(m_messageSource, locale);
            return assembler.marshalPolicy(policy);
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.error("Error occured attempting to copy the policy: ", e);
            return "";
        }
    }

    /**
     * Exports the policy summaries as CSV.
     * @param locale The {@link Locale}
     * @param response The {@link HttpServletResponse} object
     * @param tableId The table ID of the current cookie
     * @throws IOException Error if incorrect values are used
     */
    @RequestMapping(value = "/policy/summaries/csv", method = {RequestMethod.GET, RequestMethod.HEAD})
    public void getPolicySummaryCSV(Locale locale, HttpServletResponse response, @RequestParam("table-id") String tableId)
        throws IOException {
        // Loads every policy with -1 size and start; the column sort for the given table id is
        // synchronized with null preferences.
        PolicyPageCriteria pageCriteria = new PolicyPageCriteria(PolicyPageCriteria.PageType.POLICY_LISTING, -1, -1);
        pageCriteria.setLoadAll(true);

        synchronizeUserPreferences(pageCriteria, findColumnSort(tableId, PolicyColumnSort.values()), null);

        response.setContentType("text/plain");
        response.setHeader("Content-Disposition", "attachment; filename=PolicyListingExport.csv");
        response.setLocale(locale);
        response.setCharacterEncoding("UTF-8");
        List<PolicySummary> summaries = m_policyService.getPolicySummaries();
        // Rows are written in PolicySummary's natural order; the table's column sort does not
        // reorder this list.
        Collections.sort(summaries);
        writePolicySummaryData(summaries, response.getOutputStream(), locale);
    }

    /**
     * Translate a {@link PolicyID} to a {@link PolicySurrogateID}. Returns -1 if there is no surrogate id found.
     * @param policyIDString The string form of {@link PolicyID}.
     * @return The {@link PolicySurrogateID}
     */
    @ResponseBody
    @RequestMapping(value = "/policy/surrogate_identifier", method = {RequestMethod.GET, RequestMethod.HEAD})
    public Long getPolicySurrogateID(@RequestParam("id") String policyIDString) {
        PolicyID policyID = PolicyID.parsePolicyID(policyIDString);
        PolicySurrogateID surrogateID = m_policyService.getPolicyID(policyID);
        // Returns the surrogate's numeric ID, or -1 when no surrogate exists for the parsed ID.
        return surrogateID != null ? (Long) surrogateID.getID() : Long.valueOf(-1L);
    }

    /**
     * Gets the related policy IDs for a scan.
     * @param scanID The scan ID to retrieve policy IDs for.
     * @return The policy IDs related to the scan specified.
     */
    @ResponseBody
    @RequestMapping(value = "/policy/scan/{scanID}", method = {RequestMethod.GET, RequestMethod.HEAD})
    public Set<String> getPolicyIDsForScan(@PathVariable("scanID") ScanID scanID) {
        // Each PolicyID is returned in its toString form; the set drops duplicates.
        return m_policyService.getPolicyIDs(scanID).stream()
                .map(id -> id.toString())
                .collect(Collectors.toSet());
    }

    /**
     * Gets the set of latest policies.
     * @return The policy IDs that are not replaced by another policy.
     */
    @ResponseBody
    @RequestMapping(value = "/policy/latest", method = {RequestMethod.GET, RequestMethod.HEAD})
    public Set<String> getLatestPolicies() {
        final PolicyManager policyManager = PolicyManager.getInstance();

        // A policy counts as latest when its latest replacement equals itself.
        return m_policyService.getPolicyIDs().stream()
                .filter(id -> id.equals(policyManager.getLatestReplacementPolicyID(id)))
                .map(id -> id.toString())
                .collect(Collectors.toSet());
    }

    /**
     * Gets the set of replaced policies.
     * @return A mapping from replaced policy IDs to their latest policy IDs.
     */
    @ResponseBody
    @RequestMapping(value = "/policy/replaced", method = {RequestMethod.GET, RequestMethod.HEAD})
    public Map<String, String> getReplacedPolicies() {
        final PolicyManager policyManager = PolicyManager.getInstance();

        // Only policies whose latest replacement differs from themselves appear, keyed and valued
        // by toString; when the manager names P3 as latest for P1, the map holds P1 to P3.
        return m_policyService.getPolicyIDs().stream()
                .map(id -> new Pair<>(id, policyManager.getLatestReplacementPolicyID(id)))
                .filter(pair -> !pair.getA().equals(pair.getB()))
                .collect(Collectors.toMap(pair -> pair.getA().toString(), pair -> pair.getB().toString()));
    }

    /**
     * Gets the policy rule result overrides exports in the format of a csv file for the policy rule results override
     *
     * @param requestLocale
     *            the locale
     * @param response
     *            the response
     * @param policyRuleID
     *            The policyRuleID
     * @param nodeID
     *            The nodeID
     * @param assetID
     *            The assetID
     * @throws IOException
     *             IO Exception
     * @throws CSVProcessingException
     *             If any error when generating the CSV file occurred
     */
    @RequestMapping(value = "/policy/ruleresultsoverride/csv", method = {RequestMethod.GET, RequestMethod.HEAD})
    public void getPolicyRuleResultsOverride(Locale requestLocale,
                                         HttpServletResponse response,
                                         @ModelAttribute("policyRuleID") PolicyRuleID policyRuleID,
                                         @ModelAttribute("nodeID") NodeID nodeID,
                                         @ModelAttribute("assetID") AssetID assetID) throws IOException, CSVProcessingException {
        List<PolicyRuleResultOverrideDTO> ruleResults = new ArrayList<PolicyRuleResultOverrideDTO>();

        // The node is tried through the asset; if still null, the request fails with
        // IllegalStateException after the response headers are already set.
        if(nodeID == null) {
            // No node ID provided so must use assetID and policyID to determine node ID
            nodeID = getNodeID(assetID, policyRuleID.getPolicyID());
        }

        response.setContentType("text/plain");
        response.setHeader("Content-Disposition", "attachment; filename=PolicyRulesResultOverridesExport.csv");
        response.setLocale(requestLocale);
        response.setCharacterEncoding("UTF-8");

        PolicyRuleResultSummary ruleSummary = null;

        if(nodeID != null) {
            ruleSummary = m_policyService.getPolicyRuleResultSummary(nodeID, policyRuleID);

            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, requestLocale);

            VulnerabilityExceptionState state;

            if(ruleSummary != null) {
                boolean firstApproved = true;
                // Same display rule as fetchPolicyRuleResultsOverride: after the first approved
                // override, later ones that are not deleted or rejected are exported as expired.
                for(BasePolicyOverride policyOverride : ruleSummary.getAllOverrides()) {
                    state = policyOverride.getState();

                    // Once an approved override has been seen, every later override that is not deleted or
                    // rejected is shown as expired.
                    if(!firstApproved && !state.equals(VulnerabilityExceptionState.DELETED)
                            && !state.equals(VulnerabilityExceptionState.REJECTED)) {
                        state = VulnerabilityExceptionState.EXPIRED;
                    }

                    // Remember that the first approved override has been seen.
                    if(firstApproved && state.equals(VulnerabilityExceptionState.APPROVED)) {
                        firstApproved = false;
                    }

                    ruleResults.add(new PolicyRuleResultOverrideDTO(policyOverride.getNewResultType().getDisplayName(),
                                                                    policyOverride.getRemark(), policyOverride
                                                                            .getSubmittedUser().getUserName(), dateFormat
                                                                            .format(policyOverride.getSubmittedDate()),
                                                                    state.getDescription()));
                }
            }
        } else {
            // Cannot pull data about assets because node ID is missing.
            throw new IllegalStateException("At least one of node ID must be present.");
        }

        CSVBuilder csvBuilder = new CSVBuilder();
        // Header names are localized through the policy.csv. prefix, as in the other CSVBuilder
        // exports.
        csvBuilder.buildCSV(ruleResults, response.getWriter(), new ICSVColumnNameMapper() {
            /**
             * {@inheritDoc}
             *
             * @see com.belbeno.csv.ICSVColumnNameMapper#mapColumnName(String)
             */
            @Override
            public String mapColumnName(final String columnName) {
                return m_messageSource.getMessage(POLICY_CSV_PREFIX + columnName, null, requestLocale);
            }
        });
    }

    /**
     * Gets the policy rule result listings exports in the format of a csv file for the asset
     *
     * @param requestLocale
     *            the locale
     * @param response
     *            the response
     * @param policyRuleID
     *            The policyRuleID
     * @param nodeID
     *            The nodeID
     * @param assetID
     *            The assetID
     * @throws IOException
     *             IO Exception
     * @throws CSVProcessingException
     *             If any error when generating the CSV file occurred
     */
    @RequestMapping(value = "/policy/ruleresultsassets/csv", method = {RequestMethod.GET, RequestMethod.HEAD})
    public void getPolicyRuleResultsAssets(Locale requestLocale,
                                         HttpServletResponse response,
                                         @ModelAttribute("policyRuleID") PolicyRuleID policyRuleID,
                                         @ModelAttribute("nodeID") NodeID nodeID,
                                         @ModelAttribute("assetID") AssetID assetID) throws IOException, CSVProcessingException {
        List<PolicyAssetRuleResultDTO> dataList = new ArrayList<PolicyAssetRuleResultDTO>();
        if(nodeID == null) {
            // No node ID provided so must use assetID and policyID to determine node ID
            nodeID = getNodeID(assetID, policyRuleID.getPolicyID());
        }

        response.setContentType("text/plain");
        response.setHeader("Content-Disposition", "attachment; filename=PolicyRuleResultAssetsExport.csv");
        response.setLocale(requestLocale);
        response.setCharacterEncoding("UTF-8");

        // nodeID may still be null here when it could not be derived; it is passed to the service
        // unchanged.
        PolicyRuleResultSummary ruleSummary = m_policyService.getPolicyRuleResultSummary(nodeID, policyRuleID);
        String message = null;
        if ( ruleSummary != null ){
            for(PolicyCheckResultSummary summary : ruleSummary.getPolicyCheckResults()) {
                String siteName = summary.getSiteName();
                // When an asset ID is given and the asset belongs to more than one site, the site
                // column shows the localized global label; the site lookup runs again for each
                // check result.
                if(assetID != null) {
                    Multimap<AssetID, Site> assetSites = m_assetService.getAssetSites(Arrays.asList(assetID));
                    Collection<Site> sites = assetSites.get(assetID);
                    if(sites.size() > 1) {
                        siteName = m_messageSource.getMessage("site.global", null, requestLocale);
                    }
                }


                PolicyResultType type = summary.getPolicyCheckResultType().getPolicyResultType();
                message = MessageSourceHelper.getMessage(
                        type.getClass().getSimpleName(),
                        type.getCode(),
                        MessageSourceHelper.MessageKeyType.TOOLTIP,
                        requestLocale,
                        m_messageSource);
                String checkTooltip = message;
                type = ruleSummary.getPolicyCheckResultType().getPolicyResultType();

                message = MessageSourceHelper.getMessage(
                        type.getClass().getSimpleName(),
                        type.getCode(),
                        MessageSourceHelper.MessageKeyType.TOOLTIP,
                        requestLocale,
                        m_messageSource);
                String ruleTooltip = message;

                // The rule tooltip fills the slot the JSON table uses for the rule icon text and
                // the check tooltip the slot for the relevance icon; the remaining tooltip slots
                // and the site list are null.
                PolicyAssetRuleResultDTO ruleResults = new PolicyAssetRuleResultDTO(summary.getIPAddress(), siteName, ruleTooltip, null, checkTooltip, null, null, summary.getProof(), summary.getPort());
                dataList.add(ruleResults);
            }
        }

        CSVBuilder csvBuilder = new CSVBuilder();
        csvBuilder.buildCSV(dataList, response.getWriter(), new ICSVColumnNameMapper() {
            /**
             * {@inheritDoc}
             *
             * @see com.belbeno.csv.ICSVColumnNameMapper#mapColumnName(String)
             */
            @Override
            public String mapColumnName(final String columnName) {
                return m_messageSource.getMessage(POLICY_CSV_PREFIX + columnName, null, requestLocale);
            }
        });
    }



    /**
     * Build a list of PolicySummary objects for the specified policy and export them as CSV
     *
     * @param locale
     *            The locale of the request
     * @param response
     *            The HttpServletResponse containing the stream for transmitting data
     * @param tableId
     *            The table ID of the current cookie
     * @param policyID
     *            The policy ID for which all asset data should be loaded
     * @param timeZoneOffset
     *            The offset to use when adjusting times
     * @throws IOException
     *             Error if incorrect values are used
     */
    @RequestMapping(value = "/policy/policyAssetListing/csv", method = {RequestMethod.GET, RequestMethod.HEAD})
    public void getPolicyAssetListingCSV(Locale locale, HttpServletResponse response, @RequestParam("table-id") String tableId, @ModelAttribute("policyID") final PolicyID policyID,
            @CookieValue("time-zone-offset") String timeZoneOffset) throws IOException {
        try {
            // A time-zone-offset cookie that is not a number, like any other failure in this
            // block, is logged and rethrown as a RuntimeException without the original cause.
            int offset = Integer.parseInt(timeZoneOffset);
            IColumnSort columnSort = findColumnSort(tableId, AssetColumnSort.values());
            AssetPageCriteria pageCriteria = new AssetPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_POLICY_SEARCH_FILTER, -1, -1);
            pageCriteria.setLoadAll(true);
            synchronizeUserPreferences(pageCriteria, columnSort, null);

            Pair<Integer, Collection<Asset>> assetCollection = m_policyService.getAssets(policyID, pageCriteria);
            response.setContentType("text/plain");
            response.setHeader("Content-Disposition", "attachment; filename=PolicyAssetsListingExport.csv");
            response.setLocale(locale);
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            // Rows are written through the response writer in UTF-8, with dates shown in the time
            // zone derived from the cookie offset.
            writePolicyAssetSummaryData(assetCollection.getB(), policyID, response.getWriter(), locale, TimeUtils.getTimeZone(offset));
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.error("Error writing the CSV format file to the response.", e);
            throw new RuntimeException("An error occurred while writing to the csv file.");
        }
    }

    /**
     * Build a list of PolicyRuleResultAsset objects for the specified policy rule and export them as CSV
     *
     * @param locale
     *            The locale of the request
     * @param response
     *            The HttpServletResponse containing the stream for transmitting data
     * @param tableId
     *            The table ID of the current cookie
     * @param ruleID
     *            The policy rule ID for which all asset data should be loaded
     * @param timeZoneOffset
     *            The offset to use when adjusting times
     * @throws IOException
     *             Error if incorrect values are used
     */
    @RequestMapping(value = "/policy/policyRuleAssetListing/csv", method = {RequestMethod.GET, RequestMethod.HEAD})
    public void getPolicyRuleAssetListingCSV(Locale locale, HttpServletResponse response, @RequestParam("table-id") String tableId,
            @ModelAttribute("policyRuleID") final PolicyRuleID ruleID, @CookieValue("time-zone-offset") String timeZoneOffset) throws IOException {
        // Unlike the policy asset export, parse and lookup failures here propagate unwrapped.
        int offset = Integer.parseInt(timeZoneOffset);
        IColumnSort columnSort = findColumnSort(tableId, AssetColumnSort.values());
        AssetPageCriteria pageCriteria = new AssetPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_POLICY_SEARCH_FILTER, -1, -1);
        pageCriteria.setLoadAll(true);
        synchronizeUserPreferences(pageCriteria, columnSort, null);

        Pair<Integer, Collection<Asset>> assetCollection = m_policyService.getAssetPolicyRuleSummaries(ruleID, pageCriteria);
        response.setContentType("text/plain");
        response.setHeader("Content-Disposition", "attachment; filename=PolicyRuleAssetsListingExport.csv");
        response.setLocale(locale);
        response.setCharacterEncoding("UTF-8");
        // This export writes through the output stream rather than the writer.
        writePolicyRuleAssetSummaryData(assetCollection.getB(), ruleID, response.getOutputStream(), locale,
                                        TimeUtils.getTimeZone(offset));
    }

    /**
     * Build a list of PolicyRuleSummary objects for the specified policy and export them as CSV
     *
     * @param locale
     *            The locale of the request
     * @param response
     *            The HttpServletResponse containing the stream for transmitting data
     * @param tableId
     *            The table ID of the current cookie
     * @param policyID
     *            The policyID for which all asset rule data should be loaded
     * @throws IOException
     *             Error reading or writing to to response.
     */
    @RequestMapping(value = "/policy/policyRuleListing/csv", method = {RequestMethod.GET, RequestMethod.HEAD})
    public void getPolicyRuleListingCSV(Locale locale, HttpServletResponse response, @RequestParam("table-id") String tableId,
            @ModelAttribute("policyID") final PolicyID policyID) throws IOException {
        // Builds the same DTOs as loadPolicyRuleListing, without the rule ID, and writes them with
        // the hand-built CSV writer instead of CSVBuilder.
        Collection<PolicyRuleSummary> summaries = m_policyService.getAssetPolicyRuleSummaries(policyID);

        List<PolicyRuleResultDTO> converted = new ArrayList<>();

        for(PolicyRuleSummary d : summaries) {
            PolicyRuleResultDTO rule = new PolicyRuleResultDTO(d.getPolicyRuleTitle(), policyID.getID());

            rule.changeProfile(d.getPolicyRuleID().getProfile());
            rule.setCompliantAssets(d.getCompliantAssets());
            rule.setNonCompliantAssets(d.getNonCompliantAssets());
            rule.setDescription(d.getDescription());

            converted.add(rule);
        }

        response.setContentType("text/plain");
        response.setHeader("Content-Disposition", "attachment; filename=PolicyRulesListingExport.csv");
        response.setLocale(locale);
        response.setCharacterEncoding("UTF-8");
        writePolicyRuleSummaryData(converted, response.getWriter(), locale);
    }

    /**
     * Forwards to the policy summary fragment.
     *
     * @param locale
     *            The locale to requested for the current logged in user.
     * @param policyID
     *            The policy ID
     * @return The policy summary fragment.
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/policy/policySummary.jsp", method = {RequestMethod.GET, RequestMethod.HEAD})
    public ModelAndView fetchPolicySummary(Locale locale, @ModelAttribute("policyID") PolicyID policyID) {
        ModelAndView modelAndView = new ModelAndView("policySummary");

        PolicySummary policySummary = m_policyService.getPolicySummary(policyID);

        modelAndView.addObject("policySummary", policySummary);

        // Percentages are formatted in the request locale with at most two fraction digits, so 0.5
        // becomes 50%.
        NumberFormat numberFormat = NumberFormat.getPercentInstance(locale);

        // We need to set this here so that the percentages formated accordingly
        // to the desired number of decimal places.
        numberFormat.setMaximumFractionDigits(2);

        modelAndView.addObject("areRulesNAOnly", policySummary.isNotApplicable());
        modelAndView.addObject("ruleCompliancePercentage", numberFormat.format(policySummary.getRuleCompliancePercentage()));
        modelAndView.addObject("assetCompliancePercentage", numberFormat.format(policySummary.getAssetCompliancePercentage()));
        // The view receives the policy ID in its getSafeFileName form.
        modelAndView.addObject("policyIDFile", policySummary.getPolicyID().getSafeFileName());

        modelAndView.addObject("policyID", policyID.getID());
        modelAndView.addObject("benchmarkScope", policyID.getScope().toString());
        modelAndView.addObject("benchmarkID", policyID.getPolicyBenchmarkID().getID());
        modelAndView.addObject("benchmarkVersion", policyID.getPolicyBenchmarkID().getVersion());

        return modelAndView;
    }

    /**
     * Updates a policy from the JSON data sent by the policy editor.
     *
     * @param request
     *            This is supplied as the current request from the front end.
     * @param locale
     *            This is used for parsing errors that need localizing.
     * @param policyDetails
     *            The JSON data for the policy.
     * @return "true" if successful, otherwise a localized error message.
     * @throws IOException
     *             This signals a problem with the data stream.
     */
    @RequestMapping(value = "/policy/update", method = RequestMethod.POST)
    @ResponseBody
    public String updatePolicy(HttpServletRequest request, Locale locale, @RequestParam("data") String policyDetails) throws IOException {
        try {
            // get policy and overwrite it with the new data
            PolicyAssembler assembler = new PolicyAssembler(m_messageSource, locale);
            // The editor JSON is unmarshalled into a Policy, its typed ID is loaded for
            // customization, and only then is updatePolicy called.
            Policy policy = assembler.unmarshalPolicy(policyDetails);

            m_policyService.loadPolicyOnDemandForCustomization(policy.getTypedID());
            m_policyService.updatePolicy(policy);
        } catch (JSONException e) {
            LoggerConstants.DEFAULT_LOGGER.error("Policy detail parsing error: ", e);
            LoggerConstants.DEFAULT_LOGGER.debug(policyDetails);
            return m_messageSource.getMessage("PolicyEditor.policyDetailsParse.error", null, locale);

        } catch (Exception exception) {
            LoggerConstants.DEFAULT_LOGGER.error("Error occured while attempting to update the policy: ", exception);
            return m_messageSource.getMessage("PolicyEditor.policyUpdate.error", null, locale);
        }

        return "true";
    }

    /**
     * This method is simply a mirror of /policy/policyeditor.jsp to be used as /policy/policy-editor.jsp with a
     * policy surrogate ID.
     *
     * @param request
     *            This is supplied as the current request from the front end.
     * @param locale
     *            This is used for messages that need localizing.
     * @param id
     *            The {@link PolicySurrogateID} surrogate ID
     * @return The policy editor {@link ModelAndView}.
     * @throws IOException
     *             This signals a problem with the data stream.
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/policy/policy-editor.jsp", method = {RequestMethod.GET, RequestMethod.HEAD})
    public ModelAndView fetchPolicyDetails(HttpServletRequest request, Locale locale, @ModelAttribute("policy_id") PolicySurrogateID id) throws IOException {
        // Resolves the surrogate ID and delegates to the PolicyID overload, so both editor URLs
        // produce the same view.
        return fetchPolicyDetails(request, locale, m_policyService.getPolicyID(id));
    }

    /**
     * Forwards to the policy editor with the details of the policy.
     *
     * @param request
     *            This is supplied as the current request from the front end.
     * @param locale
     *            This is used for messages that need localizing.
     * @param policyID
     *            The policy ID.
     * @return The policy editor {@link ModelAndView}, with the policy details if they could be loaded.
     * @throws IOException
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/policy/policyeditor.jsp", method = {RequestMethod.GET, RequestMethod.HEAD})
    public ModelAndView fetchPolicyDetails(HttpServletRequest request, Locale locale, @ModelAttribute("policyID") PolicyID policyID) throws IOException {
        ModelAndView modelAndView = new ModelAndView("policyeditor");

        try {
            com.belbeno.nexpose.policy.service.PolicyService policyService = new com.belbeno.nexpose.policy.service.PolicyService(request.getSession());
            // Loads the policy through a session-bound service; on failure the view is still
            // returned, just without treeData and policyTitle.
            Policy policy = policyService.getPolicy(policyID, true);
            PolicyAssembler assembler = new PolicyAssembler(m_messageSource, locale);

            modelAndView.addObject("treeData", assembler.marshalPolicy(policy));
            modelAndView.addObject("policyTitle", policy.getTitle());
        } catch (Exception exception) {
            LoggerConstants.DEFAULT_LOGGER.error("Error occured attempting to grab details on the policy.", exception);
        }

        return modelAndView;
    }

    /**
     * Forwards to the rule summary with the details of a policy rule.
     *
     * @param ruleID
     *            The policyRuleID
     * @return The ModelAndView for the UI to be displayed.
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/policy/ruleSummary.jsp", method = {RequestMethod.GET, RequestMethod.HEAD})
    public ModelAndView fetchRuleDetails(@ModelAttribute("policyRuleID") PolicyRuleID ruleID) {
        ModelAndView modelAndView = new ModelAndView("ruleSummary");
        // Rule and summary are dereferenced without null checks, so an unknown rule ID ends in an
        // exception rather than an empty view.
        PolicyRule rule = m_policyService.getPolicyRule(ruleID);
        PolicySummary summary = m_policyService.getPolicySummary(ruleID.getPolicyID());

        modelAndView.addObject("ruleTitle", rule.getTitle());
        modelAndView.addObject("ruleID", rule.getID());
        modelAndView.addObject("policySummary", summary);
        modelAndView.addObject("policyIDFile", summary.getPolicyID().getSafeFileName());

        return modelAndView;
    }

    /**
     *
     * @param request
     *            The HttpServletRequest
     * @param locale
     *            The locale
     * @return The page to use for the policy management
     * @throws SQLException
     *             If a database error occurred
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/policy/policies.jsp", method = {RequestMethod.GET, RequestMethod.HEAD})
    public ModelAndView forwardPolicyManagement(HttpServletRequest request, Locale locale) throws SQLException {
        // Serves the generic react page titled with the localized policies label, or the English
        // default, and highlights Policies in the navigation.
        ModelAndView modelAndView = new ModelAndView("/react-page");
        modelAndView.addObject("title", m_messageSource.getMessage("policyTabName.label", null, "Policies", locale));
        modelAndView.addObject("navHighlight", "Policies");
        return modelAndView;
    }

    /**
     * Generate a policies CSV export as a forward to the API.
     *
     * @param request
     *              The current {@link HttpServletRequest}
     * @param response
     *              The current {@link HttpServletResponse}
     * @param locale
     *              The {@link Locale} specified for the current request
     *
     * @return Forward to policies endpoint.
     * @throws SQLException If a database error occurred
     */
    @RequestMapping(value = "/policies/csv", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "text/csv")
    public String forwardPoliciesCSV(HttpServletRequest request, HttpServletResponse response, Locale locale) throws SQLException {
        // Sets CSV headers and the file name, then forwards the request to the experimental
        // policies API path.
        prepareResponseForCSV(response, locale, "policies.csv");
        return "forward:/api/experimental/policies";
    }

    /**
     * Generate a policy rule CSV exporting results from running the policies
     *
     * @param response
     *            The current {@link HttpServletResponse}
     * @param locale
     *            The {@link Locale} specified for the current request
     * @param policyId
     *            The identifier of the policy to export
     * @throws IOException
     *             If an IO error occurs creating the response
     * @throws CSVProcessingException
     *             If an error occurred during the creation of the CSV
     */
    @RequestMapping(value = "/policy/{policyID}/rules/csv", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "text/csv")
    public void getPolicyRulesCSV(HttpServletResponse response, Locale locale, @PathVariable("policyID") final PolicySurrogateID policyId)
        throws IOException, CSVProcessingException {
        prepareResponseForCSV(response, locale,"policy-rule-compliance.csv");
        // One page starting at index 0 with Integer.MAX_VALUE rows, sorted ascending by id, so
        // every rule of the policy is exported in one pass.
        PageRequest sortAndPage = new PageRequest(0, Integer.MAX_VALUE, Sort.Direction.ASC, "id");
        List<PolicyRuleComplianceDTO> data = m_policyService.getPolicyRules(policyId, sortAndPage).getContent().stream().map((p) -> new PolicyRuleComplianceDTO(p)).collect(Collectors.toList());
        new CSVBuilder().buildCSV(data, response.getWriter(), columnName -> m_messageSource.getMessage(POLICY_CSV_PREFIX + columnName, null, locale));
    }

    /**
     * Generate a policy rule CSV exporting results from running the policies for a given asset ID
     *
     * @param response
     *            The current {@link HttpServletResponse}
     * @param locale
     *            The {@link Locale} specified for the current request
     * @param assetID
     *            The asset ID for the policy results
     * @throws IOException
     *             If an IO error occurs creating the response
     * @throws CSVProcessingException
     *             If an error occurred during the creation of the CSV
     */
    @RequestMapping(value = "/policies/asset/{assetID}/rules/csv", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "text/csv")
    public void getPolicyRulesCSV(HttpServletResponse response, Locale locale, @PathVariable("assetID") final AssetID assetID)
        throws IOException, CSVProcessingException {
        prepareResponseForCSV(response, locale, "asset-policy-rules.csv");
        // Each rule synopsis entry for the asset becomes one AssetPolicyRuleComplianceDTO row,
        // localized through the same policy.csv. prefix.
        List<AssetPolicyRuleComplianceDTO> data = m_policyService.getPolicyRuleAssetSynopsis(assetID).stream().map((p) -> new AssetPolicyRuleComplianceDTO(p)).collect(Collectors.toList());
        new CSVBuilder().buildCSV(data, response.getWriter(), columnName -> m_messageSource.getMessage(POLICY_CSV_PREFIX + columnName, null, locale));
    }

    /**
     * Builds the page criteria by defining the page type, filter, etc.
     */
    private PolicyPageCriteria buildPageCriteria(
        final PolicyPageCriteria.PageType pageType,
        final String dir,
        final int results,
        final int startIndex,
        final String sortColumnString,
        final UserPreferences userPreferences) {

        /*
         * check if we need to set preferences to load from user preferences
         */
        boolean loadFromUserPreferences =
                dir.equals("-1") || results == -1 || startIndex == -1 || sortColumnString.equals("-1");

        // When any paging input is -1 the criteria fall back to 10 rows starting at -1; otherwise
        // they use the request values. Results 25 and startIndex 50 give (25, 50); results 25 with
        // startIndex -1 give (10, -1).
        PolicyPageCriteria pageCriteria = new PolicyPageCriteria(
            pageType,
            loadFromUserPreferences ? 10 : results,
            loadFromUserPreferences ? -1 : startIndex);

        // The sort preference is recorded whenever results is not -1, even if another input was
        // -1: dir yui-dt-desc, results 25 and sort name add a descending preference on the mapped
        // name column and set rows per page to 25.
        if (results != -1) {
            boolean ascending = !(dir.equalsIgnoreCase("DESC") || dir.equalsIgnoreCase("yui-dt-desc"));

            userPreferences.addNewColumnPreference(
                fromFrontEndToBackEnd(sortColumnString, PolicyColumnMappings.values()),
                ascending,
                true);

            userPreferences.setRowsPerPage(results);
        }

        return pageCriteria;
    }

    /**
     * Handles the policy summary CSV creation
     * @param summaries The summary list to iterate over
     * @param outputStream The {@link ServletOutputStream} for the outgoing response
     * @param locale The locale to use for processing
     * @throws IOException Writing to the stream failed
     */
    private void writePolicySummaryData(List<PolicySummary> summaries, ServletOutputStream outputStream, Locale locale) throws IOException {
        StringBuilder builder = new StringBuilder();

        // Fill in the headers
        String label = m_messageSource.getMessage(PolicyColumnMappings.POLICY_NAME.getExportColumnKey(), null, locale);
        // Seven header cells, each a localized export label escaped for CSV and separated by
        // commas; the header line is printed before any row.
        builder.append(StringEscapeUtils.escapeCsv(label));
        builder.append(',');

        label = m_messageSource.getMessage(PolicyColumnMappings.POLICY_CATEGORY.getExportColumnKey(), null, locale);
        builder.append(StringEscapeUtils.escapeCsv(label));
        builder.append(',');

        label = m_messageSource.getMessage(PolicyColumnMappings.POLICY_SOURCE.getExportColumnKey(), null, locale);
        builder.append(StringEscapeUtils.escapeCsv(label));
        builder.append(',');

        label = m_messageSource.getMessage(PolicyColumnMappings.POLICY_ASSETS_PASSED.getExportColumnKey(), null, locale);
        builder.append(StringEscapeUtils.escapeCsv(label));
        builder.append(',');

        label = m_messageSource.getMessage(PolicyColumnMappings.POLICY_ASSETS_FAILED.getExportColumnKey(), null, locale);
        builder.append(StringEscapeUtils.escapeCsv(label));
        builder.append(',');

        label = m_messageSource.getMessage(PolicyColumnMappings.POLICY_ASSET_COMPLIANCE_PERCENTAGE.getExportColumnKey(), null, locale);
        builder.append(StringEscapeUtils.escapeCsv(label));
        builder.append(',');

        label = m_messageSource.getMessage(PolicyColumnMappings.POLICY_RULE_COMPLIANCE_PERCENTAGE.getExportColumnKey(), null, locale);
        builder.append(StringEscapeUtils.escapeCsv(label));

        outputStream.println(builder.toString());
        builder.setLength(0);

        final NumberFormat percentInstance = NumberFormat.getPercentInstance(locale);
        percentInstance.setMaximumFractionDigits(2);


        String builtInService = m_messageSource.getMessage("policySource.builtin", null, locale);
        String customService = m_messageSource.getMessage("policySource.custom", null, locale);

        label = null;
        for (PolicySummary summary : summaries) {
            PolicyBenchmarkID bID = summary.getPolicyID().getPolicyBenchmarkID();

            // The N/A label stands in both for a missing title and for the rule compliance of
            // not-applicable policies.
            label = m_messageSource.getMessage("PolicyResultType.N/A.label", null, locale);

            builder.append(StringEscapeUtils.escapeCsv(summary.getPolicyTitle() == null ? label : summary.getPolicyTitle()));
            builder.append(',');
            // The category column uses the category ID's toString; asset counts are appended as
            // plain numbers.
            builder.append(StringEscapeUtils.escapeCsv(summary.getPolicyCategoryID().toString()));
            builder.append(',');
            // Source shows the localized built-in label for built-in benchmarks and the custom
            // label otherwise.
            builder.append(StringEscapeUtils.escapeCsv(PolicyBenchmark.isBuiltInBenchmark(bID) ? builtInService : customService));
            builder.append(',');
            builder.append(summary.getAssetsPassedCount());
            builder.append(',');
            builder.append(summary.getAssetsFailedCount());
            builder.append(',');
            builder.append(percentInstance.format(summary.getAssetCompliancePercentage()));
            builder.append(',');
            builder.append(summary.isNotApplicable() ? label : percentInstance.format(summary.getRuleCompliancePercentage()));
            outputStream.println(builder.toString());
            builder.setLength(0);
        }
    }

    /**
     * Writes a sub set of PolicyRuleResultAsset information as a CSV to the response connected to a ServletOutputStream
     *
     * @param assets
     *            The Collection of Asset that relates to the policyRuleID
     * @param ruleID
     *            The policy rule ID the assets are associated with
     * @param outputStream
     *            The output stream to write the CSV data to
     * @param locale
     *            The locale for the request (used when localizing the text labels and internationalizing the data)
     * @param timeZone
     *            The {@link TimeZone} to use when exporting the data
     * @throws IOException
     *             If an IO error occurs creating the response
     */
    private void writePolicyRuleAssetSummaryData(Collection<Asset> assets, PolicyRuleID ruleID, ServletOutputStream outputStream, Locale locale,
                                                 TimeZone timeZone) throws IOException {
        StringBuilder builder = new StringBuilder();
        // Dates use the locale's SHORT date style with no time part; the time zone is applied per
        // row below.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);

        // Fill in the headers
        String label = m_messageSource.getMessage(AssetColumnMappings.ASSET_IP.getExportColumnKey(), null, locale);
        builder.append(StringEscapeUtils.escapeCsv(label));
        builder.append(',');

        label = m_messageSource.getMessage(AssetColumnMappings.ASSET_NAME.getExportColumnKey(), null, locale);
        builder.append(StringEscapeUtils.escapeCsv(label));
        builder.append(',');

        label = m_messageSource.getMessage(AssetColumnMappings.ASSET_OS_NAME.getExportColumnKey(), null, locale);
        builder.append(StringEscapeUtils.escapeCsv(label));
        builder.append(',');

        label = m_messageSource.getMessage(AssetColumnMappings.ASSET_RESULT_COMPLIANCE.getExportColumnKey(), null, locale);
        builder.append(StringEscapeUtils.escapeCsv(label));
        builder.append(',');

        label = m_messageSource.getMessage(AssetColumnMappings.LAST_SCAN_DATE.getExportColumnKey(), null, locale);
        builder.append(StringEscapeUtils.escapeCsv(label));

        outputStream.println(builder.toString());
        builder.setLength(0);
        NumberFormat.getPercentInstance(locale).setMaximumFractionDigits(2);
        for (Asset asset : assets) {
            // Each asset's rule summary supplies a result type, written as its localized LABEL
            // message in the fourth column.
            PolicyRuleResultSummary ruleSummary = asset.getPolicyRuleResultSummary(ruleID);
            PolicyResultType resultType = ruleSummary.getPolicyResultType();

            // Null IP, name or OS become empty cells.
            builder.append(StringEscapeUtils.escapeCsv(asset.getAssetIP() == null ? "" : asset.getAssetIP()));
            builder.append(',');
            builder.append(StringEscapeUtils.escapeCsv(asset.getAssetName() == null ? "" : asset.getAssetName()));
            builder.append(',');
            builder.append(StringEscapeUtils.escapeCsv(asset.getAssetOSName() == null ? "" : asset.getAssetOSName()));
            builder.append(',');
            builder.append(StringEscapeUtils.escapeCsv(MessageSourceHelper.getMessage(resultType.getClass().getSimpleName(),
                                                                                      resultType.getCode(),
                                                                                      MessageSourceHelper.MessageKeyType.LABEL,
                                                                                      locale,
                                                                                      m_messageSource)));
            builder.append(',');

            Long lastScanDate = asset.getLastScanDate();

            // The zone's DST savings amount is subtracted from every timestamp, whatever the date:
            // a zone with a one-hour saving removes 3,600,000 ms, a zone without DST removes
            // nothing.
            dateFormat.setTimeZone(timeZone);
            // DateFormat consumes the DST savings, so we just undo that.
            lastScanDate -= dateFormat.getTimeZone().getDSTSavings();

            builder.append(StringEscapeUtils.escapeCsv(dateFormat.format(new Date(lastScanDate))));

            outputStream.println(builder.toString());
            builder.setLength(0);
        }
    }

    /**
     * Writes the policy compliance of each asset as a CSV to the given writer
     *
     * @param assets
     *            The Collection of Asset that relates to the policyID
     * @param policyID
     *            The policy ID the assets are associated with
     * @param writer
     *            The writer to write the CSV data to
     * @param locale
     *            The locale for the request (used when localizing the text labels and internationalizing the data)
     * @param timeZone
     *            The {@link TimeZone} to use when exporting the data
     * @throws IOException
     *             If an IO error occurs creating the response
     */
    private void writePolicyAssetSummaryData(Collection<Asset> assets, PolicyID policyID, PrintWriter writer, Locale locale,
            TimeZone timeZone) throws IOException {
        StringBuilder builder = new StringBuilder();
        // Same layout as the rule export plus a compliance column; dates use the SHORT style in
        // the given zone.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        final NumberFormat percentInstance = NumberFormat.getPercentInstance(locale);

        // Fill in the headers
        String label = m_messageSource.getMessage(AssetColumnMappings.ASSET_IP.getExportColumnKey(), null, locale);
        builder.append(StringEscapeUtils.escapeCsv(label));
        builder.append(',');

        label = m_messageSource.getMessage(AssetColumnMappings.ASSET_NAME.getExportColumnKey(), null, locale);
        builder.append(StringEscapeUtils.escapeCsv(label));
        builder.append(',');

        label = m_messageSource.getMessage(AssetColumnMappings.ASSET_OS_NAME.getExportColumnKey(), null, locale);
        builder.append(StringEscapeUtils.escapeCsv(label));
        builder.append(',');

        label = m_messageSource.getMessage(AssetColumnMappings.ASSET_RESULT_COMPLIANCE.getExportColumnKey(), null, locale);
        builder.append(StringEscapeUtils.escapeCsv(label));
        builder.append(',');

        label = m_messageSource.getMessage(AssetColumnMappings.ASSET_COMPLIANCE.getExportColumnKey(), null, locale);
        builder.append(StringEscapeUtils.escapeCsv(label));
        builder.append(',');

        label = m_messageSource.getMessage(AssetColumnMappings.LAST_SCAN_DATE.getExportColumnKey(), null, locale);
        builder.append(StringEscapeUtils.escapeCsv(label));

        writer.println(builder.toString());
        builder.setLength(0);


        percentInstance.setMaximumFractionDigits(2);
        for (Asset asset : assets) {
            // Each asset's summary for the policy supplies the result label and the rule
            // compliance percentage, or N/A when not applicable.
            PolicySummary policySummary = asset.getPolicySummary(policyID);

            PolicyResultType resultType = policySummary.getPolicyResultType();

            builder.append(StringEscapeUtils.escapeCsv(asset.getAssetIP() == null ? "" : asset.getAssetIP()));
            builder.append(',');
            builder.append(StringEscapeUtils.escapeCsv(asset.getAssetName() == null ? "" : asset.getAssetName()));
            builder.append(',');
            builder.append(StringEscapeUtils.escapeCsv(asset.getAssetOSName() == null ? "" : asset.getAssetOSName()));
            builder.append(',');
            builder.append(StringEscapeUtils.escapeCsv(MessageSourceHelper.getMessage(resultType.getClass().getSimpleName(),
                                                                                      resultType.getCode(),
                                                                                      MessageSourceHelper.MessageKeyType.LABEL,
                                                                                      locale,
                                                                                      m_messageSource)));
            builder.append(',');

            label = m_messageSource.getMessage("PolicyResultType.N/A.label", null, locale);
            builder.append(StringEscapeUtils.escapeCsv(policySummary.isNotApplicable() ? label : percentInstance.format(policySummary.getRuleCompliancePercentage())));
            builder.append(',');

            Long lastScanDate = asset.getLastScanDate();

            // The same DST savings amount is subtracted from every date before formatting, as in
            // the rule export.
            dateFormat.setTimeZone(timeZone);
            // DateFormat consumes the DST savings, so we just undo that.
            lastScanDate -= dateFormat.getTimeZone().getDSTSavings();

            builder.append(StringEscapeUtils.escapeCsv(dateFormat.format(new Date(lastScanDate))));

            writer.println(builder.toString());
            builder.setLength(0);
        }
    }


    /**
     * Simple wrapper to get the last node of an asset for a policy.
     *
     * @param assetID
     *            The {@link AssetID} of the asset.
     * @param policyID
     *            The {@link PolicyID} of the policy.
     * @return The corresponding nodeID object if it exists.
     */
    private NodeID getNodeID(AssetID assetID, PolicyID policyID) {
        // Walks the asset's policy summaries in order and returns the last node of the first one
        // for this policy; null when the asset has none, which callers treat as no data or an
        // error.
        List<PolicySummary> summaries = m_policyService.getPolicySummaries(assetID);

        for (PolicySummary summary : summaries) {
            if(summary.getPolicyID().equals(policyID)) {
                return summary.getLastNode();
            }
        }
        return null;
    }

    /**
     * Handles the rules summary CSV creation
     *
     * @param summaries
     *            The summary list to iterate over
     * @param writer
     *            The writer for the outgoing response
     * @param locale
     *            The locale to use for processing
     * @throws IOException
     *             Writing to the stream failed
     */
    private void writePolicyRuleSummaryData(Collection<PolicyRuleResultDTO> summaries, PrintWriter writer, Locale locale) throws IOException {
        // Four columns: rule name, assets passed, assets failed and compliance, the last showing
        // N/A for not-applicable rules.
        StringBuilder builder = new StringBuilder();

        // Fill in the headers
        String label = m_messageSource.getMessage("policyRuleNameExportName.label", null, locale);
        builder.append(StringEscapeUtils.escapeCsv(label));
        builder.append(',');

        label = m_messageSource.getMessage("policyAssetsPassed.label", null, locale);
        builder.append(StringEscapeUtils.escapeCsv(label));
        builder.append(',');

        label = m_messageSource.getMessage("policyAssetsFailed.label", null, locale);
        builder.append(StringEscapeUtils.escapeCsv(label));
        builder.append(',');

        label = m_messageSource.getMessage("policyAssetCompliance.label", null, locale);
        builder.append(StringEscapeUtils.escapeCsv(label));

        writer.println(builder.toString());
        builder.setLength(0);

        final NumberFormat percentInstance = NumberFormat.getPercentInstance(locale);


        percentInstance.setMaximumFractionDigits(2);

        String naText = m_messageSource.getMessage("PolicyResultType.N/A.label", null, locale);
        for (PolicyRuleResultDTO summary : summaries) {

            builder.append(StringEscapeUtils.escapeCsv(summary.getRuleName() == null ? "" : summary.getRuleName()));
            builder.append(',');
            builder.append(summary.getCompliantAssets());
            builder.append(',');
            builder.append(summary.getNonCompliantAssets());
            builder.append(',');
            // A compliance of 0.5 formats as 50% in an English locale; a null rule name becomes an
            // empty cell.
            builder.append(StringEscapeUtils.escapeCsv(summary.isNotApplicable() ? naText: percentInstance.format(summary.getCompliancePercentage())));
            writer.println(builder.toString());
            builder.setLength(0);
        }
    }

    /**
     * Determines whether each title is unique. Titles are compared trimmed and in lower case; null titles are skipped.
     *
     * @param summaries
     *            The policy summaries whose titles are checked
     * @return A hashmap that matches the lower case title to true if it is unique, false if it is not.
     *
     * @see PolicySummary#getPolicyTitle()
     */
    private HashMap<String, Boolean> getTitlesUniqueness(List<PolicySummary> summaries) {
        // A title seen once maps to true and any repeat turns it to false: Foo, FOO and Bar give
        // foo to false and bar to true.
        HashMap<String, Boolean> result = new HashMap<>();
        String title;
        String key;

        for (PolicySummary policySummary : summaries) {
            title = policySummary.getPolicyTitle();

            if(title != null) {
                key = title.trim().toLowerCase();
                if(result.containsKey(key)) {
                    result.put(key, Boolean.FALSE);
                } else {
                    result.put(key, Boolean.TRUE);
                }
            }
        }
        return result;
    }

    /**
     *
     * This combines various request parameters into benchmark, policy, rule, node and asset IDs where those values
     * exist, and places them into the model. Missing IDs are placed into the model as null.
     *
     * @param policyRuleID
     *            The rule ID, used if a policy ID can be built.
     * @param policyID
     *            The policy ID, used if a benchmark ID can be built.
     * @param benchmarkScope
     *            This is the scoping element used for the policy ID, benchmark ID and benchmark version. This is always
     *            necessary in the presence of the latter two elements.
     * @param benchmarkID
     *            The benchmark ID.
     * @param benchmarkVersion
     *            The benchmark version.
     * @param nodeID
     *            The node ID.
     * @param assetID
     *            The asset (device) ID.
     * @param model
     *            The Spring MVC model that receives the assembled objects.
     */
    @ModelAttribute
    void setRequestParamsToModel(
            @RequestParam(required = false, value = "ruleID") String policyRuleID,
            @RequestParam(required = false, value = "policyID") String policyID,
            @RequestParam(required = false, value = "benchmarkScope") String benchmarkScope,
            @RequestParam(required = false, value = "benchmarkID") String benchmarkID,
            @RequestParam(required = false, value = "benchmarkVersion") String benchmarkVersion,
            @RequestParam(required = false, value = "nodeID") Long nodeID,
            @RequestParam(required = false, value = "devID") Long assetID,
            Model model) {

        // A benchmark ID is built only when both ID and version are sent, and then a scope is
        // required; an ID without a version is not used, so no benchmark, policy or rule ID is
        // built.
        if(benchmarkID != null && benchmarkVersion != null) {
            if(benchmarkScope == null) {
                throw new IllegalArgumentException("Request must specify a benchmark scope if benchmark id or version is supplied.");
            }

            // The silo provider comes from NexsharedAvoidUsingMeBeanProvider rather than the
            // injected m_siloIDProvider.
            ISiloIDProvider siloIDProvider = NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider();
            // GLOBAL scope gives a benchmark with no silo; any other scope ties it to the current
            // silo.
            SiloID silo = MultiTenancyScope.getMultiTenancyScope(benchmarkScope).equals(MultiTenancyScope.GLOBAL) ? null
                                                                       : siloIDProvider.getID();
            PolicyBenchmarkID benchmarkId = new PolicyBenchmarkID(benchmarkID, benchmarkVersion, silo);
            model.addAttribute("policyBenchmarkID", benchmarkId);

            // A policy ID needs the benchmark and a rule ID needs the policy, so a ruleID sent
            // without policyID yields no policyRuleID.
            if(policyID != null) {
                PolicyID policyId = new PolicyID(benchmarkId, policyID);
                model.addAttribute("policyID", policyId);
                if(policyRuleID != null) {
                    model.addAttribute("policyRuleID", new PolicyRuleID(policyId, policyRuleID));
                }
            }
        }

        // nodeID and devID become NodeID and AssetID; the request parameter devID is stored under
        // the model key assetID.
        if(nodeID != null) {
            model.addAttribute("nodeID", new NodeID(nodeID.longValue()));
        }
        if(assetID != null) {
            model.addAttribute("assetID", new AssetID(Long.valueOf(assetID.longValue())));
        }
        // ensure the remainder of them are set to null so it isn't automatically generated
        if(!model.containsAttribute("nodeID")) {
            // Handlers test these attributes for null to choose between the node and asset paths.
            model.addAttribute("nodeID", null);
        }
        if(!model.containsAttribute("assetID")) {
            model.addAttribute("assetID", null);
        }
        if(!model.containsAttribute("policyID")) {
            model.addAttribute("policyID", null);
        }
        if(!model.containsAttribute("policyBenchmarkID")) {
            model.addAttribute("policyBenchmarkID", null);
        }
        if(!model.containsAttribute("policyRuleID")) {
            model.addAttribute("policyRuleID", null);
        }
    }

    /**
     *
     * This makes any data sent by the front end into effectively a no-op.
     *
     * @param binder
     *            The binder object from Spring MVC that encompasses the fields and attributes we're specifically ignoring.
     */
    @InitBinder( { "policyRuleID", "policyID", "assetID", "nodeID", "policyBenchmarkID", "policyRuleID" })
    void disableAutomaticDataBinding(WebDataBinder binder) {
        // this is never going to exist in the wild unless someone adds it to
        // the mapping
        binder.setAllowedFields("noprop");
        // Allowing and disallowing the same field name, one no request sends, means no request
        // parameter binds onto these attributes, so they hold only what setRequestParamsToModel
        // built.
        binder.setDisallowedFields("noprop");
    }
}
