/*
 * Exposes the reporting web endpoints: JSON handlers for report configurations, generated reports,
 * report templates and SQL query preview and validation, the setup of the report management page,
 * and the download path for report output files. Most handlers pair the integer from the path with
 * m_siloIDProvider.getID() before calling ReportService, so every config ID passed on carries the
 * caller's silo. The page handlers call populateReportData to fill request attributes, many of
 * them JSON strings written by m_objectMapper, and then return the "report/reports" view. Template
 * create and update paths validate a ReportTemplateDTO, convert it with the ConversionService, and
 * copy any uploaded JAR to a temp file that is deleted afterward. The class's exception handlers
 * turn service, binding, certificate and query errors into status codes and FormRequestStatus
 * JSON, picking an iframe or JSON view from the X-Requested-With request parameter.
 */
package com.belbeno.nexpose.nsc.controller;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belbeno.assessment.policy.Policy;
import com.belbeno.contracts.Contracts;
import com.belbeno.credential.cert.InvalidCertificateException;
import com.belbeno.db.postgres.PostgresTranslatedException;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.io.IOTools;
import com.belbeno.io.files.Files;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.vulnerability.VulnerabilityCategory;
import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.http.HTTPException;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.locale.LocalizationService;
import com.belbeno.nex.nsc.report.ReportID;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityService;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nex.system.db.schema.rdm.ReportingDataModelVersion;
import com.belbeno.nex.system.localization.LocalizationUtils;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.admin.AdministrationService;
import com.belbeno.nexpose.admin.GlobalDistribution;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.controller.dto.ReportConfigSummaryPageDTO;
import com.belbeno.nexpose.nsc.controller.dto.ReportTemplateDTO;
import com.belbeno.nexpose.nsc.controller.dto.ReportTypeDTO;
import com.belbeno.nexpose.nsc.http.IVirtualHost;
import com.belbeno.nexpose.nsc.http.dyntable.ReportsForCreatorExporter;
import com.belbeno.nexpose.policy.PolicyService;
import com.belbeno.nexpose.report.BuiltinReportTemplates;
import com.belbeno.nexpose.report.DatabaseType;
import com.belbeno.nexpose.report.IReportTemplateService;
import com.belbeno.nexpose.report.ReportAttribute;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportConfigID;
import com.belbeno.nexpose.report.ReportFormat;
import com.belbeno.nexpose.report.ReportOutputInfo;
import com.belbeno.nexpose.report.ReportService;
import com.belbeno.nexpose.report.ReportSummary;
import com.belbeno.nexpose.report.ReportTemplate;
import com.belbeno.nexpose.report.ReportTemplateType;
import com.belbeno.nexpose.report.service.ReportServiceException;
import com.belbeno.nexpose.report.service.ReportTemplateServiceException;
import com.belbeno.nexpose.sql.ResultSetSummary;
import com.belbeno.nexpose.tenant.UserServiceException;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;
import com.belbeno.spring.mvc.resource.GZIPResource;
import com.belbeno.util.DisplayTimeZone;
import com.belbeno.util.DisplayTimeZoneComparator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.io.AbstractResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpStatus;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.Validator;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

@PrivateAPI
public class ReportController extends BaseTableController
{
    /**
     * Request attribute names read by the report management view; populateReportData and the two
     * page handlers write under these keys, so renaming one means changing the view as well.
     */
    private static final String SELECTED_TAB_NAME = "selectedTabName";
    private static final String REPORT_TYPES_KEY = "reportTypes";
    private static final String ELIGIBLE_REPORT_OWNER_LIST = "eligibleReportOwnerList";
    private static final String REPORT_CONFIGS_KEY = "reportConfigs";
    private static final String DEFAULT_REPORT_OWNER = "defaultReportOwner";
    private static final String EMPTY_REPORT_CONFIG_KEY = "emptyReportConfig";
    private static final String CONTEXT_SENSITIVE_REPORT_CONFIG = "contextSensitiveReportConfig";
    private static final String REPORT_CONFIG_IS_EMPTY = "reportConfigIsEmpty";
    private static final String REPORT_TYPE_OUTPUTS_KEY = "reportTypeOutputs";
    private static final String REPORT_DATABASE_TYPES_KEY = "reportDatabaseTypes";
    private static final String REPORT_FORMAT_IMAGES_KEY = "reportFormatImages";
    private static final String REPORT_SECTIONS_KEY = "reportSections";
    private static final String REPORT_DATA_FIELDS_KEY = "dataFields";
    private static final String REPORT_POLICIES_KEY = "reportPolicies";
    private static final String REPORT_POLICIES_ID_MAP = "reportPolicyIDMap";
    private static final String CUSTOM_REPORT_TEMPLATE_TYPES = "customReportTemplateTypes";
    private static final String VULNERABILITY_CATEGORIES_KEY = "vulnerabilityCategoriesKey";
    private static final String SQL_EXPORT_SUPPORTED_VERSIONS = "sqlExportVersions";
    private static final String AVAILABLE_LOCALES_KEY = "availableLocales";
    private static final String REPORT_CONFIG_TABLE_NAME = "reportConfigsTable";

    /**
     * A folder name ending in this suffix is joined in front of the file name in downloadReport,
     * so images under "<name>_files/" resolve next to the report output file.
     */
    public static final String JASPER_REPORT_IMAGE_FOLDER_SUFFIX = "_files";
    /**
     * Groups used by downloadReport: 2 is an optional silo segment, 3 and 4 are exactly eight hex
     * digits each for the config and report IDs, 6 is an optional folder ending in "_files", and 7
     * is the file name, which cannot contain '/'. For example
     * "/reports/0000000a/0000001f/report.html" gives config 10, report 31, no folder and
     * "report.html".
     */
    public static final Pattern REPORT_FILE_AND_IMAGES_PATTERN = Pattern.compile("/reports/(([^/]+)/)?([0-9a-fA-F]{8})/([0-9a-fA-F]{8})/(([^/]+_files)/)?([^/]+)");

    /**
     * Collaborators injected through the setters below; the handlers read them without null
     * checks, so every setter has to run before requests arrive.
     */
    private Validator m_reportTemplateValidator;
    private ConversionService m_conversionService;
    private ReportService m_reportService;
    private IReportTemplateService m_reportTemplateService;
    private VulnerabilityService m_nexVulnerabilityService;
    private PolicyService m_policyService;
    private LocalizationService m_localizationService;
    private ObjectMapper m_objectMapper;
    private IRequestUserProvider m_requestUserProvider;
    private ISiloIDProvider m_siloIDProvider;
    private ILocaleProvider m_localeProvider;
    private IVirtualHost m_virtualHost;
    private AdministrationService m_administrationService;
    /**
     * Directory of report preview images; it is turned into a virtual URI by
     * getBaseReportPreviewURI and also handed to each ReportTypeDTO.
     */
    private File m_reportPreviewDirectory;

    /**
     * Request attribute keys for the current global SMTP distribution, set only when one exists.
     */
    private static final String GLOBAL_SMTP_SERVER = "globalSMTPServer";
    private static final String GLOBAL_EMAIL_SENDER = "globalEmailSender";

    /**
     * Maps a template error reason key to the message key shown to the user; getReasonForReason
     * falls back to the reason itself when no entry exists.
     */
    private static final Map<String, String> REPORT_TEMPLATE_REASON_MAP;

    /**
     * Fills the reason map once at class load, so every handler sees the same three mappings.
     */
    static
    {
        Map<String, String> temp = new HashMap<>();
        temp.put("report.template.name.missing", "report.template.name.required");
        temp.put("report.template.exists", "report.template.name.duplicate");
        temp.put("report.template.description.missing", "report.template.description.required");
        REPORT_TEMPLATE_REASON_MAP = temp;
    }

    /**
     * Each setter passes its argument through Contracts.nonNullValue with a label before storing
     * it in the matching field.
     */
    public void setReportTemplateValidator(Validator reportTemplateValidator)
    {
        m_reportTemplateValidator = Contracts.nonNullValue(reportTemplateValidator, "report template validator");
    }

    public void setConversionService(ConversionService conversionService)
    {
        m_conversionService = Contracts.nonNullValue(conversionService, "conversion service");
    }

    public void setRequestUserProvider(IRequestUserProvider requestUserProvider)
    {
        m_requestUserProvider = Contracts.nonNullValue(requestUserProvider, "request user provider");
    }

    public void setReportService(ReportService reportService)
    {
        m_reportService = Contracts.nonNullValue(reportService, "report service");
    }

    public void setReportTemplateService(IReportTemplateService reportTemplateService)
    {
        m_reportTemplateService = Contracts.nonNullValue(reportTemplateService, "report template service");
    }

    public void setNexVulnerabilityService(VulnerabilityService vulnService)
    {
        m_nexVulnerabilityService = Contracts.nonNullValue(vulnService, "vulnerability service");
    }

    public void setPolicyService(PolicyService policyService)
    {
        m_policyService = Contracts.nonNullValue(policyService, "policy service");
    }

    public void setLocalizationService(LocalizationService localizationService)
    {
        m_localizationService = Contracts.nonNullValue(localizationService, "localization service");
    }

    public void setObjectMapper(ObjectMapper objectMapper)
    {
        m_objectMapper = Contracts.nonNullValue(objectMapper, "object mapper");
    }

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
    {
        m_siloIDProvider = Contracts.nonNullValue(siloIDProvider, "silo ID provider");
    }

    public void setLocaleProvider(ILocaleProvider localeProvider)
    {
        m_localeProvider = Contracts.nonNullValue(localeProvider, "locale provider");
    }

    public void setVirtualHost(IVirtualHost virtualHost)
    {
        m_virtualHost = Contracts.nonNullValue(virtualHost, "virtual host");
    }

    public void setReportPreviewDirectory(File reportPreviewDirectory)
    {
        m_reportPreviewDirectory = Contracts.nonNullValue(reportPreviewDirectory, "report preview directory");
    }

    public void setAdministrationService(AdministrationService administrationService)
    {
        m_administrationService = Contracts.nonNullValue(administrationService, "administration service");
    }

    /**
     * Get {@link ReportConfig} objects for display on the reports list
     *
     * @return The summaries of the {@link ReportConfig} objects paged as specified by the parameters
     */
    @RequestMapping(value = "/report/configs", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public ReportConfigSummaryPageDTO getReportConfigSummaries(
            @RequestParam(value = "sSortDir_0", required = false, defaultValue = "-1") String orderDirection,
            @RequestParam(value = "iDisplayLength", required = false, defaultValue = "-1") int maxResults,
            @RequestParam(value = "iDisplayStart", required = false, defaultValue = "-1") int offset,
            @RequestParam(value = "sort", required = false, defaultValue = "mostRecentReport") String orderField,
            @RequestParam(value = "searchPhrase", required = false) String lookFor,
            @RequestParam("sEcho") int echoValue) throws ReportServiceException
    {
        // Missing paging parameters stay at -1 and are handed to the inherited buildPageCriteria,
        // with "mostRecentReport:DESC" as the fallback ordering and the table name as extra input.
        PageCriteria pageCriteria = buildPageCriteria(orderDirection, maxResults, offset, orderField, "mostRecentReport:DESC", REPORT_CONFIG_TABLE_NAME);
        // The search phrase may be null because the parameter is optional; it goes to the service
        // as is.
        Page page = m_reportService.getReportConfigSummaries(pageCriteria, lookFor);
        // The total record count fills both count slots of the DTO, and the echo value from the
        // request is returned unchanged so the caller can pair this response with its request.
        return new ReportConfigSummaryPageDTO(page.getTotalRecords(), page.getTotalRecords(), echoValue, page.getRecords());
    }

    /**
     * Generate a new {@link Report} for the specified {@link ReportConfig}
     *
     * @param reportConfigID The ID of the {@link ReportConfig} to generate a {@link Report} for
     * @return The {@link ReportID} of the {@link Report} generated by the specified {@link ReportConfig}
     */
    @RequestMapping(value = "/report/configs/{id}/reports", method = RequestMethod.POST)
    @ResponseBody
    public ReportID generateReport(@PathVariable("id") int reportConfigID)
            throws ReportServiceException
    {
        // The config ID is built from the current silo plus the path value; only the generated
        // report ID from the pre-creation context goes back to the caller.
        return m_reportService.generateReport(new ReportConfigID(m_siloIDProvider.getID(), reportConfigID))
                .getPreCreationContext().getGeneratedReportID();
    }

    /**
     * Get the {@link ReportConfig} with the specified ID
     *
     * @param reportConfigID The ID corresponding to the {@link ReportConfig} to retrieve
     * @return The {@link ReportConfig} with the specified ID
     * @throws ReportServiceException
     */
    @RequestMapping(value = "/report/configs/{id}", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public ReportConfig getReportConfig(@PathVariable("id") int reportConfigID) throws ReportServiceException
    {
        // The silo is taken from the provider and never from the request, so a caller can only
        // address configs by their number inside its own silo.
        return m_reportService.getReportConfig(new ReportConfigID(m_siloIDProvider.getID(), reportConfigID));
    }

    /**
     * Get all {@link ReportTemplate}s that are currently available
     *
     * @return A {@link Collection} of all the {@link ReportTemplate}s available to be used
     * @throws ReportTemplateServiceException
     */
    @RequestMapping(value = "/report/templates", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public Collection<ReportTemplate> getReportTemplates() throws ReportTemplateServiceException
    {
        // Returns whatever the template service reports as available, with no conversion to DTOs,
        // unlike readReportTemplate.
        return m_reportTemplateService.getAvailableReportTemplates();
    }

    /**
     * Update the configuration of a report
     *
     * @param reportConfig Settng the config of the report that overrides the existing settings
     * @param reportID     The ID of the report to be updated
     */
    @RequestMapping(value = "/report/configs/{id}", method = RequestMethod.PUT)
    @ResponseBody
    public boolean updateReportConfig(@RequestBody ReportConfig reportConfig, @PathVariable("id") int reportID, @RequestParam(value = "generate", required = false, defaultValue = "false") boolean generate, @RequestParam(value = "hadCredentials", required = false, defaultValue = "false") boolean hadCredentials, HttpServletResponse response) throws ReportServiceException
    {
        // The ID in the body is overwritten with the path ID in the caller's silo, so the path
        // decides which config is updated.
        reportConfig.setID(new ReportConfigID(m_siloIDProvider.getID(), reportID));

        //Handle the case where the Database object's credentials were modified
        if (reportConfig.getExporterConfig().getFormat().equals(ReportFormat.DB) && hadCredentials)
            m_reportService.overwriteCredentialBlob(reportConfig);

        // The global distribution step runs after the update, and generation runs after both, so a
        // report generated here uses the saved settings.
        m_reportService.updateReportConfig(reportConfig);
        updateGlobalDistribution(reportConfig);

        if (generate)
            m_reportService.generateReport(reportConfig.getID());

        return true;
    }

    /**
     * Remove the specified report template.
     *
     * @param reportTemplateID The ID of the report template to be removed
     */
    @RequestMapping(value = "/report/templates/{id}", method = RequestMethod.DELETE)
    @ResponseBody
    public boolean removeReportTemplate(@PathVariable("id") ReportTemplateID reportTemplateID, HttpServletRequest request, HttpServletResponse response) throws ReportTemplateServiceException
    {
        // A template is removed through the global path when the service flags it as global;
        // otherwise it is treated as a silo template.
        if (m_reportTemplateService.isGlobalReportTemplate(reportTemplateID))
            m_reportTemplateService.removeGlobalReportTemplate(reportTemplateID);
        else
            m_reportTemplateService.removeSiloReportTemplate(reportTemplateID);

        // Returns true once the service call finishes; failures arrive as
        // ReportTemplateServiceException and go to handleReportTemplateServiceException.
        return true;
    }

    /**
     * Read settings for an existing report template.
     *
     * @param reportTemplateID The ID of the report template to be retrieved
     */
    @RequestMapping(value = "/report/templates/{id}", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public ReportTemplateDTO readReportTemplate(@PathVariable("id") ReportTemplateID reportTemplateID, HttpServletRequest request, HttpServletResponse response) throws ReportTemplateServiceException
    {
        // Built-in templates are read through the global lookup as well, so only templates that
        // are neither global nor built-in use the silo lookup.
        ReportTemplate template = null;
        if (m_reportTemplateService.isGlobalReportTemplate(reportTemplateID) || m_reportTemplateService.isBuiltinReportTemplate(reportTemplateID))
            template = m_reportTemplateService.getGlobalReportTemplate(reportTemplateID);
        else
            template = m_reportTemplateService.getSiloReportTemplate(reportTemplateID);

        // The template is converted to a ReportTemplateDTO before it is serialized into the
        // response.
        return m_conversionService.convert(template, ReportTemplateDTO.class);
    }

    /**
     * Remove the specified report from a {@link ReportConfig} object.
     *
     * @param reportConfigID The ID of {@link ReportConfig} object to which this belongs
     * @param reportID       The ID of report to be removed
     */
    @RequestMapping(value = "/report/configs/{id}/reports/{reportID}", method = RequestMethod.DELETE)
    @ResponseBody
    public boolean removeReport(@PathVariable("id") int reportConfigID, @PathVariable("reportID") int reportID, HttpServletResponse response) throws ReportServiceException
    {
        // The path report ID has no silo part, so ownership is checked through the output
        // information below before anything is removed.
        ReportID id = new ReportID(reportID);

        //Verify the report belongs to the specified config of the current silo
        ReportOutputInfo reportOutputInfo = m_reportService.getReportOutputInformation(id);
        // The report must exist and its config must equal the path config in the caller's silo;
        // otherwise the response is 404 and the method returns false without removing anything.
        if (null == reportOutputInfo || !new ReportConfigID(m_siloIDProvider.getID(), reportConfigID).equals(reportOutputInfo.getConfigID()))
        {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return false;
        }

        // Reached only after the ownership check above passes.
        m_reportService.removeReport(id);
        return true;
    }

    /**
     * Removes a report config
     *
     * @param reportConfigID The ID of the report config to remove
     * @throws ReportServiceException
     */
    @RequestMapping(value = "/report/configs/{id}", method = RequestMethod.DELETE)
    @ResponseBody
    public boolean removeReportConfig(@PathVariable("id") int reportConfigID, HttpServletResponse response) throws ReportServiceException
    {
        // As with the other config endpoints, the path integer is paired with the current silo.
        m_reportService.removeReportConfig(new ReportConfigID(m_siloIDProvider.getID(), reportConfigID));
        return true;
    }

    /**
     * Gets the summaries of the reports of a report config
     *
     * @param reportConfigID The ID of the report config
     * @throws ReportServiceException
     */
    @RequestMapping("/report/configs/{id}/reports")
    @ResponseBody
    public Collection<ReportSummary> getReportSummaries(@PathVariable("id") int reportConfigID) throws ReportServiceException
    {
        // Mapped with no method restriction, so any HTTP method on this path returns the
        // summaries.
        return m_reportService.getReportSummaries(new ReportConfigID(m_siloIDProvider.getID(), reportConfigID));
    }

    /**
     * Creates a new report config
     *
     * @param reportConfig The report config to create
     * @return The ID of the created report config
     * @throws ReportServiceException
     */
    @RequestMapping(value = "/report/configs", method = RequestMethod.POST)
    @ResponseBody
    public ReportConfigID createReportConfig(@RequestBody ReportConfig reportConfig, @RequestParam(value = "generate", required = false, defaultValue = "false") boolean generate) throws ReportServiceException
    {
        //Save the config to the database
        ReportConfigID result = m_reportService.createReportConfig(reportConfig);
        // The global distribution update runs after the create, so saveReportDistribution inside
        // it sees the config as it stands after the service call.
        updateGlobalDistribution(reportConfig);

        // Generation uses the ID returned by the create call, not any ID present in the request
        // body.
        if (generate)
            m_reportService.generateReport(result);

        return result;
    }

    /**
     * Initializes the data needed by the Report Management template.
     *
     * @param request The servlet request
     * @param response The servlet response
     * @param active True if Configure is the active tab, false otherwise.
     * @return The report management page template name
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/report/reports.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
    public String forwardReportMangement(HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam(value = "create", required = false, defaultValue = "false") boolean active)
                    throws IOException, ReportTemplateServiceException, ReportServiceException, UserServiceException
    {
        //Get user preferenced language
        String language = (String)m_userService.getPreferences(m_requestUserProvider.getUser().getID(), "locale.reports-default").get("locale.reports-default");
        // The locale comes from the user's "locale.reports-default" preference, read from the
        // inherited user service.
        Locale userLocale = LocalizationUtils.toLocale(language);

        //Populate the data and send it to the page template
        populateReportData(request, response, userLocale);

        // Set after populateReportData because that method already sets the selected tab from
        // whether configs exist; this call overrides it to "configure" when create=true.
        if (active)
            request.setAttribute(SELECTED_TAB_NAME, "configure");

        // The view gets the literal "emptyConfig" in place of a serialized config, along with a
        // flag saying the config is empty.
        request.setAttribute(CONTEXT_SENSITIVE_REPORT_CONFIG, "emptyConfig");
        request.setAttribute(REPORT_CONFIG_IS_EMPTY, true);

        // View name shared with getEmptyContextReportConfig.
        return "report/reports";
    }

    /**
     * Initializes the data needed by the Report Management template for a new report from a site or asset context.
     *
     * @param request The servlet request
     * @param response The servlet response
     * @return The report management page template name
     */
    @RequestMapping(value = "/report/context-reportconfig", method = { RequestMethod.GET, RequestMethod.HEAD })
    public String getEmptyContextReportConfig(HttpServletRequest request, HttpServletResponse response, Locale locale, @RequestParam("type") String type, @RequestParam("id") String id, @RequestParam("name") String name)
            throws ReportTemplateServiceException, IOException, ReportServiceException, UserServiceException
    {
        //Get user preferenced language
        String language = (String)m_userService.getPreferences(m_requestUserProvider.getUser().getID(), "locale.reports-default").get("locale.reports-default");
        // Same preference lookup as forwardReportMangement; this locale sets the config language,
        // while the name below is localized with the request locale.
        Locale userLocale = LocalizationUtils.toLocale(language);

        //Populate the data and send it to the page template
        populateReportData(request, response, userLocale);

        //Populate a context specific empty report config
        ReportConfig ec = new ReportConfig();
        // Starts from the built-in audit template owned by the current user, matching the empty
        // config built in populateReportData.
        ec.setLanguage(userLocale);
        ec.setReportTemplateID(BuiltinReportTemplates.AUDIT_REPORT_TEMPLATE_ID);
        ec.setOwner(m_requestUserProvider.getUser().getUserID());

        // The type is compared without case; a type other than "site" or "asset" leaves the config
        // with no site, asset or name. A non-numeric id makes parseInt or parseLong throw
        // NumberFormatException.
        if ("site".equalsIgnoreCase(type))
        {
            ec.addSite(new SiteID(Integer.parseInt(id)));
            // The name comes from a message key with the supplied display name as its only
            // argument, e.g. a site called "HQ" is put into the site prefix message.
            ec.setName(m_messageSource.getMessage("report.name.context.sensitive.site.prefix", new String[] { name }, locale));
        }
        else if ("asset".equalsIgnoreCase(type))
        {
            ec.addAsset(new AssetID(Long.parseLong(id)));
            ec.setName(m_messageSource.getMessage("report.name.context.sensitive.asset.prefix", new String[] { name }, locale));
        }

        // Add Jackson-serialized ReportConfig
        request.setAttribute(CONTEXT_SENSITIVE_REPORT_CONFIG, m_objectMapper.writeValueAsString(ec));
        // Unlike forwardReportMangement, this marks the config as non-empty and always opens the
        // configure tab.
        request.setAttribute(REPORT_CONFIG_IS_EMPTY, false);
        request.setAttribute(SELECTED_TAB_NAME, "configure");

        return "report/reports";
    }

    /**
     * Initialize a list of users for use when sharing a report config
     *
     * @return A list of users available for report sharing
     */
    @RequestMapping(value = "/report/config/users", method = RequestMethod.POST)
    @ResponseBody
    public Page<User> accessibleUsers()
    {
        // All eligible users are returned in one page sized by the inherited default rows per page
        // and starting at offset 0; the total is simply the collection size.
        Collection<User> users = m_reportService.getEligibleReportUsers();
        PageCriteria pageCriteria = new PageCriteria(m_defaultRowsPerPage, 0);
        return Page.buildPage(users.size(), users, pageCriteria);
    }

    /**
     * Initialize a list of selected users for viewing a report config edit
     *
     * @param reportID The ID of the report config to get users for
     * @return A list of the users that can view this report
     * @throws ReportServiceException
     */
    @RequestMapping(value = "/report/config/{id}/users", method = RequestMethod.POST)
    @ResponseBody
    public Page<User> reportUsers(@PathVariable("id") int reportID) throws ReportServiceException
    {
        // A page criteria of Integer.MAX_VALUE rows with loadAll set, so the whole user list comes
        // back as one page.
        PageCriteria pageCriteria = new PageCriteria(Integer.MAX_VALUE, 0);
        pageCriteria.setLoadAll(true);

        // IDs below 1 (for example 0 for a config not yet saved) return an empty page without
        // calling the service.
        if (reportID < 1)
            return Page.buildPage(0, new ArrayList<>(), pageCriteria);

        Collection<User> users = m_reportService.getReportConfigUsers(new ReportConfigID(m_siloIDProvider.getID(), reportID));
        return Page.buildPage(users.size(), users, pageCriteria);
    }

    /**
     * Gets the report type dto map keyed off of report format or report type id
     *
     * @throws ReportTemplateServiceException
     */
    @RequestMapping(value = "/report/types", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public Map<String, ReportTypeDTO> getReportTypes(Locale userLocale) throws ReportTemplateServiceException
    {
        //Trace timing
        long startTime = System.currentTimeMillis();

        //Get all report formats
        Collection<ReportTypeDTO> reportTypes = new ArrayList<>();
        // This may be null if the virtual path lookup fails; the DTOs receive it as is.
        String baseImagePreviewUri = getBaseReportPreviewURI(m_reportPreviewDirectory);
        // Plain report formats come first, each wrapped as its own report type.
        for (ReportFormat reportFormat : m_reportService.getReportFormats(ReportFormat.ReportFormatTemplateType.NOT_TEMPLATED))
            reportTypes.add(new ReportTypeDTO(reportFormat, baseImagePreviewUri, m_reportPreviewDirectory, m_messageSource, userLocale));

        //Add report formats for all report template types
        Map<ReportTemplateType, Collection<ReportFormat>> reportFormats = new HashMap<>(ReportTemplateType.values().length);
        // Every ReportTemplateType value gets a key, so the lookup for a template's type in the
        // loop below always hits an entry.
        for (ReportTemplateType reportTemplateType : ReportTemplateType.values())
            reportFormats.put(reportTemplateType, m_reportService.getReportFormats(reportTemplateType));

        //Get all licensed report templates
        for (ReportTemplate reportTemplate : m_reportTemplateService.getLicensedReportTemplates())
        {
            //Skip any report templates we cannot use
            Collection<ReportFormat> formats = reportFormats.get(reportTemplate.getType());
            // A licensed template whose type has no formats is left out of the result.
            if (formats.isEmpty())
                continue;

            reportTypes.add(new ReportTypeDTO(reportTemplate, formats, baseImagePreviewUri, m_reportPreviewDirectory, m_messageSource, userLocale));
        }

        // The result is keyed by each DTO's ID; when two DTOs share an ID the later one wins, and
        // templates are added after plain formats.
        Map<String, ReportTypeDTO> finalReportTypes = new HashMap<>();
        for (ReportTypeDTO reportType : reportTypes)
            finalReportTypes.put(reportType.getID(), reportType);

        // Logs how long the lookup took at debug level, using the start time taken on entry.
        LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Report Types loaded.", LogUtils.withTime(startTime)));
        return finalReportTypes;
    }

    /**
     * Updates an existing non-file backed report template
     *
     * @param reportTemplateID
     * @param reportTemplate
     * @throws BindException
     * @throws ReportTemplateServiceException
     */
    @RequestMapping(value = "/report/templates/{id}", method = RequestMethod.PUT)
    @ResponseBody
    public FormRequestStatus updateReportTemplate(@PathVariable("id") ReportTemplateID reportTemplateID, @RequestBody ReportTemplateDTO reportTemplate, HttpServletRequest request) throws BindException, ReportTemplateServiceException
    {
        //Validate the report template
        BindingResult br = new BeanPropertyBindingResult(reportTemplate, "ReportTemplateConfiguration");
        // Validation writes into a fresh binding result named "ReportTemplateConfiguration", and
        // that result is what the BindException carries to handleBindException.
        m_reportTemplateValidator.validate(reportTemplate, br);
        // && binds tighter than ||: for JASPER templates the update fails only if some error is
        // not on the "file" field (e.g. one file error among two errors fails, a lone file error
        // passes); for any other type any error fails.
        if (reportTemplate.getType() == ReportTemplateType.JASPER && br.getFieldErrorCount("file") < br.getErrorCount() || reportTemplate.getType() != ReportTemplateType.JASPER && br.getErrorCount() > 0)
            throw new BindException(br);

        // The DTO is converted to a ReportTemplate and given the path ID, so the ID in the body is
        // ignored.
        ReportTemplate result = m_conversionService.convert(reportTemplate, ReportTemplate.class);
        result.setID(reportTemplateID);

        //Save template to database
        if (m_reportTemplateService.isGlobalReportTemplate(reportTemplateID))
        {
            // Global templates are flagged global before saving; others are saved as silo
            // templates with no global flag set here.
            result.setGlobal(true);
            m_reportTemplateService.updateGlobalReportTemplate(result);
        }
        else
        {
            m_reportTemplateService.updateSiloReportTemplate(result);
        }

        // The success status carries the template ID's inner value cast to String.
        return FormRequestStatus.createSuccessStatus((String)result.getID().getID());
    }

    /**
     * Updates an existing file backed report template
     *
     * @param reportTemplateID
     * @param reportTemplateDTO
     * @param result
     * @throws ReportTemplateServiceException
     * @throws IOException
     * @throws BindException
     */
    @RequestMapping(value = "/report/templates/{id}", method = RequestMethod.POST, params = { "X-Requested-With=IFrame" })
    public ModelAndView updateReportTemplateFromFile(@PathVariable("id") ReportTemplateID reportTemplateID, ReportTemplateDTO reportTemplateDTO, BindingResult result, HttpServletRequest request) throws BindException, IOException, ReportTemplateServiceException
    {
        //Validate the report template
        m_reportTemplateValidator.validate(reportTemplateDTO, result);
        // Here any validation error, including one on "file", rejects the request, unlike the PUT
        // handler above.
        if (result.getErrorCount() > 0)
            throw new BindException(result);

        //Save template to database
        ModelAndView modelAndView = new ModelAndView("responses/iframeResponse");
        ReportTemplate reportTemplate = m_conversionService.convert(reportTemplateDTO, ReportTemplate.class);
        reportTemplate.setID(reportTemplateID);

        File tmpDir = null;
        try
        {
            // The uploaded file is copied to a temp ".jar" file, and that copy is what the service
            // receives.
            tmpDir = createTempFile("upload-", ".jar", reportTemplateDTO.getFile());
            // The global or silo choice follows the same check as updateReportTemplate.
            if (m_reportTemplateService.isGlobalReportTemplate(reportTemplateID))
            {
                reportTemplate.setGlobal(true);
                m_reportTemplateService.updateGlobalReportTemplate(reportTemplate, tmpDir);
            }
            else
                m_reportTemplateService.updateSiloReportTemplate(reportTemplate, tmpDir);
        }
        finally
        {
            // The temp file is removed whether or not the service call threw; the null check
            // covers a failure inside createTempFile before assignment.
            if (tmpDir != null)
                tmpDir.delete();
        }

        // The success status is serialized into the model so the iframe view can hand it back to
        // the page.
        String resultMessage = m_objectMapper.writeValueAsString(FormRequestStatus.createSuccessStatus((String)reportTemplate.getID().getID()));
        modelAndView.addObject("response", resultMessage);
        return modelAndView;
    }

    /**
     * Creates a file backed report template
     *
     * @param reportTemplateDTO
     * @param result
     * @throws ReportTemplateServiceException
     * @throws IOException
     * @throws BindException
     */
    @RequestMapping(value = "/report/templates", method = RequestMethod.POST, params = { "X-Requested-With=IFrame" })
    public ModelAndView createReportTemplateFromFile(ReportTemplateDTO reportTemplateDTO, BindingResult result, HttpServletRequest request) throws BindException, ReportTemplateServiceException, IOException
    {
        ModelAndView modelAndView = new ModelAndView("responses/iframeResponse");
        // Validation, conversion and saving are shared with createReportTemplate; only the
        // response shape differs.
        FormRequestStatus response = createReportTemplateFromConfig(result, reportTemplateDTO);

        String resultMessage = m_objectMapper.writeValueAsString(response);
        modelAndView.addObject("response", resultMessage);
        return modelAndView;
    }

    /**
     * Creates a report template. If there is an attached JAR it will be considered a file-based type.
     *
     * @return {@link FormRequestStatus} indicating success or failure
     * @throws BindException
     * @throws ReportTemplateServiceException
     */
    @RequestMapping(value = "/report/templates", method = RequestMethod.POST)
    @ResponseBody
    public FormRequestStatus createReportTemplate(@RequestBody ReportTemplateDTO reportTemplateDTO, HttpServletRequest request, HttpServletResponse response) throws BindException, ReportTemplateServiceException, IOException
    {
        // Builds its own binding result because this JSON endpoint receives no BindingResult from
        // data binding.
        FormRequestStatus resultStatus = createReportTemplateFromConfig(new BeanPropertyBindingResult(reportTemplateDTO, "ReportTemplateConfiguration"), reportTemplateDTO);
        return resultStatus;
    }

    /**
     * Writes the report configs of a user as XML
     *
     * @param userID
     *            The ID of the user
     * @param tableID
     *            The ID of the table
     * @param httpServletResponse
     *            The {@link HttpServletResponse} to render the data to
     * @throws ReportServiceException
     * @throws IOException
     */
    @Deprecated
    @RequestMapping(value = "/report/reports_for_creator", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void getReportConfigSummaries(@RequestParam("userid") int userID, @RequestParam("tableID") String tableID, HttpServletResponse httpServletResponse)
            throws ReportServiceException, IOException
    {
        // Returns the summaries of the given user's configs as a raw collection, handed straight
        // to the XML exporter.
        Collection reportConfigSummaries = m_reportService.getReportConfigSummaries(userID);
        BufferedFormattedWriter bufferedFormattedWriter = new BufferedFormattedWriter(httpServletResponse.getOutputStream());
        ReportsForCreatorExporter reportsForCreatorExporter = new ReportsForCreatorExporter();
        // Content type is set before the exporter writes to the output stream, since headers
        // cannot change once the body is committed.
        httpServletResponse.setContentType("text/xml");
        reportsForCreatorExporter.export(bufferedFormattedWriter, tableID, userID, reportConfigSummaries);
    }

    /**
     * Return a result preview for a given report config
     *
     * @param reportConfig
     * @throws PostgresTranslatedException
     */
    @RequestMapping(value = "/report/sql/preview", method = RequestMethod.POST)
    @ResponseBody
    public ResultSetSummary previewQueryResults(@RequestBody ReportConfig reportConfig) throws PostgresTranslatedException
    {
        // Query errors arrive as PostgresTranslatedException and are turned into a JSON error body
        // by handlePostgresTranslatedException.
        ResultSetSummary previewResults = m_reportService.previewQueryResults(reportConfig);
        return previewResults;
    }

    /**
     * Validate the given query
     *
     * @param query
     * @param version
     * @throws PostgresTranslatedException
     */
    @RequestMapping(value = "/report/sql/validate", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public boolean validateQuery(@RequestParam("query") String query, @RequestParam("version") String version) throws PostgresTranslatedException
    {
        // The version string is parsed into a ReportingDataModelVersion before validation; success
        // always returns true, and failures arrive as exceptions.
        m_reportService.validateQuery(query, ReportingDataModelVersion.fromString(version));
        return true;
    }

    /**
     * Handles report downloads, including images and other files that HTML reports reference using relative paths.
     *
     * @param request
     * @param response
     * @throws IOException
     */
    @OverrideTypeRequestMapping
    @ResponseBody
    @RequestMapping(value = "/reports/**", method = { RequestMethod.GET, RequestMethod.HEAD })
    public AbstractResource downloadReport(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // Every failure path raises HTTPException; the catch blocks at the end keep those as they
        // are and turn anything else into a 500.
        try
        {
            //Get the requested path
            String requestURI = request.getRequestURI();

            //Silo of the current user
            SiloID siloID = SecurityContextHolderFacade.getSiloID();

            //The path must match the report file pattern
            Matcher matcher = REPORT_FILE_AND_IMAGES_PATTERN.matcher(requestURI);
            // The whole URI must match the pattern, otherwise the response is 404.
            if (!matcher.matches())
                throw new HTTPException(HttpServletResponse.SC_NOT_FOUND, "The requested report was not found.");

            //Requested silo doesn't match the silo of the current user
            String requestURISiloID = matcher.group(2);
            // When the URI carries a silo segment it must equal the caller's silo; a mismatch
            // gives 404 rather than 403, the same as a report that doesn't exist.
            if (null != requestURISiloID && !requestURISiloID.equals(siloID.getID()))
                throw new HTTPException(HttpServletResponse.SC_NOT_FOUND, "The requested report was not found.");

            //Parse out the config ID, report ID, and report file name
            ReportConfigID reportConfigID = new ReportConfigID(siloID, Integer.parseInt(matcher.group(3), 16));
            ReportID reportID = new ReportID(Integer.parseInt(matcher.group(4), 16));
            // Group 7 is the file name and group 6 the optional "_files" folder; for
            // ".../0000001f/report_files/img.png" the name becomes "report_files" + separator +
            // "img.png".
            String reportFileName = matcher.group(7);
            String fileNameFolder = matcher.group(6);
            // Group 6 can only match a name ending in "_files", so this check passes whenever the
            // group is present.
            if (null != fileNameFolder && fileNameFolder.endsWith(JASPER_REPORT_IMAGE_FOLDER_SUFFIX))
                reportFileName = fileNameFolder + File.separator + reportFileName;

            //Verify we can get the report output information and that the config IDs match
            ReportOutputInfo reportOutputInfo = m_reportService.getReportOutputInformation(reportID);
            // The report must exist and belong to the config parsed from the URI in the caller's
            // silo, so a report ID cannot be reached under another config.
            if (null == reportOutputInfo || !reportConfigID.equals(reportOutputInfo.getConfigID()))
                throw new HTTPException(HttpServletResponse.SC_NOT_FOUND, "The requested report was not found.");

            File reportOutputFile = reportOutputInfo.getReportFile();
            // A report with no output file is treated as not found.
            if (null == reportOutputFile)
                throw new HTTPException(HttpServletResponse.SC_NOT_FOUND, "The requested report was not found.");

            File reportImageFile = null;
            AbstractResource resource;
            // The requested name is resolved against the directory of the report's output file, so
            // all files served sit beside that output file.
            File reportFileLoadResouce = new File(reportOutputFile.getParentFile(), reportFileName);
            // When no file exists under the requested name, the response gets a plain filename
            // disposition, a Content-Length of -1, and a GZIPResource over that same path.
            if (!reportFileLoadResouce.exists())
            {
                response.setHeader("Content-Disposition", "filename=" + reportFileName);
                response.setHeader("Content-Length", "-1");
                reportFileName.concat(".gz");
                reportImageFile = reportFileLoadResouce;
                resource = new GZIPResource(new FileSystemResource(reportImageFile));
            }
            else
            {
                //Set the content disposition of the response
                resource = new FileSystemResource(reportFileLoadResouce);

                // Existing gzipped files are sent as attachments with gzip content encoding; other
                // files are shown inline.
                if (Files.isGzipped(reportFileLoadResouce))
                {
                    response.setHeader("Content-Disposition", "attachment; filename=" + reportFileName);
                    response.setHeader("Content-Encoding", "gzip");
                }
                else
                {
                    response.setHeader("Content-Disposition", "inline; filename=" + reportFileName);
                }
            }

            //Refuse files that are not under the report directory
            if (IOTools.notUnder(reportFileLoadResouce.toPath(), reportOutputFile.getParentFile().toPath()))
            {
                throw new HTTPException(HttpServletResponse.SC_FORBIDDEN, "User does not have sufficient access to the report.");
            }

            return resource;
        }
        catch (HTTPException e)
        {
            // Rethrown so the status chosen above (404, 403) reaches the client instead of
            // becoming a 500.
            throw e;
        }
        catch (Throwable th)
        {
            // Any other error is logged with its stack trace and reported to the client as a 500
            // with a fixed message.
            LoggerConstants.DEFAULT_LOGGER.error("Error while displaying report.", th);
            throw new HTTPException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "The requested report cannot be displayed.");
        }
    }

    /**
     * Handle report template exceptions
     *
     * @param rtse
     *            The exception
     * @param request
     *            The request that caused the exception
     * @param response
     *            The response being generated
     * @return A {@link ModelAndView} indicating the reason for the problem
     * @throws JsonMappingException
     * @throws JsonGenerationException
     */
    @ExceptionHandler(ReportTemplateServiceException.class)
    public ModelAndView handleReportTemplateServiceException(ReportTemplateServiceException rtse, HttpServletRequest request, HttpServletResponse response, Locale locale) throws JsonGenerationException, JsonMappingException, IOException
    {
        //Pull the errors out of the exception
        FormRequestStatus ag = FormRequestStatus.createFailureStatus();
        // NONE_IDENTIFIED errors become a form-level message; any other error type becomes a field
        // error keyed by the type's name. Both run the reason through getReasonForReason first.
        if (rtse.getErrorType() == ReportTemplateServiceException.ErrorType.NONE_IDENTIFIED)
            ag.setFormError(rtse.getLocalizedMessage(m_messageSource, getReasonForReason(rtse.getErrorReason()), locale));
        else
            ag.addError(rtse.getErrorType().getName(), rtse.getLocalizedMessage(m_messageSource, getReasonForReason(rtse.getErrorReason()), locale));
        // generateExceptionResponse picks the status and view from the request's X-Requested-With
        // parameter.
        return generateExceptionResponse(request, response, ag);
    }

    /**
     * Handle certificate exceptions
     *
     * @param ice
     *            The exception
     * @param request
     *            The request that caused the exception
     * @param response
     *            The response being generated
     * @return A {@link ModelAndView} indicating the reason for the proble
     * @throws JsonMappingException
     * @throws JsonGenerationException
     */
    @ExceptionHandler(InvalidCertificateException.class)
    public ModelAndView handleInvalidCertificateException(InvalidCertificateException ice, HttpServletRequest request, HttpServletResponse response, Locale locale) throws JsonGenerationException, JsonMappingException, IOException
    {
        //Collect the form/field level errors
        FormRequestStatus ag = FormRequestStatus.createFailureStatus();
        // Reported as an error on the "file" field; if the message key is missing, the exception's
        // own localized message is used as the text.
        ag.addError("file", m_messageSource.getMessage("report.template.upload.file.invalid.cert", null, ice.getLocalizedMessage(), locale));
        return generateExceptionResponse(request, response, ag);
    }

    /**
     * Handles {@link ReportServiceException} when it is thrown.
     *
     * @param request
     *            The {@link HttpServletRequest} that caused the thrown exception
     * @param response
     *            The {@link HttpServletResponse} to report the error in
     * @param rse
     *            The {@link ReportServiceException} that was thrown
     * @throws IOException
     *             I/O error occurred attempting to write to response stream
     */
    @ExceptionHandler(ReportServiceException.class)
    public void handleReportServiceException(ReportServiceException rse, HttpServletRequest request, HttpServletResponse response, Locale locale) throws IOException, ServletException
    {
        // Errors with a code get a status from their category and a localized message as the body;
        // this message uses the locale provider rather than the request locale passed to the
        // handler.
        if (rse.hasErrorCode())
        {
            // Coded errors are logged only at debug level, since the client already receives the
            // message.
            LoggerConstants.DEFAULT_LOGGER.debug(rse.getMessage(), rse);
            ReportServiceException.ErrorCode ec = rse.getErrorCode();
            response.setStatus(getHTTPStatusCode(ec.getCategory(), request));
            response.getWriter().write(m_messageSource.getMessage(ec.getErrorName(), new String[] { rse.getArgument() }, m_localeProvider.getLocale()));
        }
        else
        {
            // Errors without a code go to the inherited internal server error handling with the
            // request locale.
            handleInternalServerError(request, response, rse, locale);
        }
    }

    /**
     * Handles general {@link BindException} when it is thrown.
     *
     * @param bindExeption
     *            The thrown {@link BindException}
     * @param request
     *            The {@link HttpServletRequest} that caused the thrown exception
     * @param response
     *            The {@link HttpServletResponse} to report the error in
     * @return A {@link ModelAndView} indicating the reason for the problem
     * @throws IOException
     *             I/O error occurred attempting to write to response stream
     * @throws JsonMappingException
     * @throws JsonGenerationException
     */
    @ExceptionHandler(BindException.class)
    public ModelAndView handleBindException(BindException bindExeption, HttpServletRequest request, HttpServletResponse response, Locale locale) throws JsonGenerationException, JsonMappingException, IOException
    {
        //Collect the form/field level errors
        FormRequestStatus ag = FormRequestStatus.createFailureStatus();
        // Binding failures (type conversion errors) are skipped, so only validator errors reach
        // the client, each keyed by its field name.
        for (FieldError error : (List<FieldError>)(List<?>)bindExeption.getAllErrors())
            if (!error.isBindingFailure())
                ag.addError(error.getField(), m_messageSource.getMessage(error, locale));

        // The JSON or iframe view and status are chosen by generateExceptionResponse.
        return generateExceptionResponse(request, response, ag);
    }

    /**
     * Handle exceptions while running the query preview
     *
     * @param request
     *            The {@link HttpServletRequest} that caused the thrown exception
     * @param response
     *            The {@link HttpServletResponse} to report the error in
     * @param pte
     *            The {@link PostgresTranslatedException} that was thrown
     * @throws IOException
     */
    @ExceptionHandler(PostgresTranslatedException.class)
    public void handlePostgresTranslatedException(PostgresTranslatedException pte, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // Query errors return 200 with a JSON body holding the message and position, so the caller
        // reads failure from the body rather than the status.
        LoggerConstants.DEFAULT_LOGGER.debug(pte.getMessage(), pte);
        response.setStatus(HttpServletResponse.SC_OK);
        PrintWriter pw = response.getWriter();
        pw.write("{ \"error\": { \"message\": ");
        // Each value goes through the object mapper so quotes and other special characters are
        // escaped as valid JSON inside the hand-built object.
        pw.write(m_objectMapper.writeValueAsString(pte.getErrorMessage()));
        pw.write(", \"position\": ");
        pw.write(m_objectMapper.writeValueAsString(pte.getErrorPosition()));
        pw.write("}}");
    }

    /**
     * Checks to see if we need to update the global distribution settings
     *
     * @param config
     */
    private void updateGlobalDistribution(ReportConfig config)
    {
        // The global SMTP settings change only when the config asks for it and the current user is
        // an admin; otherwise nothing happens.
        if (config.updateGlobalSMTPDistribution() && m_requestUserProvider.getUser().isAdmin())
        {
            // The global distribution always uses port 25 with the config's SMTP server and
            // sender.
            GlobalDistribution gd = new GlobalDistribution(GlobalDistribution.GLOBAL_SMTP_ID, config.getSMTPServer(), 25, config.getEmailSender());
            m_administrationService.updateGlobalDistribution(gd);
            // Links the config to the global SMTP distribution by its fixed ID; this uses
            // config.getID(), so it depends on the ID being set on the config when called.
            m_reportService.saveReportDistribution(config.getID(), GlobalDistribution.GLOBAL_SMTP_ID);
        }
    }

    /**
     * Create a {@link ReportTemplate} from a given {@link ReportTemplateDTO}
     *
     * @param result
     *            The {@link BindingResult} to put validation information in
     * @param reportTemplateDTO
     *            The {@link ReportTemplateDTO} to create the {@link ReportTemplate} from
     * @return The {@link FormRequestStatus} to indicate success or error
     * @throws ReportTemplateServiceException
     * @throws BindException
     * @throws IOException
     */
    private FormRequestStatus createReportTemplateFromConfig(BindingResult result, ReportTemplateDTO reportTemplateDTO) throws ReportTemplateServiceException, IOException, BindException
    {
        //Validate the report template
        m_reportTemplateValidator.validate(reportTemplateDTO, result);
        // Any error rejects creation, including errors on "file".
        if (result.getErrorCount() > 0)
            throw new BindException(result);

        //Convert the dto to a reportTemplate
        ReportTemplate reportTemplate = m_conversionService.convert(reportTemplateDTO, ReportTemplate.class);

        //Save the template, with the packaged file if there is one
        if (reportTemplateDTO.getFile() != null)
        {
            File tmpDir = null;
            try
            {
                tmpDir = createTempFile("upload-", ".jar", reportTemplateDTO.getFile());
                m_reportTemplateService.createSiloReportTemplate(reportTemplate, tmpDir);
            }
            finally
            {
                // The temp copy is deleted even when the service call throws.
                if (tmpDir != null)
                    tmpDir.delete();
            }
        }
        else
            m_reportTemplateService.createSiloReportTemplate(reportTemplate);

        // The ID is read from the converted template after the create call, so the create is
        // expected to have set it.
        return FormRequestStatus.createSuccessStatus((String)reportTemplate.getID().getID());
    }

    /**
     * Populates the request attributes for use in the {@link ReportController#forwardReportMangement}
     *
     * @param request
     *            The {@link HttpServletRequest} that generated the request
     * @param response
     *            The {@link HttpServletResponse} being generated
     * @param locale
     *            The locale
     * @throws ReportTemplateServiceException
     * @throws IOException
     * @throws ReportServiceException
     * @throws UserServiceException
     */
    private void populateReportData(HttpServletRequest request, HttpServletResponse response, Locale locale) throws ReportTemplateServiceException, IOException, ReportServiceException, UserServiceException
    {
        // Labels and sort order use the provider's locale, while the locale parameter only sets
        // the language of the empty config below.
        final Locale userLocale = m_localeProvider.getLocale();

        //Default timezone setup
        DisplayTimeZone[] timeZones = DisplayTimeZone.values();
        // Time zones are sorted by a comparator built with the current time, so the order reflects
        // each zone as it stands now.
        Arrays.sort(timeZones, new DisplayTimeZoneComparator(System.currentTimeMillis()));
        request.setAttribute("timeZones", timeZones);
        DisplayTimeZone defaultDisplayTimeZone = DisplayTimeZone.getDisplayTimeZone(TimeZone.getDefault());
        // When the JVM default zone has no DisplayTimeZone, the page defaults to AMERICA_NEW_YORK.
        request.setAttribute("defaultTimeZone", defaultDisplayTimeZone == null ? DisplayTimeZone.AMERICA_NEW_YORK : defaultDisplayTimeZone);

        //Get report types, output types, and images
        request.setAttribute(REPORT_TYPES_KEY, m_objectMapper.writeValueAsString(getReportTypes(userLocale)));
        request.setAttribute(REPORT_TYPE_OUTPUTS_KEY, ReportTypeDTO.OutputType.values());
        request.setAttribute(REPORT_DATABASE_TYPES_KEY, DatabaseType.values());
        request.setAttribute(REPORT_FORMAT_IMAGES_KEY, m_objectMapper.writeValueAsString(getReportFormatImages(userLocale)));

        //Report vulnerability categories
        request.setAttribute(VULNERABILITY_CATEGORIES_KEY, m_nexVulnerabilityService.getCategories().stream().map(VulnerabilityCategory::getName).sorted().collect(Collectors.toList()));

        //Get report data fields and sort them alphabetically and put them in the model
        List<ReportAttribute> reportAttributes = new ArrayList<>(Arrays.asList(ReportAttribute.values()));
        // IDENTICAL strength with canonical decomposition makes the collator separate strings that
        // differ only in accents, case or composed versus decomposed forms.
        final Collator collator = Collator.getInstance(userLocale);
        collator.setStrength(Collator.IDENTICAL);
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        Collections.sort(reportAttributes, new Comparator<ReportAttribute>()
        {
            @Override
            public int compare(ReportAttribute o1, ReportAttribute o2)
            {
                // The comparator sorts attributes by their localized "<name>.name.label" text,
                // with an empty string when the label is missing.
                try
                {
                    String s1 = m_messageSource.getMessage(o1.getName() + ".name.label", null, "", userLocale);
                    String s2 = m_messageSource.getMessage(o2.getName() + ".name.label", null, "", userLocale);
                    return collator.compare(s1, s2);
                }
                catch (ClassCastException cce)
                {
                    // If the message lookup throws ClassCastException, the pair is compared by
                    // toString instead.
                    return collator.compare(o1.toString(), o2.toString());
                }
            }
        });
        request.setAttribute(REPORT_DATA_FIELDS_KEY, reportAttributes);

        //Get the report sections
        List<String> reportSections = m_reportTemplateService.getReportSectionNames();
        Collections.sort(reportSections, new Comparator<String>()
        {
            @Override
            public int compare(String o1, String o2)
            {
                // "CoverPage" always sorts before "ExecutiveSummary", and both come before every
                // other section; the rest are ordered by localized label, e.g. [Findings,
                // ExecutiveSummary, CoverPage] becomes [CoverPage, ExecutiveSummary, Findings].
                List<String> sortFirst = Arrays.asList(new String[]{ "CoverPage", "ExecutiveSummary" });
                if (sortFirst.contains(o1) && !sortFirst.contains(o2))
                    return -1;
                else if (sortFirst.contains(o2) && !sortFirst.contains(o1))
                    return 1;
                else if(sortFirst.contains(o1) && sortFirst.contains(o2))
                    return sortFirst.indexOf(o1) - sortFirst.indexOf(o2);

                // Section labels come from "report.section.<name>", falling back to the raw
                // section name when the key is missing.
                String s1 = m_messageSource.getMessage("report.section." + o1.toString(), null, o1.toString(), userLocale);
                String s2 = m_messageSource.getMessage("report.section." + o2.toString(), null, o2.toString(), userLocale);
                return collator.compare(s1, s2);
            }
        });
        request.setAttribute(REPORT_SECTIONS_KEY, reportSections);

        //Set up the empty config to use
        ReportConfig emptyConfig = new ReportConfig();
        // Same defaults as the context config in getEmptyContextReportConfig: the passed locale,
        // the audit template and the current user as owner.
        emptyConfig.setLanguage(locale);
        emptyConfig.setReportTemplateID(BuiltinReportTemplates.AUDIT_REPORT_TEMPLATE_ID);
        emptyConfig.setOwner(m_requestUserProvider.getUser().getUserID());

        //Get currently loaded policies
        Collection<Policy> reportPolicies = m_policyService.getPolicies();
        List<String> titles = new ArrayList<>();
        Map<Object, String> typedPolicyIDMap = new HashMap<>();
        for (Policy policy : reportPolicies)
        {
            titles.add(policy.getTitle());
            // Maps each policy's typed ID to its surrogate ID as a string, one service call per
            // policy.
            PolicySurrogateID id = m_policyService.getPolicyID(policy.getTypedID());
            typedPolicyIDMap.put(policy.getTypedID(), id.toString());
        }

        //Check for duplicate policies and add the policy ID to the title so they are uniquely identifiable
        Map<String, Integer> cardinality = CollectionUtils.getCardinalityMap(titles);
        // This renames the Policy objects returned by the service in place, after the titles list
        // was built, so the counts reflect the original titles.
        for (Policy policy : reportPolicies)
            if (cardinality.get(policy.getTitle()) > 1)
                policy.setTitle(policy.getTitle() + " (" + policy.getID() + ")");

        //Put policies in data model
        request.setAttribute(REPORT_POLICIES_KEY, reportPolicies);
        request.setAttribute(REPORT_POLICIES_ID_MAP, typedPolicyIDMap);

        //Get the users for the owners
        request.setAttribute(ELIGIBLE_REPORT_OWNER_LIST, m_reportService.getEligibleReportOwners());
        // The default owner is the current user's name, while the empty config's owner is set from
        // getUserID.
        request.setAttribute(DEFAULT_REPORT_OWNER, m_requestUserProvider.getUser().getUserName());

        //Put an empty report config in the data model
        request.setAttribute(EMPTY_REPORT_CONFIG_KEY, m_objectMapper.writeValueAsString(emptyConfig));

        //Add report config summaries to the data model
        Collection existingSummaries = m_reportService.getReportConfigSummaries();
        request.setAttribute(REPORT_CONFIGS_KEY, m_objectMapper.writeValueAsString(existingSummaries));
        // With no existing configs the page opens on the configure tab; otherwise on the list tab.
        // forwardReportMangement may override this after the call.
        request.setAttribute(SELECTED_TAB_NAME, existingSummaries.isEmpty() ? "configure" : "list");

        //Get types of custom report templates
        request.setAttribute(CUSTOM_REPORT_TEMPLATE_TYPES, m_reportTemplateService.getCustomReportTemplateTypes());

        //Initialize current supported SQL versions
        List<ReportingDataModelVersion> sqlVersions = new ArrayList<>(Arrays.asList(ReportingDataModelVersion.values()));
        // V1_0_0 is left out of the offered SQL export versions, and the rest are reversed from
        // their declaration order.
        sqlVersions.remove(ReportingDataModelVersion.V1_0_0);
        Collections.reverse(sqlVersions);
        request.setAttribute(SQL_EXPORT_SUPPORTED_VERSIONS, sqlVersions);

        //Add the setting for the drop down
        GlobalDistribution gd = m_administrationService.getGlobalDistribution(GlobalDistribution.GLOBAL_SMTP_ID);
        // The SMTP attributes are only set when a global SMTP distribution exists.
        if (gd != null)
        {
            request.setAttribute(GLOBAL_SMTP_SERVER, gd.getDestinationHost());
            request.setAttribute(GLOBAL_EMAIL_SENDER, gd.getSender());
        }

        //Initialize the locales we support
        request.setAttribute(AVAILABLE_LOCALES_KEY, m_localizationService.getLanguageDisplayNames(userLocale));
    }

    /**
     * Get the properties for the report format images
     *
     * @param locale
     */
    private Map<String, List<String>> getReportFormatImages(Locale locale)
    {
        // Each format ID maps to a two-item list: the icon name, then the tooltip from
        // "report.format.tooltip.<icon>", or an empty string when the key is missing.
        Map<String, List<String>> formatImages = new HashMap<>();
        for (ReportFormat reportFormat : ReportFormat.values())
        {
            List<String> values = new ArrayList<>();
            values.add(reportFormat.getIconName());
            values.add(m_messageSource.getMessage("report.format.tooltip." + reportFormat.getIconName(), null, "", locale));

            formatImages.put(reportFormat.getID(), values);
        }

        return formatImages;
    }

    /**
     *
     * @param reportDirectory
     * @return The base URI for report images and other resources
     */
    private String getBaseReportPreviewURI(File reportDirectory)
    {
        // Appends "/" to the virtual path of the directory; on IOException the error is logged and
        // null is returned, and callers pass that null on.
        String baseImagePreviewUri = null;
        try
        {
            baseImagePreviewUri = m_virtualHost.getVirtualPath(reportDirectory) + "/";
        }
        catch (IOException ioe)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Failed to retrieve base report image URI", ioe);
        }

        return baseImagePreviewUri;
    }

    /**
     * Generate a {@link File} in tmp having the same contents as an uploaded file
     *
     * @param prefix The file name prefix
     * @param suffix The file name suffix
     * @param file The uploaded file
     * @return The {@link File} containing the contents of the uploaded file
     * @throws IOException
     */
    private File createTempFile(String prefix, String suffix, MultipartFile file) throws IOException
    {
        // The temp file is created in the JVM's default temp directory, and the caller owns
        // deleting it.
        File result = File.createTempFile(prefix, suffix);
        // Both channels close when the block ends, even if the transfer throws.
        try (ReadableByteChannel source = Channels.newChannel(file.getInputStream());
                FileOutputStream sink = new FileOutputStream(result))
        {
            // Copies up to the upload's reported size in bytes, starting at position 0 of the new
            // file.
            sink.getChannel().transferFrom(source, 0, file.getSize());
        }

        return result;
    }

    /**
     * Gets the reason for a reason (if applicable)
     *
     * @param reason
     */
    private String getReasonForReason(String reason)
    {
        // A reason found in the map becomes its mapped key, e.g. "report.template.exists" becomes
        // "report.template.name.duplicate"; any other reason, including null, comes back
        // unchanged.
        String reasonForReason = REPORT_TEMPLATE_REASON_MAP.get(reason);
        return reasonForReason == null ? reason : reasonForReason;
    }

    /**
     * Generates the exception response
     *
     * @param request
     * @param response
     * @param status
     * @return ModelAndView
     * @throws JsonGenerationException
     * @throws JsonMappingException
     * @throws IOException
     *             I/O error occurred attempting to write to response stream
     */
    private ModelAndView generateExceptionResponse(HttpServletRequest request, HttpServletResponse response, FormRequestStatus status) throws JsonGenerationException, JsonMappingException, IOException
    {
        ModelAndView modelAndView = new ModelAndView();
        // The status is serialized once and placed under "response" for either view.
        String statusMessage = m_objectMapper.writeValueAsString(status);
        modelAndView.addObject("response", statusMessage);
        // Requests with X-Requested-With=IFrame get 200 and the iframe view, carrying the failure
        // only in the body; all others get 400 and the JSON view.
        if ("IFrame".equals(request.getParameter("X-Requested-With")))
        {
            response.setStatus(HttpServletResponse.SC_OK);
            modelAndView.setViewName("responses/iframeResponse");
        }
        else
        {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            modelAndView.setViewName("responses/jsonResponse");
        }
        return modelAndView;
    }
}
