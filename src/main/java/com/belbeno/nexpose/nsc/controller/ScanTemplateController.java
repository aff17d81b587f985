package com.belbeno.nexpose.nsc.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Strings;
import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyManager;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFNamingFactory;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCategory;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.nsc.EnvironmentConfig;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.controller.dto.ScanTemplateDTO;
import com.belbeno.nexpose.nsc.http.dyntable.ScanTemplateSynopsisExporter;
import com.belbeno.nexpose.policy.PolicyService;
import com.belbeno.nexpose.scan.ScanTemplateExporter;
import com.belbeno.nexpose.scan.ScanTemplateImporter;
import com.belbeno.nexpose.scan.ScanTemplateService;
import com.belbeno.nexpose.scan.UnlicensedScanTemplateException;
import com.belbeno.nexpose.scan.service.IScanTemplateService;
import com.belbeno.nexpose.scan.service.ScanTemplateServiceException;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scan.config.ScanTemplateDescriptor;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.springframework.core.convert.ConversionService;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.xml.sax.SAXException;

/**
 * The ScanTemplateController provides endpoints used throughout the
 * scan template creation, modification, and display lifecycle
 */

@PrivateAPI
public class ScanTemplateController extends BaseController {
    private ScanTemplateService m_scanTemplateService;
    private PolicyService m_policyService;
    private ConversionService  m_conversionService;
    private ISiloIDProvider m_siloIDProvider;
    private IContentServiceRegistry m_contentServiceRegistry;

    public void setScanTemplateService(ScanTemplateService scanTemplateService )
    {
        // Every injected collaborator rejects null, so a wiring mistake fails at startup rather
        // than on the first request.
        m_scanTemplateService = Objects.requireNonNull(scanTemplateService, "The scanTemplateService parameter cannot be null");
    }

    public void setPolicyService(PolicyService policyService )
    {
        m_policyService = Objects.requireNonNull(policyService, "The policy service parameter must not be null");
    }

    public void setConversionService(ConversionService conversionService )
    {
        m_conversionService = Objects.requireNonNull(conversionService, "The conversionService parameter cannot be null");
    }

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider )
    {
        m_siloIDProvider = Objects.requireNonNull(siloIDProvider, "The silo ID provider parameter cannot be null");
    }

    public void setContentServiceRegistry( IContentServiceRegistry contentServiceRegistry )
    {
        m_contentServiceRegistry = Objects.requireNonNull(contentServiceRegistry, "The content service registry parameter cannot be null");
    }

    /* Scan Templates UI Endpoints */

    @OverrideTypeRequestMapping
    @RequestMapping(value = "/admin/scan-templates.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
    public String forwardScanTemplates() {
        //check the installed license to be sure custom scan templates are available
        if(!FeatureSet.getFeatureSet().isCustomScanTemplatesSupported()){
            throw new PrivilegeException("Custom scan templates are not available for the current license.");
        }
        return "admin/scan-templates";
    }

    /* REST  Endpoints */

    /**
     * Create a scan template from the XML passed in by the body of the post. The XML is the XML version of a scan
     * template based on the XML schema of the scan template module.
     *
     * @param request the request will have the XML in the body.
     * @return the method will return the ID of the template that was stored. A failure will return a 400 and a
     * single string message indicating the error.
     */
    @RequestMapping(value = "/scan/templates", method = RequestMethod.POST)
    public @ResponseBody
    ScanTemplateSummary createScanTemplate(HttpServletRequest request) throws ScanTemplateServiceException,
                                                                              UnlicensedScanTemplateException, DataStoreException, SQLException,
                                                                              SAXException, IOException {

        ScanTemplateSummary summary = null;

        HttpSession session = request.getSession();
        // The service is obtained per session, so calls run in the caller's session context.
        IScanTemplateService nsc = com.belbeno.nexpose.scan.service.ScanTemplateService.getInstance(session);
        ScanTemplateImporter importer = new ScanTemplateImporter();

        // The body is always decoded as UTF-8 here, while the legacy XML endpoints use
        // request.getReader() and so the request's declared encoding.
        importer.parse(new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8")));

        BaseScanTemplate baseScanTemplate = importer.getScanTemplate();

        //XML validation and parsing is handled by the ScanTemplate parsing
        validateScanTemplateIsAllowed(baseScanTemplate);

        // The silo ID in the session decides scope: present means a silo-scoped template, absent
        // means a global one.
        SiloID siloID = (SiloID) session.getAttribute("nexpose.silo.id");
        if(null != siloID){
            //create a silo scope template
            nsc.createCustomScanTemplate(siloID, baseScanTemplate);
        }else{
            //create a global scope template
            nsc.createCustomScanTemplate(baseScanTemplate);
        }

        summary = new ScanTemplateSummary(ScanTemplateSummary.SummaryType.ID, baseScanTemplate.getID());
        return summary;
    }

    /**
     * Create a scan template from the XML template passed in by the body of the post. The XML is the legacy XML version of a scan
     * template.
     *
     * @param request the request will have the XML in the body.
     * @return the XML response of the save, or an XML error
     */
    @RequestMapping(value = "/scan-templates", method = RequestMethod.POST, produces = "text/xml")
    public @ResponseBody
    String createScanTemplateXML(HttpServletRequest request, Locale locale) throws IOException {

        // validate the input and save the template.
        return saveScanTemplate(request.getReader(), locale);
    }


    /**
     * Update a scan template from the XML passed in by the body of the post. The XML is the XML version of a scan
     * template based on the XML schema of the scan template module.
     *
     * @param request the request will have the XML in the body.
     * @param id the ID of the template, which may differ from the ID in the body.
     * @return If the save was successful, the method will return a 200 and the body of the content will be the
     * new ID of the template. When the method fails, the method will return a 400 and the body with return the
     * error message.
     */
    @RequestMapping(value = "/scan/templates/{id}", method = RequestMethod.PUT)
    public @ResponseBody
    ScanTemplateSummary updateScanTemplate(HttpServletRequest request, @PathVariable("id") String id) throws ScanTemplateServiceException,
                                                                                                             UnlicensedScanTemplateException, DataStoreException, SQLException, SAXException, IOException {

        ScanTemplateSummary summary = null;

        HttpSession session = request.getSession();
        IScanTemplateService nsc = com.belbeno.nexpose.scan.service.ScanTemplateService.getInstance(session);
        ScanTemplateImporter importer = new ScanTemplateImporter();

        // Decoded as UTF-8, the same as createScanTemplate.
        importer.parse(new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8")));

        BaseScanTemplate baseScanTemplate = importer.getScanTemplate();

        // force the ID of the ID on the template to equal the ID path variable if they are different.
        if(!baseScanTemplate.getID().equals(id)){
            baseScanTemplate.setID(id);
        }

        //XML validation and parsing is handled by the ScanTemplate parsing
        validateScanTemplateIsAllowed(baseScanTemplate);

        SiloID siloID = (SiloID) session.getAttribute("nexpose.silo.id");
        if(null != siloID){
            //update a silo scoped template
            nsc.updateCustomScanTemplate(siloID, baseScanTemplate);
        }else{
            //update a global scoped template
            nsc.updateCustomScanTemplate(baseScanTemplate);
        }

        summary = new ScanTemplateSummary(ScanTemplateSummary.SummaryType.ID, baseScanTemplate.getID());
        return summary;
    }


    /**
     * Update a scan template from the XML template passed in by the body of the put. The XML is the legacy XML version of a scan
     * template.
     *
     * @param request the request will have the XML in the body.
     * @return This is an XML String
     */
    @RequestMapping(value = "/scan-templates/{templateID}", method = RequestMethod.PUT, produces = "text/xml")
    public @ResponseBody
    String updateScanTemplateXML(HttpServletRequest request, Locale locale) throws IOException {
        // validate the input and save the template.
        return saveScanTemplate(request.getReader(), locale);
    }

    /**
     * Returns a list of scan template IDs
     *
     * @param request  request
     * @return summary of the response.
     */
    @RequestMapping(value = "/scan/templates", method = { RequestMethod.GET, RequestMethod.HEAD })
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_TEMPLATES)
    public @ResponseBody
    ScanTemplateSummary listScanTemplate(HttpServletRequest request) throws ScanTemplateServiceException,
                                                                            DataStoreException, SQLException, SAXException, IOException {
        HttpSession session = request.getSession();
        ScanTemplateSummary summary = null;
        IScanTemplateService nsc = com.belbeno.nexpose.scan.service.ScanTemplateService.getInstance(session);

        SiloID siloID = (SiloID) session.getAttribute("nexpose.silo.id");

        List<String> list = new ArrayList<>();

        // Without a silo ID in the session, the global lookup is used.
        Collection<BaseScanTemplate> templateCollection;
        if(null != siloID){
            templateCollection = nsc.getAvailableScanTemplates(siloID);
        }else{
            templateCollection = m_scanTemplateService.getAvailableScanTemplates();
        }
        for (BaseScanTemplate t : templateCollection) {
            list.add(t.getID());
        }

        summary = new ScanTemplateSummary(ScanTemplateSummary.SummaryType.ID_LIST, list);
        return summary;
    }

    /**
     * Returns a list of ScanTemplates
     *
     * @param request  request
     * @return the available scan templates as DTOs.
     */
    @RequestMapping(value = "/scan-templates", method = { RequestMethod.GET, RequestMethod.HEAD })
    public @ResponseBody
    Collection<ScanTemplateDTO> getScanTemplateSummaries(HttpServletRequest request) throws JsonProcessingException, DataStoreException, SQLException {
        IScanTemplateService scanTemplateService = com.belbeno.nexpose.scan.service.ScanTemplateService.getInstance(request.getSession());

        Collection<ScanTemplateDTO> scanTemplates = new ArrayList<>();
        // The list comes from the injected service, while the built-in and scope flags come from
        // the session-scoped service.
        Collection<BaseScanTemplate> availableScanTemplates = m_scanTemplateService.getAvailableScanTemplates();
        for(BaseScanTemplate baseScanTemplate: availableScanTemplates)
        {
            ScanTemplateDTO scanTemplateDTO = m_conversionService.convert(baseScanTemplate, ScanTemplateDTO.class);
            scanTemplateDTO.setBuiltIn(scanTemplateService.isBuiltinScanTemplate(baseScanTemplate.getID()));
            scanTemplateDTO.setScope(scanTemplateService.isGlobalScanTemplate(baseScanTemplate.getID()) ? MultiTenancyScope.GLOBAL.toString() : MultiTenancyScope.SILO.toString());
            scanTemplates.add(scanTemplateDTO);
        }

        return scanTemplates;
    }

    /**
     * Returns a page of flattened scan template objects
     *
     * @param request  request
     * @return page of the available scan templates as DTOs.
     */
    @RequestMapping(value = "/scan-templates/summaries", method = RequestMethod.POST)
    public @ResponseBody
    Page<ScanTemplateDTO> getScanTemplates(HttpServletRequest request) throws DataStoreException, SQLException
    {
        IScanTemplateService scanTemplateService = com.belbeno.nexpose.scan.service.ScanTemplateService.getInstance(request.getSession());

        // Templates are converted the same way as in getScanTemplateSummaries, but returned
        // wrapped in a Page.
        Collection<ScanTemplateDTO> scanTemplates = m_scanTemplateService.getAvailableScanTemplates().stream()
                .map(baseScanTemplate ->
                {
                    ScanTemplateDTO scanTemplateDTO = m_conversionService.convert(baseScanTemplate, ScanTemplateDTO.class);
                    scanTemplateDTO.setBuiltIn(scanTemplateService.isBuiltinScanTemplate(baseScanTemplate.getID()));
                    scanTemplateDTO.setScope(scanTemplateService.isGlobalScanTemplate(baseScanTemplate.getID()) ? MultiTenancyScope.GLOBAL.toString() : MultiTenancyScope.SILO.toString());
                    return scanTemplateDTO;
                })
                .collect(Collectors.toList());

        // The whole collection is the page content and the total count. The criteria only record
        // the default rows per page and offset 0.
        return new Page<>(scanTemplates.size(), scanTemplates,
                new PageCriteria(m_defaultRowsPerPage, 0L));
    }

    /**
     * Returns an XML DTO of a scan template
     *
     * @param request  request
     * @param id the scan template id
     * @return XML summary of the response.
     */
    @RequestMapping(value = "/scan/templates/{id}", method = { RequestMethod.GET, RequestMethod.HEAD })
    public @ResponseBody
    ScanTemplateSummary readScanTemplate(HttpServletRequest request, @PathVariable("id") String id) throws ScanTemplateServiceException,
                                                                                                           UnlicensedScanTemplateException, DataStoreException, SQLException, IOException {
        HttpSession session = request.getSession();
        ScanTemplateSummary summary = null;

        IScanTemplateService nsc = com.belbeno.nexpose.scan.service.ScanTemplateService.getInstance(session);

        SiloID siloID = (SiloID) session.getAttribute("nexpose.silo.id");
        BaseScanTemplate scanTemplate;

        if(null != siloID){
            scanTemplate = nsc.getScanTemplate(siloID, id);
        }else{
            scanTemplate = nsc.getScanTemplate(id);
        }

        if(scanTemplate != null) {
            ScanTemplateExporter exporter = new ScanTemplateExporter();
            StringWriter sw = new StringWriter();
            exporter.export(scanTemplate, sw);
            summary = new ScanTemplateSummary(ScanTemplateSummary.SummaryType.TEMPLATE, sw.toString());
        }
        else {
            // A missing template is reported through this exception, which handleException turns
            // into a 400.
            throw new ScanTemplateServiceException("Scan template with specified ID does not exist: " + id);
        }


        return summary;
    }

    /**
     * Returns the ID of the template deleted
     *
     * @param request  request
     * @param id the template id
     * @return XML summary of the response.
     */
    @RequestMapping(value = "/scan/templates/{id}", method = RequestMethod.DELETE)
    public @ResponseBody
    ScanTemplateSummary deleteScanTemplate(HttpServletRequest request, @PathVariable("id") String id) throws ScanTemplateServiceException,
                                                                                                             UnlicensedScanTemplateException, DataStoreException, SQLException, SAXException, IOException {

        HttpSession session = request.getSession();
        ScanTemplateSummary summary = null;

        IScanTemplateService nsc = com.belbeno.nexpose.scan.service.ScanTemplateService.getInstance(session);

        SiloID siloID = (SiloID) session.getAttribute("nexpose.silo.id");

        if(null != siloID){
            // The template is looked up first in the same scope, and that result is what gets
            // removed.
            nsc.removeCustomScanTemplate(siloID, nsc.getScanTemplate(siloID, id));
        }else{
            nsc.removeCustomScanTemplate(nsc.getScanTemplate(id));
        }

        // The summary echoes the path ID, not an ID read back from the removed template.
        summary = new ScanTemplateSummary(ScanTemplateSummary.SummaryType.ID, id);
        return summary;
    }

    /**
     * Delete the custom template for the provided templateID.
     *
     * @param request
     * @param response
     * @param templateID
     * @return
     */
    @RequestMapping(value = "/scan-templates/{templateID}", method = RequestMethod.DELETE, produces = "text/xml")
    public @ResponseBody
    String deleteScanTemplateXML(HttpServletRequest request, HttpServletResponse response,
                                 @PathVariable("templateID") String templateID, Locale locale) throws IOException {

        try {
            // Delete a scan template with the given ID.
            m_scanTemplateService.deleteScanTemplate(templateID, locale);
        } catch (ScanTemplateServiceException ex) {
            // The cause is preferred when present, so the client sees the underlying error message
            // rather than the wrapper.
            return ex.getCause() == null ? getXMLError(ex) : getXMLError(ex.getCause());
        } catch (UnlicensedScanTemplateException ex) {
            return getXMLError(ex);
        }
        return "<DeleteScanTemplate success=\"1\"/>";
    }

    /**
     * The call handles getting a summary of the scan templates using the original dyntable format
     *
     * @param request
     * @param response
     * @param tableID
     * @throws IOException
     * @throws SQLException
     * @throws DataStoreException
     */
    @Deprecated
    @RequestMapping(value = "/scan-templates/dyntable", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void dynTableScanTemplateXml(HttpServletRequest request, HttpServletResponse response, @RequestParam("tableID") String tableID) throws IOException, DataStoreException, SQLException {
        response.setContentType("text/xml");

        ScanTemplateSynopsisExporter scanTemplateSynopsisExporter = new ScanTemplateSynopsisExporter(com.belbeno.nexpose.scan.service.ScanTemplateService.getInstance(request.getSession()));
        scanTemplateSynopsisExporter.export(m_scanTemplateService.getAvailableScanTemplates(),
                new BufferedFormattedWriter(response.getWriter()),
                tableID);
    }

    /* Exception Handling */

    /**
     * Handle scan template service and DAO exceptions.
     *
     * @param rex
     * @param request
     * @param response
     * @return
     */
    @ExceptionHandler( { ScanTemplateServiceException.class, UnlicensedScanTemplateException.class, DataStoreException.class, SQLException.class, IOException.class })
    public @ResponseBody
    ScanTemplateSummary handleException( Exception rex, HttpServletRequest request, HttpServletResponse response )
    {
        // Every exception type listed above becomes a 400 whose body is an ERROR summary carrying
        // the localized message.
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        ScanTemplateSummary summary = new ScanTemplateSummary(ScanTemplateSummary.SummaryType.ERROR, rex.getLocalizedMessage());
        return summary;
    }

    @OverrideTypeRequestMapping
    @RequestMapping(value = "/admin/scan-template/config.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
    public String forwardScanTemplateConfig( HttpServletRequest request, Locale locale, @RequestParam(value = "templateid", required = false) String oldTemplateID,
                                             @RequestParam(value = "copy-templateid", required = false) String newTemplateID )
            throws DataStoreException, SQLException, ScanTemplateServiceException, UnlicensedScanTemplateException
    {
        //check the installed license to be sure custom scan templates are available
        if(!FeatureSet.getFeatureSet().isCustomScanTemplatesSupported()){
            // Same license check as forwardScanTemplates.
            throw new PrivilegeException("Custom scan templates are not available for the current license.");
        }

        boolean copyTemplate = false;

        IScanTemplateService nsc = com.belbeno.nexpose.scan.service.ScanTemplateService.getInstance(request.getSession());
        // The name is resolved before the template lookup. For a new template it is a localized
        // placeholder.
        request.setAttribute("scanTemplateName", getScanTemplateName(oldTemplateID, locale, nsc));
        // A new template is assumed when templateid is missing or empty, even if copy-templateid
        // is given.
        request.setAttribute("newScanTemplate", Strings.isNullOrEmpty(oldTemplateID));

        //Find the scan template.  It might not exist if the scan template is invalid or
        //we are trying to create a new template.
        BaseScanTemplate scanTemplate = findScanTemplate(oldTemplateID, nsc);

        //If no template was found, we might be copying a template.
        if(scanTemplate == null)
        {
            // This is the same value as the newTemplateID parameter. When neither ID matches a
            // template, as when creating a new template, scanTemplate stays null but copyTemplate
            // is still true, so every category is shown.
            oldTemplateID = request.getParameter("copy-templateid");
            scanTemplate = findScanTemplate(oldTemplateID, nsc);
            copyTemplate = true;
        }

        // Get the categories and control whether they will be visible.
        Map<PolicyCategory, List<PolicyBenchmark>> policyCategories = m_policyService.getPolicyCategoriesWithBenchmarks();
        List<PolicyID> enabledPolicies = new ArrayList<>();

        // Record which categories should be shown
        // A category is hidden only if
        //  * the mode is NOT 'copy', the template's scope is global and the category's scope is silo
        Map<PolicyCategory, Boolean> policyCategoryToIsVisible = new HashMap<>();
        for (Map.Entry<PolicyCategory, List<PolicyBenchmark>> category : policyCategories.entrySet()) {
            PolicyCategory policyCategory = category.getKey();
            // A category is hidden only when the page is not copying, the template being edited is
            // global and the category is silo scoped. Every other combination shows it, including
            // the copy flow and new templates, where copyTemplate was set to true above.
            boolean visible = copyTemplate || !nsc.isGlobalScanTemplate(oldTemplateID) || policyCategory.getScope() != MultiTenancyScope.SILO;
            policyCategoryToIsVisible.put(policyCategory, visible);
            // Enabled policies are gathered only from visible categories, so a policy in a hidden
            // category is never marked enabled.
            if (visible) {
                enabledPolicies.addAll(this.getLatestEnabledPolicies(policyCategory, category.getValue(), scanTemplate));
            }
        }

        // Pre-process the policy details for visible categories
        Map<PolicyCategory, Map<PolicyID, PolicyDetails>> policyCategoryToPolicyDetails = new HashMap<>();
        Map<PolicyCategory, List<Policy>> policyCategoryToOrderedPolicies = new HashMap<>();
        for (Map.Entry<PolicyCategory, List<PolicyBenchmark>> category : policyCategories.entrySet()) {
            PolicyCategory policyCategory = category.getKey();
            List<PolicyBenchmark> policyBenchmarkList = category.getValue();

            // Skip categories hidden by the control above
            if ( !Boolean.TRUE.equals( policyCategoryToIsVisible.get(policyCategory) ) ) {
                continue;
            }

            Map<String, Boolean> titleToUnique = new HashMap<String, Boolean>();
            Map<Policy, Boolean> policyToIsBuiltin = new HashMap<Policy, Boolean>();
            // Iterate over all benchmarks in the collection.
            for(PolicyBenchmark policyBenchmark : policyBenchmarkList)
            {
                // Determine if the policy benchmark is built-in
                boolean isBuiltin = policyBenchmark.isBuiltInBenchmark();

                // Iterate over the policies in the benchmark
                List<Policy> policies = policyBenchmark.getPolicies();
                for (Policy policy : policies) {
                    policyToIsBuiltin.put(policy, isBuiltin);

                    // Determine if the title of a custom policy is unique among the custom policy titles.
                    String title = policy.getTitle();
                    // Uniqueness is judged only among custom policies in this category, after
                    // trimming and lowercasing. "Foo " and "foo" collide, and both end up marked
                    // not unique.
                    if (title != null && !isBuiltin) {
                        title = title.trim().toLowerCase();
                        if (titleToUnique.containsKey(title)) {
                            //  The title was seen before, so mark it as not unique.
                            if (titleToUnique.get(title) == true) {
                                titleToUnique.put(title, false);
                            }
                        }
                        else {
                            titleToUnique.put(title, true);
                        }
                    }
                }
            }

            Map<PolicyID, PolicyDetails> policyDetails = new HashMap<PolicyID, PolicyDetails>();
            policyCategoryToPolicyDetails.put(policyCategory, policyDetails);
            // Policies are deduplicated by Policy equality across all benchmarks in the category.
            // If one policy appears under both a built-in and a custom benchmark, the flag from
            // the last benchmark iterated wins.
            List<Policy> sortedPolicies = new ArrayList<Policy>(policyToIsBuiltin.keySet());
            // Policy must be Comparable. This order is what the page shows through
            // policyCategoriesToOrderedPolicies.
            Collections.sort(sortedPolicies);
            policyCategoryToOrderedPolicies.put(policyCategory, sortedPolicies);
            for (Policy policy : sortedPolicies) {
                boolean isBuiltin = policyToIsBuiltin.get(policy);
                boolean uniqueTitle = true;

                String title = policy.getTitle();
                if (title != null && !isBuiltin) {
                    // The lookup applies the same trim and lowercase as the first pass. Every
                    // non-null custom title was put into the map there, so the value exists and
                    // unboxing it does not fail.
                    uniqueTitle = titleToUnique.get(title.trim().toLowerCase());
                }

                PolicyID typedId = policy.getTypedID();
                boolean isCustomTitle = false;
                // A title from XCCDFNamingFactory takes precedence. Only when it has none is the
                // policy's own title used, and the title is then flagged as custom.
                title = XCCDFNamingFactory.getPolicyTitle(typedId);
                if (title == null) {
                    title = policy.getTitle();
                    isCustomTitle = true;
                }

                PolicyDetails details = new PolicyDetails();
                details.setID(buildUniquePolicyID(policy));
                details.setTitle(title);
                details.setUniqueTitle(uniqueTitle);
                details.setCustomTitle(isCustomTitle);
                details.setBuiltinPolicy(isBuiltin);
                // enabledPolicies holds the latest replacement IDs, not the IDs stored in the
                // template. If the template enables A v1 and A v2 replaces it, A v2 is marked
                // enabled and A v1 is not, unless A v1 is its own latest replacement.
                details.setEnabled(enabledPolicies.contains(policy.getTypedID()));
                // Whether this policy is itself the latest version is a separate flag from whether
                // it is enabled.
                details.setLatestPolicy(PolicyManager.isLatestPolicy(policy.getTypedID()));
                details.setJSONMetadata(buildJSONMetadata(policy.getTypedID()));
                // Details are keyed by typed policy ID, while the page ID from buildUniquePolicyID
                // is stored inside the details.
                policyDetails.put(policy.getTypedID(), details);
            }
        }

        request.setAttribute("scanTemplate", scanTemplate );
        request.setAttribute("policyCategories", policyCategories);
        request.setAttribute("latestEnabledPoliciesID", enabledPolicies);
        request.setAttribute("policyCategoryToIsVisible", policyCategoryToIsVisible);
        request.setAttribute("policyCategoriesToDetails", policyCategoryToPolicyDetails);
        request.setAttribute("policyCategoriesToOrderedPolicies", policyCategoryToOrderedPolicies);
        // Tells the page whether the invulnerable storage setting may be changed in this
        // environment.
        request.setAttribute( "allowInvulnerableConfiguration", EnvironmentConfig.invulnerableStorageConfigurable());

        return "/admin/scan-template-config";
    }

    @RequestMapping(value = "/scan-templates/{templateID}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "text/xml")
    public @ResponseBody
    String getScanTemplateXML(HttpServletRequest request,
                              HttpServletResponse response,
                              @PathVariable("templateID") String templateID,
                              @RequestParam( value = "copy", required = false, defaultValue = "false") boolean copyTemplate,
                              Locale locale) throws IOException {

        ScanTemplateExporter scanTemplateExporter = new ScanTemplateExporter( m_contentServiceRegistry );
        try
        {
            return m_scanTemplateService.getScanTemplateXML(templateID, scanTemplateExporter, copyTemplate, locale);
        }
        catch( PrivilegeException privilegeException )
        {
            // Propagate the privilege exception.
            throw privilegeException;
        }
        catch( Throwable ex ) {
            return getXMLError( ex );
        }
    }

    /**
     * gets an xml representation of an default scan and returns as a string
     * @param request
     * @param response
     * @return string xml
     * @throws IOException
     */
    @RequestMapping(value = "/scan-template", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "text/xml")
    public @ResponseBody
    String getNewScanTemplateXML(HttpServletRequest request,
                                 HttpServletResponse response,
                                 Locale locale) throws IOException {

        ScanTemplateExporter scanTemplateExporter = new ScanTemplateExporter( m_contentServiceRegistry );
        // The configured thread limit is passed in so the default template XML respects it.
        return m_scanTemplateService.getNewScanTemplateXML(scanTemplateExporter, NSC.getConfig().getScanThreadsLimit());
    }

    /**
     * Saves the scan template XML read from the reader. Returns the XML response of the save, or an XML error
     * when the save fails.
     *
     * @param reader
     * @return
     */
    private String saveScanTemplate( BufferedReader reader, Locale locale ) throws IOException {
        String xml = null;
        try {
            // The same thread limit applies to saves through the legacy XML endpoints.
            int scanThreadsLimit = NSC.getConfig().getScanThreadsLimit();
            xml = m_scanTemplateService.saveScanTemplateXML(reader, scanThreadsLimit, locale );
        } catch( PrivilegeException pex ) {
            // Privilege exceptions need to propagate through.
            throw pex;
        } catch( ScanTemplateServiceException ex ) {
            // An error occurred saving the scan template. Return the summary
            // of the exception to the client.
            return ex.getCause() == null ? getXMLError( ex ) : getXMLError( ex.getCause() );
        } catch( Throwable ex ) {
            return getXMLError( ex );
        }
        return xml;
    }

    private void validateScanTemplateIsAllowed(BaseScanTemplate scanTemplate) throws ScanTemplateServiceException {
        int maxScanThreads = NSC.getConfig().getScanThreadsLimit();
        // A limit of zero or less means no limit is enforced. With a limit of 10, a template
        // asking for 12 threads is rejected, and the exception becomes a 400 through
        // handleException.
        if (maxScanThreads > 0 && scanTemplate.getScanThreads() > maxScanThreads){
            throw new ScanTemplateServiceException("You cannot exceed the maximum scan thread limit of "
                    + maxScanThreads + ".");
        }
    }

    private BaseScanTemplate findScanTemplate(String templateId, IScanTemplateService scanTemplateService)
            throws ScanTemplateServiceException, UnlicensedScanTemplateException
    {
        // Scope comes from the injected silo provider here, not from the session attribute the
        // REST endpoints read.
        SiloID siloID = m_siloIDProvider.getID();
        BaseScanTemplate template = null;
        // A null or empty ID returns null without querying, which is how the config page detects a
        // new template.
        if(templateId != null && !templateId.isEmpty()) {
            if (siloID != null) {
                template = scanTemplateService.getScanTemplate(siloID, templateId);
            } else {
                template = scanTemplateService.getScanTemplate(templateId);
            }
        }
        return template;
    }

    private String getScanTemplateName(String oldTemplateID, Locale locale,
                                       IScanTemplateService scanTemplateService)
    {
        // The new-template message is used for a null or empty ID. An ID that resolves to no
        // template, or to one without a title, gets the invalid-template message instead.
        if(Strings.isNullOrEmpty(oldTemplateID))
        {
            return m_messageSource.getMessage("scan.template.config.name.newTemplate", null, locale);
        }

        SiloID siloID = m_siloIDProvider.getID();
        ScanTemplateDescriptor desc = null;
        try {
            BaseScanTemplate template = null;
            if(siloID != null){
                template = scanTemplateService.getScanTemplate(siloID, oldTemplateID);
            } else {
                template = scanTemplateService.getScanTemplate(oldTemplateID);
            }

            if(template != null) {
                desc = template.getDescriptor();
            }
        } catch (UnlicensedScanTemplateException e) {
            // An unlicensed template still supplies its descriptor, so its real title is shown.
            // Any other service error falls through to the invalid-template name.
            desc = e.getDescriptor();
        } catch (ScanTemplateServiceException e) {
            desc = null;
        }

        if(desc!= null && desc.getTitle() != null) {
            return desc.getTitle();
        }

        return m_messageSource.getMessage("scan.template.config.name.invalidTemplate", null, locale);
    }

    /**
     * Returns the latest replacement policy IDs of the policies in the benchmarks that are enabled in the scan template.
     * @return enabledPolicies
     */
    private List<PolicyID> getLatestEnabledPolicies(PolicyCategory category, List<PolicyBenchmark> policyBenchmarkList, BaseScanTemplate scanTemplate) {
        List<PolicyID> enabledPolicies = new ArrayList<>();
        List<Policy> uniqueLatestPolicies = new ArrayList<>();
        PolicyManager policyManager = PolicyManager.getInstance();

        for (PolicyBenchmark policyBenchmark : policyBenchmarkList) {
            List<Policy> policies = policyBenchmark.getPolicies();
            for (Policy policy : policies) {
                uniqueLatestPolicies.add(policy);
            }
        }

        for (Policy policy : uniqueLatestPolicies) {

            boolean enabled = isPolicyEnabled(policy, scanTemplate);
            PolicyID typedId = policy.getTypedID();

            if (enabled) {
                PolicyID latest = policyManager.getLatestReplacementPolicyID(typedId);
                // A policy with no known replacement is logged and skipped, so it does not count
                // as enabled.
                if( latest == null ) {
                    LoggerConstants.DEFAULT_LOGGER.error( "Error processing policy ID: %s", typedId.toString() );
                } else {
                    enabledPolicies.add( latest );
                }
            }
        }

        return enabledPolicies;
    }

    private boolean isPolicyEnabled(Policy policy, BaseScanTemplate enabledScanTemplate) {
        // A null template, as in new-template mode, or a template with policy scanning disabled
        // enables no policy.
        if (enabledScanTemplate == null || enabledScanTemplate.isPolicyScanDisabled()) {
            return false;
        }
        return enabledScanTemplate.hasEnabledPolicy(policy.getTypedID());
    }

    /**
     * Builds benchmarkID_[benchmarkVersion_]policyID[_policyVersion]; a version is skipped when it
     * is null or empty. Benchmark "B" version "1.0" with policy "P" version "2" gives "B_1.0_P_2".
     * With both versions empty it gives "B_P".
     */
    private String buildUniquePolicyID(Policy policy) {
        PolicyBenchmark policyBenchmark = policy.getPolicyBenchmark();
        StringBuilder id = new StringBuilder();
        // Append benchmarkId
        id.append(policyBenchmark.getID()).append("_");

        // Append benchmarkVersion (optional)
        String version = policyBenchmark.getVersion();
        if (version != null && !version.isEmpty()) {
            id.append(version).append("_");
        }
        // Append policyId
        id.append(policy.getID());

        // Append policyVersion (optional)
        version = policy.getVersion();
        if (version != null && !version.isEmpty()) {
            id.append("_").append(version);
        }
        return id.toString();
    }

    /**
     * Produces {"scope":…, "benchmarkID":…, "benchmarkVersion":…, ["siloID":…],
     * "policy":{"policyID":…}}. siloID is left out entirely for benchmarks with no silo.
     */
    private String buildJSONMetadata(PolicyID policyID) {
        PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();
        JSONObject policyObj = new JSONObject();
        // flat policy ID
        policyObj.put("policyID", policyID.getID());
        JSONObject metadataObj = new JSONObject();
        // scope
        metadataObj.put("scope", policyBenchmarkID.getScope().getShortString());
        // benchmarkID
        metadataObj.put("benchmarkID", policyBenchmarkID.getID());
        // benchmarkVersion
        metadataObj.put("benchmarkVersion", policyBenchmarkID.getVersion());
        // siloID
        SiloID siloID = policyBenchmarkID.getSiloID();
        if (siloID != null) {
            metadataObj.put("siloID", siloID.getID());
        }
        // policy
        metadataObj.put("policy", policyObj);

        return metadataObj.toString();
    }


    /**
     * These are per-policy view values for the scan template config page, built in
     * forwardScanTemplateConfig and exposed to the page through request attributes. Being a
     * non-static inner class, each instance is tied to this controller.
     */
    public class PolicyDetails
    {
        /**
         * The ID built by buildUniquePolicyID.
         */
        private String m_id;
        private String m_title;
        private boolean m_builtinPolicy;
        /**
         * False only for a custom policy whose normalized title is shared with another custom
         * policy in the same category.
         */
        private boolean m_uniqueTitle;
        /**
         * True when the title came from the policy itself rather than from XCCDFNamingFactory.
         */
        private boolean m_customTitle;
        /**
         * True when this policy's ID is the latest replacement of a policy enabled in the
         * template.
         */
        private boolean m_enabled;
        private boolean m_latestPolicy;
        /**
         * A JSON string from buildJSONMetadata describing the policy's scope, benchmark and silo.
         */
        private String m_jsonMetadata;

        public String getID()
        {
            return m_id;
        }

        public void setID( String id )
        {
            m_id = id;
        }

        public String getTitle()
        {
            return m_title;
        }

        public void setTitle( String title )
        {
            m_title = title;
        }

        public boolean isBuiltinPolicy()
        {
            return m_builtinPolicy;
        }

        public void setBuiltinPolicy( boolean builtinPolicy )
        {
            m_builtinPolicy = builtinPolicy;
        }

        public boolean isUniqueTitle()
        {
            return m_uniqueTitle;
        }

        public void setUniqueTitle( boolean uniqueTitle )
        {
            m_uniqueTitle = uniqueTitle;
        }

        public boolean isCustomTitle()
        {
            return m_customTitle;
        }

        public void setCustomTitle( boolean customTitle )
        {
            m_customTitle = customTitle;
        }

        public boolean isEnabled()
        {
            return m_enabled;
        }

        public void setEnabled( boolean enabled )
        {
            m_enabled = enabled;
        }

        public boolean isLatestPolicy()
        {
            return m_latestPolicy;
        }

        public void setLatestPolicy( boolean latestPolicy )
        {
            m_latestPolicy = latestPolicy;
        }

        public String getJSONMetadata()
        {
            return m_jsonMetadata;
        }

        public void setJSONMetadata( String jsonMetadata )
        {
            m_jsonMetadata = jsonMetadata;
        }
    }
}
