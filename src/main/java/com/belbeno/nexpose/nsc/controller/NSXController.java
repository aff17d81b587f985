package com.belbeno.nexpose.nsc.controller;

import com.google.common.base.Strings;
import com.belbeno.auth.UserCredentials;
import com.belbeno.csv.CSVBuilder;
import com.belbeno.csv.CSVProcessingException;
import com.belbeno.csv.ICSVColumnNameMapper;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.lang.Dates;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.SiloTask;
import com.belbeno.multitenant.user.SystemUserID;
import com.belbeno.net.DNSName;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.engine.IEngineManager;
import com.belbeno.nexpose.engine.IEngineManagerProvider;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.engine.ScanEngineType;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.controller.dto.NSXConfigDTO;
import com.belbeno.nexpose.nsc.http.dyntable.NSXConfigExporter;
import com.belbeno.nexpose.nsc.tomcat.ajax.AjaxObject;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanRepeater;
import com.belbeno.nexpose.scan.ScanTemplateService;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.vmware.nsx.ApplyServiceStatus;
import com.belbeno.nexpose.vmware.nsx.NSXConfig;
import com.belbeno.nexpose.vmware.nsx.NSXConfigID;
import com.belbeno.nexpose.vmware.nsx.NSXConfigImporter;
import com.belbeno.nexpose.vmware.nsx.NSXConnectionManager;
import com.belbeno.nexpose.vmware.nsx.NSXService;
import com.belbeno.nexpose.vmware.nsx.NSXServiceException;
import com.belbeno.nexpose.vmware.nsx.OvfDownloadException;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scheduler.WeeklyRepeater;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;
import com.belbeno.util.TimeUtils;
import com.belbeno.vmware.epsec.rest.EngineAgent;
import com.belbeno.vmware.epsec.rest.EngineFabricAgent;
import com.belbeno.vmware.epsec.rest.UpdatedAgent;
import com.belbeno.vmware.epsec.rest.UpdatedAgents;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.springframework.core.convert.ConversionService;
import org.springframework.core.io.AbstractResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpStatus;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.HttpClientErrorException;
import org.xml.sax.SAXException;

/**
 * This controller contains all the fun stuff that is related to the NSX service.
 * 
 */
@PrivateAPI
public class NSXController extends BaseTableController {

  private ISiloIDProvider m_siloIDProvider;
  private NSXService m_nsxService;
  private ConversionService m_conversionService;
  private ExecutorService m_taskExecutor;
  private SiteService m_siteService;
  private ScanEngineService m_scanEngineService;
  private IEngineManagerProvider m_engineManagerProvider;
  private ScanTemplateService m_scanTemplateService;
  /**
   * Prefix for the message keys of the CSV column titles. The column name is appended to it.
   */
  private static final String NSXCONFIG_LISTING_CSV_PREFIX = "admin.nsx.csv.export.title.";

  /**
   * Set the silo id provider.
   * 
   * @param siloIDProvider
   */
  public void setSiloIDProvider(ISiloIDProvider siloIDProvider) {
    m_siloIDProvider = siloIDProvider;
  }

  /**
   * Set the task executor.
   * 
   * @param taskExecutor the task executor to set.
   */
  public void setTaskExecutor(ExecutorService taskExecutor) {
    // The task executor is required, because both agent callbacks run their work through it.
    m_taskExecutor = Objects.requireNonNull(taskExecutor, "The task executor parameter cannot be null");
  }

  /**
   * Set the nsx service.
   * 
   * @param nsxService the nsx service to set.
   */
  public void setNsxService(NSXService nsxService) {
    m_nsxService = nsxService;
  }

  /**
   * Set the site service.
   * 
   * @param siteService the site service to set.
   */
  public void setSiteService(SiteService siteService) {
    m_siteService = Objects.requireNonNull(siteService, "The siteService parameter cannot be null");
  }

  /**
   * Set the conversion service.
   * 
   * @param conversionService the conversion service to set.
   */
  public void setConversionService(ConversionService conversionService) {
    m_conversionService = conversionService;
  }

  /**
   * Set the scan engine service.
   * 
   * @param scanEngineService the scan engine service to set.
   */
  public void setScanEngineService(ScanEngineService scanEngineService) {
    m_scanEngineService = Objects.requireNonNull(scanEngineService, "The scanEngineService parameter cannot be null");
  }

  /**
   * Set the scan engine manager provider.
   * 
   * @param scanEngineManagerProvider the scan engine manager provider to set.
   */
  public void setEngineManagerProvider(IEngineManagerProvider scanEngineManagerProvider) {
    m_engineManagerProvider = Objects.requireNonNull(scanEngineManagerProvider, "The engineManagerProvider parameter cannot be null");
  }

  /**
   * Set the the scan template service.
   * 
   * @param scanTemplateService the scan template service to set.
   */
  public void setScanTemplateService(ScanTemplateService scanTemplateService) {
    m_scanTemplateService = Objects.requireNonNull(scanTemplateService, "The scanTemplateService parameter cannot be null");
  }

  /**
   * Handle an exception that occurred during OVF file download.
   * 
   * @param e
   * @throws ServletException
   * @throws IOException
   */
  @ExceptionHandler(OvfDownloadException.class)
  public void handleOvfDownloadException(OvfDownloadException e, HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // A conflict reported by the download maps to 409, and every other OVF download failure maps
    // to 500.
    forwardError(request, response, e.isConflict() ? HttpStatus.CONFLICT : HttpStatus.INTERNAL_SERVER_ERROR, e, e.getMessage());

  }

  /**
   * Process a request for static content
   * 
   * @param request
   * @param response
   * @throws UnsupportedEncodingException
   * @throws IOException
   * @throws ServletException
   */
  @OverrideTypeRequestMapping
  @RequestMapping(value = "/nse/ovf//**", method = { RequestMethod.GET, RequestMethod.HEAD })
  @ResponseBody
  protected AbstractResource downloadOvf(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // Without virtual scanning in the current feature set, no file is served at all.
    if (FeatureSet.getFeatureSet().isVirtualScanningSupported()) {
      // Determine file name
      String uri = URLDecoder.decode(request.getRequestURI().substring("/nse/ovf/".length()), "UTF-8");
      Path ovfDir = m_nsxService.getOvfDestPath();
      Path path = ovfDir.resolve(uri).normalize();
      // Only serve files located inside the OVF directory.
      if (!path.startsWith(ovfDir.normalize())) {
        throw new IllegalArgumentException("The requested file is not within the OVF directory");
      }
      File file = path.toFile();
      // Forces a download rather than inline display, using only the final path segment as the
      // file name.
      response.setHeader("Content-Disposition",
          "attachment; filename=" + file.getName());
      return new FileSystemResource(file);
    } else {
      throw new UnsupportedOperationException("Must enable virtual scanning license in order to pull contents from NSXFileServlet");
    }
  }

  /**
   * Forward the user to the main NSX configuration entry page.
   * 
   * @param request The request.
   * @return String of the JSP.
   */
  @OverrideTypeRequestMapping
  @RequestMapping(value = "/admin/nsx.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
  public String forwardNSXConfig(HttpServletRequest request) throws SocketException {
    if (FeatureSet.getFeatureSet().isVirtualScanningSupported()) {
      List<String> ips = new ArrayList<>();
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      while (interfaces.hasMoreElements()) {
        NetworkInterface iface = interfaces.nextElement();
        // Only loopback interfaces are skipped, and only IPv4 addresses are offered to the page.
        if (iface.isLoopback()) {
          continue;
        }
        for (InterfaceAddress address : iface.getInterfaceAddresses()) {
          if (address.getAddress() instanceof Inet4Address) {
            ips.add(address.getAddress().getHostAddress());
          }
        }
      }

      request.setAttribute("ips", ips);

      return "admin/nsx-config";
    } else {
      throw new UnsupportedOperationException("You do not have an active license.");
    }
  }

  /**
   * Forward the user to the main NSX OVF entry page.
   * 
   * @param request The request.
   * @return String of the JSP.
   */
  @OverrideTypeRequestMapping
  @RequestMapping(value = "/admin/nsx-ovf.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
  public String forwardNSXOvf(HttpServletRequest request) throws NSXServiceException {
    if (FeatureSet.getFeatureSet().isVirtualScanningSupported()) {
      request.setAttribute("requireOvfUpdate", m_nsxService.requireOvfDownload());
      // A status greater than -1 is shown as a download in progress.
      request.setAttribute("ovfInProgress", m_nsxService.downloadOvfStatus() > -1);
      return "admin/nsx-ovf";
    } else {
      throw new UnsupportedOperationException("You do not have an active license.");
    }
  }

  /**
   * Forward the user to the main NSX configuration listing page.
   * 
   * @return String
   */
  @OverrideTypeRequestMapping
  @RequestMapping(value = "/admin/nsx-configs.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
  public String forwardNSXConfigs() {
    if (FeatureSet.getFeatureSet().isVirtualScanningSupported()) {
      return "admin/nsx-listing";
    } else {
      throw new UnsupportedOperationException("You do not have an active license.");
    }
  }

  @RequestMapping(value = "/nsx/ovf/download", method = RequestMethod.POST)
  @ResponseBody
  public Boolean downloadOvf() throws NSXServiceException {
    m_nsxService.downloadOvf();
    return true;
  }

  @RequestMapping(value = "/nsx/ovf/download/require", method = { RequestMethod.GET, RequestMethod.HEAD })
  @ResponseBody
  public Boolean requireDownload() throws NSXServiceException {
    return m_nsxService.requireOvfDownload();
  }

  @RequestMapping(value = "/nsx/ovf/download/status", method = { RequestMethod.GET, RequestMethod.HEAD })
  @ResponseBody
  public Integer getDownloadStatus() throws NSXServiceException {
    return m_nsxService.downloadOvfStatus();
  }

  /**
   * Removes the NSX configuration with the given identifier.
   * 
   * @param identifier
   * @throws NSXServiceException
   */
  @RequestMapping(value = "/nsx/config/{configID}", method = RequestMethod.DELETE)
  public void removeNSXConfig(@PathVariable("configID") Integer identifier, HttpServletResponse response) throws NSXServiceException {
    m_nsxService.removeNSXConfig(new NSXConfigID(identifier));
  }

  /**
   * Save the {@link NSXConfig} configuration as configured by the post data.
   * 
   * @param request The http servlet request.
   * @return An AjaxObject.
   * @throws SAXException If parsing of the data from the request failed.
   * @throws IOException If an I/O error occurs while parsing.
   * @throws NSXServiceException If the service has an error.
   */
  @RequestMapping(value = "/nsx/config", method = RequestMethod.POST)
  @ResponseBody
  public AjaxObject saveNSXConfig(HttpServletRequest request) throws SAXException, IOException, NSXServiceException {
    NSXConfigImporter importer = new NSXConfigImporter(m_siloIDProvider.getID());
    importer.parse(request.getInputStream());
    NSXConfig config = importer.getNSXConfig();
    // A configuration without an ID is treated as new. Any configuration that has an ID replaces
    // the stored one.
    if (config.getConfigID() == null) {
      m_nsxService.createNSXConfig(config);
    } else {
      m_nsxService.updateNSXConfig(config);
    }

    // Return
    AjaxObject result = new AjaxObject();
    result.setResponseType("SaveConfig");
    result.setSuccess(true);
    return result;
  }

  /**
   * Get the NSX configuration as XML.
   * 
   * @param request The server request.
   * @param response The server response.
   * @throws IOException If an I/O error occurs.
   * @throws NSXServiceException If the NSX service runs into a problem.
   */
  @RequestMapping(value = "/nsx/config", method = { RequestMethod.GET, RequestMethod.HEAD })
  public void getNSXConfig(HttpServletRequest request, HttpServletResponse response) throws IOException, NSXServiceException {
    response.setContentType("text/xml");
    NSXConfig config = m_nsxService.getNSXConfig();
    new NSXConfigExporter().export(config, new BufferedFormattedWriter(response.getWriter()));
  }

  /**
   * Get the NSX configurations for a table made up of at most one NSX configuration.
   * 
   * @param results maximum number of results, or '-1' for the default of 10.
   * @param startIndex start offset of results (zero based), or '-1' for 0.
   * @return Page of NSX configurations.
   * @throws NSXServiceException If the NSX service threw an error.
   */
  @RequestMapping(value = "/nsx/configs", method = RequestMethod.POST)
  @ResponseBody
  public Page<NSXConfig> getNSXConfigs(
      @RequestParam(value = "results", required = false, defaultValue = "10") int results,
      @RequestParam(value = "startIndex", required = false, defaultValue = "0") int startIndex)
          throws NSXServiceException {

    // Build the page criteria
    LinkedHashMap<String, Boolean> cols = new LinkedHashMap<String, Boolean>();
    cols.put("address", false);

    // A value of -1 maps to the defaults. For example, results=-1 and startIndex=-1 give a page
    // size of 10 that starts at 0.
    PageCriteria pc = new PageCriteria(results != -1 ? results : 10, startIndex != -1 ? startIndex : 0);

    pc.setColumnPreferences(cols);

    // Execute the nsx service get configs operation.
    List<NSXConfig> nsxConfigList = new ArrayList<>();
    NSXConfig nsxConfig = m_nsxService.getNSXConfig();
    if (nsxConfig != null) {
      nsxConfigList.add(nsxConfig);
    }

    // There is never more than one NSX configuration, so the reported total is always 0 or 1.
    return Page.buildPage(nsxConfigList.size(), nsxConfigList, pc);
  }

  /**
   * Export a list of NSXConfigs as CSV (comma separated values)
   *
   * @param request : the HTTP request
   * @param response : th HTTP response
   * @param locale : Locale
   *
   * @throws IOException when writing the buffered to the response writer fails.
   * @throws NSXServiceException If the NSX service threw an error.
   * @throws CSVProcessingException when failing to parse a NSX config into a CSV representation of the config
   */
  @RequestMapping(value = "/nsx/configs/csv", method = { RequestMethod.GET, RequestMethod.HEAD })
  public void exportNSXConfigs(Locale locale, HttpServletRequest request, HttpServletResponse response, Locale myLocale) throws IOException, NSXServiceException,
      CSVProcessingException {
    List<NSXConfig> nsxConfigList = new ArrayList<>(1);
    NSXConfig nsxConfig = m_nsxService.getNSXConfig();
    // An absent configuration still produces a CSV file with a header row and no data rows.
    if (nsxConfig != null) nsxConfigList.add(nsxConfig);
    writeCSV(nsxConfigList, response, request, myLocale);
  }

  /**
   * Removes an NSX agent.
   * 
   * @param request
   * @param agentId
   * @param authHeader
   * @throws IOException
   * @throws ExecutionException
   * @throws InterruptedException
   */
  @RequestMapping(value = "/vmware/2.0/agents/{agentId}", method = RequestMethod.DELETE)
  public void removeEngine(HttpServletRequest request, @PathVariable("agentId") final String agentId,
      @RequestHeader(value = "Authorization") String authHeader) throws IOException, InterruptedException, ExecutionException {
    LoggerConstants.DEFAULT_LOGGER.info("[VMware] Received engine DELETE with information: {}", agentId);

    // Get silo to operate within.
    Pair<SiloID, UserCredentials> authInformation = processAuthorizationRequest(authHeader);
    final SiloID siloID = authInformation.getA();
    final UserCredentials callbackCreds = authInformation.getB();

    // Set the silo for the task and run it.
    SiloTask task = new SiloTask("process-undeploy-nsx-agent", siloID, SystemUserID.SYSTEM_USER_ID, new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        NSXConfig config = m_nsxService.getNSXConfigForCallbackUser(callbackCreds);
        if (config == null) {
          LoggerConstants.DEFAULT_LOGGER.warn("No nsx configuration exists for callback user {}", callbackCreds.getUserId());
          return null;
        } else {
          m_nsxService.removeNSXAgent(config, agentId);
          return null;
        }
      }
    });

    // Runs under the caller's silo as the system user. get() blocks, so the DELETE only returns
    // after the agent has been removed or the lookup has failed.
    m_taskExecutor.execute(task);
    task.get();
  }

  /**
   * Process a incoming create request for a new callback from NSX.
   * 
   * @param agentFabric
   * @param request
   * @param timeZoneOffset TimeZone offset value
   * @param authHeader AuthHeader instance.
   * @return
   * @throws UnsupportedEncodingException
   * @throws InterruptedException
   * @throws ExecutionException
   */
  @RequestMapping(value = "/vmware/2.0/agents", method = RequestMethod.PUT)
  @ResponseBody
  public UpdatedAgents addEngine(@RequestBody final EngineFabricAgent agentFabric, final HttpServletRequest request,
      @CookieValue(value = "time-zone-offset", required = false) String timeZoneOffset,
      @RequestHeader(value = "Authorization") String authHeader) throws UnsupportedEncodingException, InterruptedException, ExecutionException {
    LoggerConstants.DEFAULT_LOGGER.info("[VMware] Received engine PUT with information: {}", agentFabric.toString());
    // A non-numeric cookie value makes parseInt throw here, before any silo work starts. A missing
    // cookie falls back to the server's default zone.
    final TimeZone timeZone = timeZoneOffset == null ? TimeZone.getDefault() : TimeUtils.getTimeZone(Integer.parseInt(timeZoneOffset));

    // Get silo to operate within.
    Pair<SiloID, UserCredentials> authInformation = processAuthorizationRequest(authHeader);
    final SiloID siloID = authInformation.getA();
    final UserCredentials callbackCreds = authInformation.getB();

    // Set the silo for the task and run it.
    SiloTask task = new SiloTask("process-callback", siloID, SystemUserID.SYSTEM_USER_ID, new Callable<UpdatedAgents>() {
      @Override
      public UpdatedAgents call() throws Exception {
        NSXConfig config = m_nsxService.getNSXConfigForCallbackUser(callbackCreds);
        if (config == null) {
          LoggerConstants.DEFAULT_LOGGER.warn("No nsx configuration exists for callback user {}", callbackCreds.getUserId());
          // An unknown callback user gets an empty agent list back instead of an error.
          return new UpdatedAgents();
        } else {
          return processCallback(agentFabric, request, timeZone, config);
        }
      }
    });

    // The request thread blocks in get() until the silo task finishes. This can take many minutes,
    // because each agent may be retried for up to about 30 minutes. A failure inside the task
    // surfaces as an ExecutionException.
    m_taskExecutor.execute(task);
    return (UpdatedAgents) task.get();
  }

  /**
   * Handle an NSXServiceException.
   * 
   * @param e
   * @param request
   * @param response
   * @throws IOException
   * @throws ServletException
   */
  @ExceptionHandler(NSXServiceException.class)
  @ResponseBody
  public AjaxObject handleNSXServiceException(NSXServiceException e, HttpServletRequest request, HttpServletResponse response, Locale locale)
      throws IOException, ServletException {

    AjaxObject ajaxObject = new AjaxObject();

    // Set the response
    ajaxObject.setSuccess(false);
    // Errors that carry a code get a localized message. Other errors also forward page requests
    // (.jsp or .html) to the internal error page, and every error still returns a failed
    // AjaxObject that carries a generic message.
    if (e.hasErrorCode()) {
      ajaxObject.setContent(m_messageSource.getMessage(e.getErrorCode().getErrorName(), e.getArgs(), locale));
    } else {

      // Forward the request.
      if (request.getRequestURI().endsWith(".jsp") || request.getRequestURI().endsWith(".html")) {
        handleInternalServerError(request, response, e, locale);
      }
      ajaxObject.setContent(m_messageSource.getMessage("unexpected.error", null, locale));
    }

    // Log the error.
    LoggerConstants.DEFAULT_LOGGER.error("Detected an error with the NSX service.", e);
    return ajaxObject;
  }

  /**
   * Process the authentication request sent in by the VMware NSX component.
   * 
   * @param authHeader The authentication header expected in this format: "basic ${base64 encoding of <username>:<password>}"
   * @return A pair consisting of the silo ID to run the request under and the callback user credentials.
   * @throws UnsupportedEncodingException
   */
  private Pair<SiloID, UserCredentials> processAuthorizationRequest(String authHeader) throws UnsupportedEncodingException {
    // The header must be longer than six characters and start with "basic " in any letter case. A
    // bare "Basic " with nothing after it is rejected along with any other scheme.
    String rawString = null;
    if (authHeader.length() > 6) {
      rawString = authHeader.substring(0, 6);
    }

    if ((rawString == null) || !"basic ".equals(rawString.toLowerCase())) {
      throw new IllegalArgumentException("The authorzation header token cannot be handled.");
    }

    // Parse header
    byte[] bytes = Base64.decode(authHeader.substring(6).getBytes());
    String decodedAuthHeader = new String(bytes, "UTF-8");
    // Exactly one colon is accepted. "user:pass" gives two tokens, but a password that contains a
    // colon gives three tokens, and "user:" gives one because split drops trailing empty strings.
    // Both of those are rejected.
    String[] tokens = decodedAuthHeader.split(":");
    if (tokens.length != 2) {
      throw new IllegalArgumentException("The authorization header cannot be parsed");
    }
    UserCredentials callbackCreds = new UserCredentials(tokens[0], tokens[1], null);
    // The silo is derived from the callback user name alone, before any silo-scoped lookup takes
    // place.
    SiloID siloID = NSXConfig.getSiloIDForCallbackUser(callbackCreds.getUserId());
    return new Pair<SiloID, UserCredentials>(siloID, callbackCreds);
  }

  /**
   * Builds and writes to the response the CSV representation of the list of NSX configs.
   *
   * @param nsxConfigs : the list of configs to be exported
   * @param response : the HTTP response
   * @param request : the HTTP request
   *
   * @throws CSVProcessingException when failing to parse an NSX config into a CSV representation of the config
   * @throws IOException when writing the buffer to the response writer fails.
   */
  private void writeCSV(List<NSXConfig> nsxConfigs, HttpServletResponse response, HttpServletRequest request, Locale locale)
      throws IOException, CSVProcessingException {
    response.setContentType("text/plain");
    response.setHeader("Content-Disposition", "attachment; filename=NSXConfigsListingExport.csv");
    response.setLocale(locale);
    // The content type, disposition, locale and encoding are all set before getWriter() is called,
    // so the UTF-8 encoding applies to the writer.
    response.setCharacterEncoding("UTF-8");

    List<NSXConfigDTO> nsxConfigDTOs = new ArrayList<>();
    for (NSXConfig nsxConfig : nsxConfigs) {
      nsxConfigDTOs.add(m_conversionService.convert(nsxConfig, NSXConfigDTO.class));
    }

    CSVBuilder csvBuilder = new CSVBuilder();
    // use the message source to map textual titles
    csvBuilder.buildCSV(NSXConfigDTO.class, nsxConfigDTOs, response.getWriter(), new ICSVColumnNameMapper() {
      @Override
      public String mapColumnName(String columnName) {
        // Column titles come from the message source. A column named "name" looks up the key
        // "admin.nsx.csv.export.title.name" in the response locale.
        return m_messageSource.getMessage(NSXCONFIG_LISTING_CSV_PREFIX + columnName, null, locale);
      }
    });

  }

  /**
   * Process the callback. Will update the NSX configuration automatically for the agents. Each agent will create a site in the
   * config with a default scan configuration.
   * 
   * @param agentFabric
   * @param request
   * @param timeZone The time zone to use.
   * @param config
   */
  private UpdatedAgents processCallback(final EngineFabricAgent agentFabric, final HttpServletRequest request, final TimeZone timeZone,
      final NSXConfig config) throws NSXServiceException {
    List<UpdatedAgent> updatedAgentList = new ArrayList<>();

    // Get the engine manager for management of the scan engines.
    IEngineManager engineManager = m_engineManagerProvider.getEngineManager();

    // Get the NSX connection manager.
    NSXConnectionManager connectionManager = m_nsxService.getNSXConnectionManager();
    // A silo without a connection manager fails the whole callback before any agent is looked at.
    if (connectionManager == null) {
      LoggerConstants.DEFAULT_LOGGER.error("No nsx connection manager has been configured.");
      throw new IllegalStateException("The current silo does not have a nsx connection manager");
    }

    // Process the agents.
    LoggerConstants.DEFAULT_LOGGER.info("Going to process callback for {} agents.", agentFabric.m_agents.size());
    for (EngineAgent agent : agentFabric.m_agents) {
      LoggerConstants.DEFAULT_LOGGER.info("Processing callback information for agent {}", agent.m_agentID);
      // Agents with no initial data are marked WARNING/ENGINE_WAIT and are left out of the
      // returned list.
      if (Strings.isNullOrEmpty(agent.m_initialData)) {
        LoggerConstants.DEFAULT_LOGGER.info("The engine agent {} isn't ready. Has no initial data.", agent.m_agentID);

        // Set the service to wait. The right status is a warning.
        connectionManager.applyServiceStatus(ApplyServiceStatus.ServiceStatus.WARNING, agent.m_agentID, "ENGINE_WAIT",
            "The engine VM is up but the engine application is still initializing.");
      } else {

        // Parse the JSON
        JSONObject jsonObject = (JSONObject) JSONSerializer.toJSON(agent.m_initialData);
        String nseIpAddress = jsonObject.getString("NSE_IP_address");

        // Check to make sure we are dealing with that we trust.
        if (!connectionManager.getConfigID().equals(config.getConfigID())) {
          LoggerConstants.DEFAULT_LOGGER.error("The nsx connection and nsx configuration do not share the same id.");
          throw new IllegalStateException("The nsx connection and nsx configuration do not share the same id");
        }

        // Create the agent if it isn't already set and is ready.
        try {
          if ("enabled".equalsIgnoreCase(agent.m_operationalStatus) && "succeeded".equalsIgnoreCase(agent.m_progressStatus)) {
            String engineName = "EPSEC-" + agent.m_host + "-" + nseIpAddress;
            LoggerConstants.DEFAULT_LOGGER.info("Engine {} at {} and agent {} is ready from nsx", engineName, nseIpAddress, agent.m_agentID);

            // Check if the engine has already been created.
            ScanEngine engine;
            EngineID engineID = null;
            try {
              engineID = m_scanEngineService.getScanEngineID(engineName);
              if (engineID != null) {
                // Status code 65 means the engine is active.
                if (NSC.getEngineInfoService().getScanEngineStatus(engineID) == 65) {
                  LoggerConstants.DEFAULT_LOGGER.info("Engine {} agent {} has already been created and is active (skipping refreshing for contatct...).",
                      engineName, agent.m_agentID);
                  // An engine that is already active is skipped entirely and is not included in
                  // the returned list of updated agents.
                  continue;
                } else {
                  LoggerConstants.DEFAULT_LOGGER.info("Engine {} agent {} exists but status is not active. Will attempt to reach out.", engineName,
                      agent.m_agentID);
                }
              } else {
                LoggerConstants.DEFAULT_LOGGER.info("No pre-exisiting engine exists for engine {} agent {}. Will create an engine and make contact.",
                    engineName, agent.m_agentID);
              }
            } catch (Exception e) {
              LoggerConstants.DEFAULT_LOGGER.debug(e.getMessage());
            }

            // Create the engine and attempt to pair with it (multiple attempts will be made).
            boolean isEngineReady = false;
            // Each failed attempt waits 60 seconds. Thirty attempts can therefore keep one agent
            // busy for about 30 minutes, and agents are handled one after another.
            int maxTries = 30;
            while (maxTries-- > 0) {
              try {

                // First, create the scan engine.
                if (engineID == null) {
                  engine = new ScanEngine();
                  engine.setAddress(nseIpAddress);
                  engine.setName(engineName);
                  engine.setEngineType(ScanEngineType.VMWARE_EPSEC);
                  engineID = m_scanEngineService.createScanEngine(engine);

                  // Update the NSX configuration for tracking. The engine is now tracked for cleanup.
                  m_nsxService.addNSXAgent(config.getConfigID(), agent.m_agentID, engineID);
                  LoggerConstants.DEFAULT_LOGGER.info("Created engine {} agent {} with id value of {}", engineName, agent.m_agentID, engineID);
                }

                // Attempt to make a connection to the engine. Will retry again if this cannot be done.
                LoggerConstants.DEFAULT_LOGGER.info("Refresh the connection to engine {}.", engineName);
                engineManager.refreshScanEngine(m_scanEngineService.getScanEngine(engineID), false, SiloID.DEFAULT_SILO_ID);

                // Set the NSX connection back to valid.
                connectionManager.applyServiceStatus(ApplyServiceStatus.ServiceStatus.UP, agent.m_agentID, null, null);

                // Set that the engine is ready.
                isEngineReady = true;

                break;
              } catch (Exception e) {
                LoggerConstants.DEFAULT_LOGGER.info("The engine {} agent {} doesn't seem to be ready.", engineName, agent.m_agentID);

                // Wait.
                try {
                  Thread.sleep(1000 * 60);
                } catch (InterruptedException ie) {
                  // Nothing
                }
              }
            }

            // Was this engine completely dead?
            if (!isEngineReady) {
              LoggerConstants.DEFAULT_LOGGER.info("The engine {} agent {} was never able to be reached.", engineName, agent.m_agentID);
              LoggerConstants.DEFAULT_LOGGER.info("Engine status will be set to down for the time being.");
              connectionManager.applyServiceStatus(ApplyServiceStatus.ServiceStatus.DOWN, agent.m_agentID, "ENGINE_DOWN",
                  "Was able to create engine agent but not connect to it.");
            } else {
              LoggerConstants.DEFAULT_LOGGER.info("Engine {} agent {} id {} was created and auto-paired.", engineName, agent.m_agentID, engineID);
            }

            // Create the site if the engine was successfully created.
            if (((Integer) engineID.getID()).intValue() > 0) {
              String siteName = createSiteName(agent, engineName, engineID);
              LoggerConstants.DEFAULT_LOGGER.info("Will be creating a site called {} for engine {} agent {}", siteName, engineName, agent.m_agentID);
              Site site = createSite((Integer) engineID.getID(), siteName, timeZone);

              // Automatically add the site's scan configuration to the NSX configuration.
              List<ScanConfig> scanConfigs = site.getScanConfigs();
              // Only the first scan config of the new site is added to the NSX configuration.
              if (scanConfigs != null && !scanConfigs.isEmpty()) {
                config.addScanConfigID(scanConfigs.get(0).getID());
              }
            }

            // Add the updated agent.
            UpdatedAgent updatedAgent = new UpdatedAgent();
            updatedAgent.m_agentID = agent.m_agentID;
            // "Added" is reported for every agent that reaches this point, whether or not the
            // engine could be reached.
            updatedAgent.m_responseString = "Added";
            updatedAgentList.add(updatedAgent);
          } else {
            LoggerConstants.DEFAULT_LOGGER.info("Engine @{} agent {} is not yet ready, the status is {}.", nseIpAddress, agent.m_agentID,
                agent.m_progressStatus);
          }
        } catch (Exception e) {
          connectionManager.applyServiceStatus(ApplyServiceStatus.ServiceStatus.DOWN, agent.m_agentID, "CONSOLE_ERROR",
              "Unable to properly deploy engine due to internal deployment issue.");
          LoggerConstants.DEFAULT_LOGGER.error("Failed to create and auto-pair with the engine {} with error: {}", nseIpAddress, e.getMessage(), e);
        }
      }
    }

    UpdatedAgents updatedAgents = new UpdatedAgents();
    updatedAgents.m_updatedAgents = updatedAgentList;

    // The configuration is written back only when at least one agent was added. An HTTP client
    // error is logged and the agents are still returned, but any other exception propagates.
    if (!updatedAgentList.isEmpty()) {
      for (UpdatedAgent updatedAgent : updatedAgentList) {
        LoggerConstants.DEFAULT_LOGGER.info("Completed engine pairing transaction for: {}", updatedAgent.toString());
      }

      // Update the NSX configuration at this point in time.
      try {
        LoggerConstants.DEFAULT_LOGGER.info("Updating nsx config {} newly created site scan config.", config.getConfigID());
        m_nsxService.updateNSXConfig(config);
      } catch (HttpClientErrorException e) {
        LoggerConstants.DEFAULT_LOGGER.error(
            "Unable to update NSX configuration {} with new scan configs. Double check the nsx have credentials.",
            config.getConfigID(), e);
      }
    }
    return updatedAgents;
  }

  /**
   * Create a site scan using the site service and scan template service.
   * 
   * @param engineId
   * @param siteName
   * @param timeZone
   * @return
   * @throws Exception
   */
  private Site createSite(int engineId, String siteName, TimeZone timeZone) throws Exception {
    Site site = new Site();
    // Each generated site targets only "localhost", which points to the engine's own host, and
    // uses the "full-audit" template.
    site.addScanTarget(new DNSName("localhost"));
    site.setName(siteName);
    BaseScanTemplate template = m_scanTemplateService.getScanTemplate("full-audit");
    ScanConfig scanConfig = new ScanConfig("epsec-full-audit", template, engineId);

    // Start on Saturday of the current week at 12 PM
    Calendar todayMidnight = Calendar.getInstance();
    // The day of week is set within the calendar's current week, so the Saturday picked can fall
    // before or after today depending on the locale's first day of the week.
    todayMidnight.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
    // HOUR 0 combined with AM_PM set to PM gives 12:00 noon, not midnight.
    todayMidnight.set(Calendar.HOUR, 0);
    todayMidnight.set(Calendar.MINUTE, 0);
    todayMidnight.set(Calendar.SECOND, 0);
    todayMidnight.set(Calendar.MILLISECOND, 0);
    todayMidnight.set(Calendar.AM_PM, Calendar.PM);
    DateFormat format = Dates.getDateFormat("yyyyMMdd'T'HHmmssSSS", timeZone);

    LoggerConstants.DEFAULT_LOGGER.info("Time zone is {} ", timeZone);

    Calendar startOn = new GregorianCalendar();
    LoggerConstants.DEFAULT_LOGGER.info("Create site start date and time in millis {} ", todayMidnight.getTimeInMillis());
    // The start instant goes through a format and parse cycle in the caller's time zone using the
    // pattern above, which carries millisecond precision.
    startOn.setTime(format.parse(format.format(todayMidnight.getTime())));

    // Weekly repeater.
    WeeklyRepeater repeater = new WeeklyRepeater(startOn, 1);
    ScanRepeater scanRepeater = new ScanRepeater(repeater);
    scanConfig.schedule().addRepeater(scanRepeater);

    // Add the scan config to the site
    site.addScanConfig(scanConfig);

    // Create the site.
    m_siteService.createSite(site);
    return site;
  }

  /**
   * Create the site's name given the agent information provided.
   * 
   * @param agent
   * @param engineId
   * @param engineName that was used to create the engine.
   * @return
   */
  private String createSiteName(EngineAgent agent, String engineName, EngineID engineId) {
    final StringBuilder siteName = new StringBuilder();
    siteName.append("NSX-");
    // Fallback order is agent name, then agent IP, then engine name with engine ID, then engine ID
    // with a random UUID. For example, the agent name "web vm" gives "NSX-web_vm".
    if (!Strings.isNullOrEmpty(agent.m_agentName)) {
      siteName.append(agent.m_agentName.replace(' ', '_'));
    } else {
      if (!Strings.isNullOrEmpty(agent.m_ipAddress)) {
        siteName.append(agent.m_ipAddress);
      } else {
        if (!Strings.isNullOrEmpty(engineName)) {
          siteName.append(engineName + "_" + engineId);
        } else {
          siteName.append(engineId + "_" + UUID.randomUUID().toString());
        }
      }
    }
    return siteName.toString();
  }
}
