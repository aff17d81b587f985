/*
 * Serves the shared scan credential pages and endpoints: a JSON listing and a CSV export of
 * credential synopses, one credential as XML, saving from posted XML, deleting, and logon tests.
 * The setters inject the services before any request is handled. Both test endpoints build a
 * CredentialInfo, either from request parameters or from a JSON body, and pass it to
 * attemptTransports. That method resolves the target endpoint, runs a first pass through
 * attemptUDP for SNMP services, and then calls testCredentialsHelper to choose an engine and
 * validate the logon. Results are either XML written to a BufferedFormattedWriter or a map with a
 * "success" or "error" key that is returned as JSON.
 */
package com.belbeno.nexpose.nsc.controller;

import com.belbeno.auth.ConversionException;
import com.belbeno.auth.CredentialValidationException;
import com.belbeno.auth.ICredentials;
import com.belbeno.csv.CSVBuilder;
import com.belbeno.csv.CSVProcessingException;
import com.belbeno.csv.ICSVColumnNameMapper;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.jess.credentials.ServiceCategory;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.SessionEndpoint;
import com.belbeno.net.snmp.SNMPv3AuthenticationType;
import com.belbeno.net.snmp.SNMPv3PrivacyType;
import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nex.system.rbac.privilege.PrivilegeID;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.ScanCredentialsException;
import com.belbeno.nexpose.credentials.repo.NoSuchCredentialException;
import com.belbeno.nexpose.credentials.reporting.SharedCredentialSynopsis;
import com.belbeno.nexpose.credentials.service.CredentialInfo;
import com.belbeno.nexpose.credentials.service.IScanCredentialService;
import com.belbeno.nexpose.credentials.service.MultiSiteCredentialExporter;
import com.belbeno.nexpose.credentials.service.MultiSiteCredentialImporter;
import com.belbeno.nexpose.credentials.service.ScanCredentialService;
import com.belbeno.nexpose.credentials.service.ScanCredentialServiceException;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.engine.IEngineInfo;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEnginePool;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.engine.service.ScanEngineServiceException;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.NSEManager;
import com.belbeno.nexpose.nsc.NSEScanManager;
import com.belbeno.nexpose.nsc.controller.dto.CredentialDTO;
import com.belbeno.nexpose.nsc.tomcat.ajax.AjaxException;
import com.belbeno.nexpose.nsc.tomcat.ajax.AjaxObject;
import com.belbeno.nexpose.scan.IEngineCredentialValidator;
import com.belbeno.nexpose.scan.IScanManager;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;

import java.io.IOException;
import java.io.Writer;
import java.security.ProviderException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.xml.sax.SAXException;

@PrivateAPI
public class ScanCredentialController extends BaseTableController
{
  /**
   * Service names, both DTO class names and lowercase names, that trigger the SNMP pre-test in
   * attemptTransports; membership is an exact, case-sensitive match.
   */
  private static final List<String> SNMP = Arrays.asList(new String[]{"SNMPDTO", "SNMPv3DTO", "snmp", "snmpv3"});
  /**
   * The CSV header for a field f is the message key formed from this prefix plus f, resolved in
   * getCSV.
   */
  private static final String CREDENTIAL_LISTING_CSV_PREFIX = "credentials.listing.csv.";
  private IScanCredentialService m_scanCredentialService;
  /**
   * Supplies the silo ID used to list every engine when the selected scan manager is the default
   * engine pool.
   */
  private ISiloIDProvider m_siloIDProvider;
  private CredentialJSONBuilder m_jsonBuilder;
  /**
   * Resolves a site's scan engine when a logon test names a site but no explicit engine.
   */
  private SiteService m_siteService;
  private ScanEngineService m_scanEngineService;
  /**
   * Used only to put the requesting user's ID into the privilege error thrown by testCredentials.
   */
  private IRequestUserProvider m_userProvider;

  public void setRequestUserProvider(IRequestUserProvider requestUserProvider)
  {
    m_userProvider = requestUserProvider;
  }//setRequestUserProvider

  public void setScanEngineService(ScanEngineService scanEngineService)
  {
    this.m_scanEngineService = scanEngineService;
  }

  /**
   * Sets the scan credential service.
   *
   * @param service The scan credential service.
   */
  public void setScanCredentialService(IScanCredentialService service)
  {
    m_scanCredentialService = Objects.requireNonNull(service, "The scan credential service must not be null");
  }//end setScanCredentialService

  /**
   * Sets the site silo id provider.
   *
   * @param provider The site silo id provider
   */
  public void setSiloIDProvider(ISiloIDProvider provider)
  {
    m_siloIDProvider = Objects.requireNonNull(provider, "The silo ID provider must not be null");
  }//end setSiloIDProvider

  /**
   * Sets the credential json builder.
   *
   * @param builder The credential json builder.
   */
  public void setCredentialJSONBuilder(CredentialJSONBuilder builder)
  {
    m_jsonBuilder = Objects.requireNonNull(builder, "The credential json builder must not be null");
  }//end setCredentialJSONBuilder

  /**
   * Sets the site service to assist in determining the scan engine used by the site. This is needed for the key
   * transport test.
   *
   * @param service The site service.
   */
  public void setSiteService(SiteService service)
  {
    m_siteService = Objects.requireNonNull(service, "The site service parameter cannot be null.");
  }//end setSiteService

  /**
   * Returns the page of synopsis credentials.
   *
   * @param request        The http request.
   * @param direction      The direction to sort the records ascending or descending.
   * @param pageSize       The number of records on each page.
   * @param skipRecords    The number of records to skip.
   * @param sortColumnName The column in which to sort the records.
   * @return The JSON response.
   * @throws ScanCredentialServiceException If an error occurs while looking for more results.
   * @throws PrivilegeException             If the user does not have sufficient privileges to complete the action,
   *                                        if appended to the URI.
   */
  @RequestMapping(
      value = "/credential/shared/listing",
      method = RequestMethod.POST
  )
  @ResponseBody
  public String fetchSharedCredentialListing(HttpServletRequest request,
                                             @RequestParam("dir") String direction,
                                             @RequestParam("results") int pageSize,
                                             @RequestParam("startIndex") int skipRecords,
                                             @RequestParam("sort") String sortColumnName,
                                             @RequestParam("table-id") String tableId)
      throws ScanCredentialServiceException, PrivilegeException
  {
    // The null fills the parameter slot that this table does not use; the resulting criteria hold
    // the client's sort column, direction and skip count.
    PageCriteria criteria = buildPageCriteria(direction, pageSize, skipRecords, sortColumnName, null, tableId);

    // The requested page size is kept so the response reports it, even though every row is fetched
    // below.
    int originalPageSize = criteria.getRowsPerPage();

    // Fetch all records in a single page.
    criteria.setRowsPerPage(Integer.MAX_VALUE);

    // Because the row limit is Integer.MAX_VALUE, the returned Page holds every matching synopsis;
    // a request for 25 rows still gets all rows, labelled as 25 per page.
    Page sharedCredentialSynopsis = m_scanCredentialService.getSharedCredentialSynopsis(criteria);

    // Overwrite the reset pageSize value with the original.
    sharedCredentialSynopsis.setRowsPerPage(originalPageSize);

    // json-lib turns the Page's bean properties, including its records, into the JSON object.
    return JSONObject.fromObject(sharedCredentialSynopsis).toString();
  }//end fetchSharedCredentialListing

  /**
   * Returns a CSV representation of the shared credential table.
   *
   * @param request  The http request.
   * @param response The http response.
   * @param locale   The client locale.
   * @throws ScanCredentialServiceException     If an error occurs while looking for more results.
   * @throws PrivilegeException                 If the user does not have sufficient privileges to complete the action.
   * @throws ProviderException                  If the native character set fails to initialize properly.
   * @throws IOException                        If output fails to write to the request outputstream.
   * @throws CSVProcessingException             If errors occur writing to the buffer.
   */
  @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
  @RequestMapping(
      value = "/credential/shared/listing/csv",
      method = {RequestMethod.GET, RequestMethod.HEAD}
  )
  public void getCSV(HttpServletRequest request,
                     HttpServletResponse response,
                     @RequestParam("table-id") String tableId,
                     final Locale locale)
      throws ScanCredentialServiceException, PrivilegeException, ProviderException, IOException, CSVProcessingException
  {
    Writer printWriter = response.getWriter();
    // A single page of Integer.MAX_VALUE rows, so the export contains every shared credential
    // synopsis regardless of table paging.
    PageCriteria criteria = new PageCriteria(Integer.MAX_VALUE, 0L);
    Page sharedCredentialSynopsis = m_scanCredentialService.getSharedCredentialSynopsis(criteria);

    response.setContentType("plain/text");
    // The attachment disposition makes the browser save the body as SharedCredentialExport.csv
    // instead of displaying it.
    response.setHeader("Content-Disposition", "attachment; filename=SharedCredentialExport.csv");
    response.setLocale(locale);
    response.setCharacterEncoding("UTF-8");

    CSVBuilder csvBuilder = new CSVBuilder();
    // Writes one row per SharedCredentialSynopsis record to the response writer; the mapper below
    // supplies each column header.
    csvBuilder.buildCSV(
        SharedCredentialSynopsis.class,
        sharedCredentialSynopsis.getRecords(),
        printWriter,
        new ICSVColumnNameMapper() {
          @Override
          public String mapColumnName(String fieldName) {
            // Headers are localized; a field named "name" becomes the key
            // credentials.listing.csv.name, looked up in the client's locale through the message
            // source inherited from the base controller.
            return m_messageSource.getMessage(CREDENTIAL_LISTING_CSV_PREFIX + fieldName, null, locale);
          }
        });
    // Flushing pushes the buffered CSV rows into the response before the method returns.
    printWriter.flush();
  }//getCSV

  /**
   * Returns the shared credential listing page.
   *
   * @param request The http request.
   * @return The name of the JSP page to redirect to the listing.
   */
  @OverrideTypeRequestMapping
  @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
  @RequestMapping("/credential/listing.jsp")
  public String forwardToListingPage(HttpServletRequest request)
  {
    // The JSP reads the ServiceCategory constants under "logonTypes".
    request.setAttribute("logonTypes", ServiceCategory.values());
    return "credential/listing";
  }//end forwardToListingPage

  /**
   * Returns the shared credential editor page.
   *
   * @param request The http request.
   * @return The name of the JSP page to redirect to the editor.
   */
  @OverrideTypeRequestMapping
  @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
  @RequestMapping("/credential/wizard.jsp")
  public String forwardToEditorPage(HttpServletRequest request, Locale locale) throws ScanEngineServiceException,
      ConversionException
  {
    request.setAttribute("serviceTypes", ServiceCategory.values());
    request.setAttribute("snmpv3AuthenticationType", SNMPv3AuthenticationType.values());
    request.setAttribute("snmpv3PrivacyTypes", SNMPv3PrivacyType.values());
    // The account-type field description is built as a JSON string for the client's locale.
    request.setAttribute("accountTypes", m_jsonBuilder.computeJSONFieldString(locale));
    List<ScanEngine> scanEngines = m_scanEngineService.getScanEngines();

    // remove default pool if not supported
    if (!FeatureSet.getFeatureSet().isNextGenerationEnginePoolSupported()) {
      for (ScanEngine scanEngine : scanEngines) {
        // The pool is found by its exact display name; only the first match is removed.
        if (scanEngine.getName().equals("Default Engine Pool")) {
          scanEngines.remove(scanEngine);
          // Breaking immediately after the removal stops the for-each loop from advancing over the
          // list it has just modified, which would otherwise throw
          // ConcurrentModificationException.
          break;
        }
      }
    }

    // Sorted by name so the engine picker lists engines alphabetically.
    Collections.sort(scanEngines, ScanEngine.NAME_COMPARATOR);
    request.setAttribute("scanEngines", scanEngines);
    // Always set, so the wizard always shows the multi-site warning.
    request.setAttribute("multiSiteWarning", Boolean.TRUE);
    return "credential/wizard";
  }//end forwardToEditorPage

  /**
   * Dumps out the scan credentials for the given credential ID as XML.
   *
   * @param request  http request
   * @param response http response
   * @param credId   scan credential ID.
   * @throws IOException                      If there are I/O problems reading the
   *                                          stream.
   * @throws ScanCredentialServiceException   If unable to fetch the credentials.
   * @throws NoSuchCredentialException        If the credentials with the given ID do not
   *                                          exist.
   */
  @RequestMapping(
      value = "/credential/shared/get",
      method = {RequestMethod.GET, RequestMethod.HEAD}
  )
  public void getCredentials(HttpServletRequest request,
                             HttpServletResponse response,
                             @RequestParam(value = "credid", required = true) Integer credId)
      throws IOException, ScanCredentialServiceException, NoSuchCredentialException
  {
    MultiSiteCredentialExporter exporter = new MultiSiteCredentialExporter();
    // The content type is set before getWriter is called, because the Servlet API only applies the
    // type to a writer obtained afterwards.
    response.setContentType("text/xml");
    cleanCache(response);

    // The exporter loads the credential through the service and writes it as XML straight to the
    // response; an unknown ID surfaces as NoSuchCredentialException.
    exporter.export(m_scanCredentialService, new CredentialID(credId), response.getWriter());
  }//end getCredentials

  /**
   * Saves the shared scan credential.
   *
   * @param request  The HTTP request.
   * @param response The HTTP response.
   * @return The AJAX response.
   */
  @RequestMapping(
      value = "/credential/shared/save",
      method = RequestMethod.POST
  )
  @ResponseBody
  public AjaxObject saveCredentials(HttpServletRequest request, HttpServletResponse response) throws AjaxException
  {
    try {
      MultiSiteCredentialImporter multiSiteCredentialImporter = new MultiSiteCredentialImporter();
      // The request body must hold the credential XML; buildCredential can only run after parse
      // has read it.
      multiSiteCredentialImporter.parse(request.getReader());
      Credential credential = multiSiteCredentialImporter.buildCredential();
      CredentialID id = credential.getID();

      // NEW_ID marks a credential that is not stored yet, so it is created; any other ID is an
      // update, and an unknown ID raises NoSuchCredentialException.
      if (CredentialID.NEW_ID.equals(id)) {
        m_scanCredentialService.createSharedCredential(credential);
      }//endif
      else {
        m_scanCredentialService.updateSharedCredential(credential);
      }//end else
    }//end try
    catch (NoSuchCredentialException e) {
      // A missing credential gets its own message key so the client can tell it apart from the
      // generic save failure below.
      throw new AjaxException("credentials.save.dontexist", null, e);
    }
    catch (IOException | SAXException | ScanCredentialServiceException | CredentialValidationException e) {
      throw new AjaxException("credentials.save.error", null, e);
    }//end catch

    // Return the successful response.
    AjaxObject output = new AjaxObject();
    // The success object is only reached when neither the create nor the update threw.
    output.setSuccess(true);
    return output;
  }//end saveCredentials

  /**
   * Deletes the specified scan credential.
   *
   * @param request  The HTTP request.
   * @param response The HTTP response.
   * @param credId   The credential ID.
   * @return The HTTP response.
   * @throws ScanCredentialServiceException If an error occurs while fetching the credential.
   * @throws NoSuchCredentialException      If the credential does not exist.
   */
  @RequestMapping(
      value = "/credential/shared/delete",
      method = RequestMethod.POST
  )
  @ResponseBody
  public String deleteSharedCredential(HttpServletRequest request,
                                       HttpServletResponse response,
                                       @RequestParam(value = "credid", required = true) Integer credId)
      throws ScanCredentialServiceException, NoSuchCredentialException
  {
    // The body is the literal "true"; failures propagate as exceptions instead of a false body.
    m_scanCredentialService.deleteSharedCredentials(new CredentialID(credId));
    return "true";
  }//end deleteSharedCredential

  /**
   * In response to the ajax, perform a series of logon attempts, returning the connection attempts.
   *
   * @throws IOException                    due to a network or data communications issues.
   * @throws ScanCredentialsException       due to trouble getting the credentials
   * @throws ScanCredentialServiceException due to an error during the test.
   */
  @RequestMapping(value = "/credential/shared/test", method = RequestMethod.POST)
  @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
  public void testSharedCredentials(HttpServletRequest request, HttpServletResponse response, Locale locale,
                                    @RequestParam("sc_creds_svc") String serviceName,
                                    @RequestParam("engineid") int engineId,
                                    @RequestParam(value = "siteid", defaultValue = "-1") int siteId)
      throws IOException, ScanCredentialsException, ScanCredentialServiceException
  {
    // XML mode makes attemptTransports and the helpers append the result attributes and elements
    // to the writer.
    ScanCredentialService.ResponseType out = ScanCredentialService.ResponseType.XML;

    // A parameter that is missing altogether is rejected by the required @RequestParam; this check
    // catches one that is present but empty.
    if (0 == serviceName.length()) {
      throw new IllegalArgumentException("Missing param sc_creds_svc");
    }

    CredentialInfo info = new CredentialInfo();
    info.setService(serviceName);
    info.setEngineID(engineId);
    // The siteid default of -1, like an engineid of -1, means "none" to testCredentialsHelper,
    // which then falls back to the default engine.
    info.setSiteID(siteId);
    info.setDatabase(request.getParameter("sc_creds_database"));
    info.setUserName(request.getParameter("sc_creds_uname"));
    info.setPassword(request.getParameter("sc_creds_password"));
    info.setPrivilegeElevationUserName(request.getParameter("sc_creds_privilegeelevationusername"));
    info.setPrivilegeElevationPassword(request.getParameter("sc_creds_privilegeelevationpassword"));
    info.setPrivilegeElevationType(request.getParameter("sc_creds_privilegeelevationtype"));
    info.setPemkey(request.getParameter("sc_creds_pemkey"));
    info.setSnmpv3AuthType(request.getParameter("sc_creds_snmpv3authtype"));
    info.setSnmpv3PrivType(request.getParameter("sc_creds_snmpv3privtype"));
    info.setSnmpv3PrivPassword(request.getParameter("sc_creds_snmpv3privpassword"));
    info.setDev(request.getParameter("sc_creds_dev"));
    // parseInt throws NumberFormatException when sc_creds_port is absent or not numeric, before
    // any output is written.
    info.setPort(Integer.parseInt(request.getParameter("sc_creds_port")));
    info.setDomain(request.getParameter("sc_creds_domain"));

    response.setContentType("text/xml");
    BufferedFormattedWriter writer = new BufferedFormattedWriter(response.getWriter());

    // The start tag is left open; attemptTransports or its helpers complete it with success="1">
    // or with success="0"> followed by an Error element.
    writer.write("<TestAdminCredentialsResult");
    attemptTransports(info, locale, writer, out);
    writer.write("</TestAdminCredentialsResult>\n");
    // Closing flushes the buffered XML to the response writer.
    writer.close();
  }//end testSharedCredentials

  /**
   * JSON counterpart of testSharedCredentials; the credential fields arrive as a request-body DTO,
   * and the returned map becomes the JSON response.
   */
  @RequestMapping(value = "/credential/test", method = RequestMethod.POST)
  @ResponseBody
  public Map<String, String> testCredentials(Locale locale, @RequestBody CredentialDTO credentialDTO)
      throws IOException, SQLException, ScanCredentialsException, ScanCredentialServiceException
  {
    Map<String, String> jsonResponse = new HashMap<>();
    ScanCredentialService.ResponseType out = ScanCredentialService.ResponseType.JSON;

    // Responds with an error if the provided data to test the credentials does not exist.
    if (credentialDTO == null) {
      LoggerConstants.DEFAULT_LOGGER.info("Error validating credentials: Required information missing.");
      jsonResponse.put("error", "Required information missing.");
      return jsonResponse;
    }

    // The site from the DTO decides which site's credential-test privilege is checked.
    SiteID siteID = new SiteID(credentialDTO.getSiteID());

    // Return an error if the user does not have the privilege to test credentials.
    if (!m_scanCredentialService.hasTestSiteCredentialPrivilege(siteID)) {
      throw new PrivilegeException("User ID " + m_userProvider.getUser().getUserID()
          + " does not have privilege " + PrivilegeID.CONFIGURE_SITE_SCAN_CREDENTIALS);
    }

    // The writer is null because JSON mode never writes to it; all results travel in the returned
    // map.
    return attemptTransports(CredentialDTOToCredentialInfo(credentialDTO), locale, null, out);
  }

  /**
   * Returns a map holding "success" or "error". In XML mode it also completes the open root tag.
   * Every Throwable is caught and turned into an error entry, so callers see a failure only
   * through the map or the XML.
   */
  public Map<String, String> attemptTransports(CredentialInfo info, Locale locale,
                                               BufferedFormattedWriter writer, ScanCredentialService.ResponseType out)
      throws IOException
  {
    // Declared outside the try so the catch block can log the endpoint when it was resolved, or
    // log without it when resolution failed.
    ISessionEndpoint endpoint = null;
    Map<String, String> jsonResponse = new HashMap<>();

    try {
      try {
        endpoint = m_scanCredentialService.getEndpoint(info);

        // If connecting to an SNMP service, perform an initial test over UDP to ensure SNMP
        // has been enabled.
        if (SNMP.contains(info.getService())) {
          // A non-empty map without "error" here means the SNMP pass already succeeded, so the
          // main test below is skipped.
          jsonResponse = attemptUDP(info, locale, writer, out, endpoint);
        }
      } catch (ScanCredentialServiceException e) {
        // The service's exception message is used as a message key and replaced by its localized
        // text; the outer catch then reports it.
        throw new ScanCredentialServiceException(m_messageSource.getMessage(e.getMessage(), null, locale));
      }

      // Runs the main test when there was no SNMP pass (an empty map) or the pass reported an
      // error; for "snmp" with a failed first pass, the new result replaces the earlier error
      // entry.
      if (jsonResponse.isEmpty() || jsonResponse.containsKey("error")) {
        jsonResponse = testCredentialsHelper(info, locale, writer, out, endpoint);
      }
    } catch (Throwable e) {
      // Report any failure as an error in the response.
      String logonTestFailed = convertMsgToString(e);
      // In XML mode the failure closes the open start tag with success="0" and adds an escaped
      // Error element; JSON mode relies on the map alone.
      if (out == ScanCredentialService.ResponseType.XML) {
        writer.write(" success=\"0\">\n");
        writer.write("<Error>");
        writer.writeEscaped(logonTestFailed);
        writer.write("</Error>\n");
      }
      // generateLogs adds the "error" entry to the map that is returned below.
      generateLogs(endpoint, logonTestFailed, jsonResponse);
    }

    return jsonResponse;
  }

  /**
   * Repeats the main test against a new endpoint with the same network node and port and 17 as the
   * third argument. Only RuntimeExceptions become an "error" entry here; checked exceptions
   * propagate to attemptTransports.
   */
  private Map<String, String> attemptUDP(CredentialInfo info, Locale locale, BufferedFormattedWriter writer,
                                         ScanCredentialService.ResponseType out, ISessionEndpoint endpoint)
      throws ScanCredentialsException, IOException, ScanCredentialServiceException
  {
    Map<String, String> jsonResponse = new HashMap<>();
    try {
      jsonResponse = testCredentialsHelper(info, locale, writer, out,
          new SessionEndpoint(endpoint.getNetworkNode(), endpoint.getPort(), 17));
    } catch (RuntimeException e) {
      String logonTestFailed = convertMsgToString(e);
      generateLogs(endpoint, logonTestFailed, jsonResponse);
    }
    return jsonResponse;
  }

  /**
   * Engine choice runs in order: the explicit engine ID, then the site's engine, then the default
   * engine. The default engine pool tries its non-hosted engines one by one, and a single
   * successful validation is enough. It returns a map with "success" set to "true" and writes
   * success="1"> in XML mode; every failure is thrown.
   */
  public Map<String, String> testCredentialsHelper(CredentialInfo info, Locale locale, BufferedFormattedWriter writer,
                                                   ScanCredentialService.ResponseType out, ISessionEndpoint endpoint)
      throws IOException, ScanCredentialsException, ScanCredentialServiceException
  {
    Map<String, String> jsonResponse = new HashMap<>();
    ICredentials credentials;
    try {
      credentials = m_scanCredentialService.getCredentials(info);
    }//end try
    catch (ScanCredentialServiceException e) {
      // As in attemptTransports, the service's message is treated as a message key and localized.
      throw new ScanCredentialServiceException(m_messageSource.getMessage(e.getMessage(), null, locale));
    }
    catch (IOException e) {
      // An IOException while building credentials is reported as a public-key parse failure, with
      // the original message appended after a colon.
      throw new ScanCredentialServiceException(
          m_messageSource.getMessage("credential.sshPubKeyParseFailure", null, locale) + ": " + e.getMessage());
    }//end catch

    IScanManager scanManager = null;
    IEngineCredentialValidator credentialValidator;
    EngineID engineID = null;
    int tmpEngineID = info.getEngineID();
    int siteId = info.getSiteID();
    // The service's type name tells the validator which kind of logon to attempt.
    String type = m_scanCredentialService.getService(info.getService()).getTypeName();

    // -1 is the sentinel for "no explicit engine", matching the default used by the request
    // endpoint.
    if (tmpEngineID != -1) { // explicit engine
      engineID = m_scanEngineService.getScanEngine(tmpEngineID, true).getEngineID();
    } else if (siteId != -1) { // site
      ScanEngine e = m_siteService.getScanEngine(new SiteID(siteId));
      // A site without an engine leaves engineID null, which sends the test to the default engine
      // below.
      engineID = (null == e) ? null : e.getEngineID();
    }//end else

    if (engineID != null) {
      scanManager = getNSEScanManager().getScanManager(engineID);
    }

    if (scanManager == null) {
      scanManager = getNSEScanManager().getDefaultNSE();
    }//end if

    // The validator is looked up by engineID, which is null when the default engine was chosen as
    // a fallback.
    credentialValidator = getNSEScanManager().getEngineCredentialValidator(engineID);
    if (scanManager != null && credentialValidator != null) {
      // For the default pool, each engine in the silo is tried in turn; success is set by the
      // first engine that validates the logon.
      if (scanManager instanceof ScanEnginePool && ((ScanEnginePool) scanManager).isDefaultEnginePool()) {
        Set<NSEScanManager> nseSet = getNSEScanManager().getAllScanEngines(m_siloIDProvider.getID());
        boolean success = false;

        for (NSEScanManager pooledScanManager : nseSet) {
          IEngineInfo engineInfo = pooledScanManager;
          // Each pooled NSEScanManager acts both as the engine info and as the validator for its
          // own attempt.
          credentialValidator = pooledScanManager;

          //Skip pooled ScanEngine instances that is selected if is the hosted scan engine to avoid credential test failure.
          if (engineInfo.isHostedScanEngine()) {
            continue;
          }

          try {
            // attempt authentication with an engine in the pool; a rejected login ends the test
            if (!credentialValidator.validateCredentials(type, endpoint, credentials)) {
              throw new ScanCredentialServiceException("Login failed");
            }//endif

            // report successful authentication using any engine in the pool
            jsonResponse.put("success", "true");
            if (out == ScanCredentialService.ResponseType.XML) {
              writer.write(" success=\"1\">\n");
            }//endif
            success = true;

            // The first successful engine ends the search, so success="1" is written only once.
            break;

            // an engine test which returns
            // "org.springframework.oxm.UnmarshallingFailureException: Couldn't unmarshal object; nested exception is
            // org.exolab.castor.xml.UnmarshalException: org.xml.sax.SAXParseException: XML document structures
            // must start and end within the same entity.;" is a dead scan engine.  Log and swallow the exception
            // to allow authentication attempts for other engines to resume.
          }//end try
          catch (IOException e) {
            // An I/O failure marks the engine as unreachable; the loop moves on to the next pooled
            // engine.
            LoggerConstants.DEFAULT_LOGGER.info("Detected dead engine {} in the default scan engine pool.",
                pooledScanManager.getScanEngineName());
          }//end catch
          // when the engine fails to use the service facade with a 'Scan target unavailable' exception, be forgiving
          // and resume login attempts with other pooled engines.
          catch (RuntimeException e) {
            // Only this exact message is tolerated; any other runtime failure is rethrown and ends
            // the whole test.
            if ("Scan target unavailable".equals(e.getMessage())) {
              LoggerConstants.DEFAULT_LOGGER
                  .info("Validation failed on engine : {} of default scan engine pool : {}",
                      engineInfo.getScanEngineName(), e.getMessage());
            }//endif
            else {
              throw e;
            }//end else
          }//end catch
        }//end for

        // Reached when every pooled engine was hosted, unreachable or unable to reach the target,
        // for example a pool that contains only hosted engines.
        if (!success) {
          final String address = endpoint.getNetworkNode().getAddress().toString();
          throw new ScanCredentialServiceException("No engines in the pool could connect to "
              + address + " to authenticate the provided credentials. "
              + "Verify that engines in the pool are online and that " + address + " is online and accessible.");
        }
      }//endif
      else {
        if (credentialValidator == null ||
            (!credentialValidator.validateCredentials(type, endpoint, credentials))) {
          throw new ScanCredentialServiceException("Login failed");
        }//endif
        jsonResponse.put("success", "true");
        if (out == ScanCredentialService.ResponseType.XML) {
          writer.write(" success=\"1\">\n");
        }
      }
    } else {
      // Reached when no scan manager or no validator could be found; engineID prints as null when
      // no engine was resolved.
      throw new ScanCredentialServiceException(
          "The scan engine " + engineID + " for site " + siteId + " could not be accessed");
    }
    return jsonResponse;
  }

  /**
   * Prefers the exception message and falls back to toString when the message is null or empty;
   * for example, a NullPointerException without a message yields "java.lang.NullPointerException".
   */
  private String convertMsgToString(Throwable e) {
    String logonTestFailed = e.getMessage();
    if (logonTestFailed == null || logonTestFailed.length() == 0) {
      logonTestFailed = e.toString();
    }
    return logonTestFailed;
  }

  private void generateLogs(ISessionEndpoint endpoint, String logonTestFailed, Map<String, String> jsonResponse) {
    if (endpoint != null) {
      LoggerConstants.DEFAULT_LOGGER.info(
          "Error validating credentials against " + endpoint, logonTestFailed);
    }//endif
    else {
      LoggerConstants.DEFAULT_LOGGER.info("Error validating credentials", logonTestFailed);
    }//end else
    // The given map is changed in place, so callers that keep their own reference see the "error"
    // entry.
    jsonResponse.put("error", logonTestFailed);
  }

  /**
   * Returns a reference to the underlying service.
   *
   * @return A reference to the underlying service.
   */
  protected NSEManager getNSEScanManager()
  {
    // Protected so that subclasses can supply a different NSEManager than the static NSC one.
    return NSC.getScanManager();
  }

  /**
   * Copies every DTO field into a CredentialInfo; the port is already numeric here, so no parsing
   * is needed, unlike in the request-parameter path.
   */
  private CredentialInfo CredentialDTOToCredentialInfo(CredentialDTO credentialDTO) {
    CredentialInfo credentialInfo = new CredentialInfo();
    credentialInfo.setDatabase(credentialDTO.getDatabase());
    credentialInfo.setUserName(credentialDTO.getUserName());
    credentialInfo.setPassword(credentialDTO.getPassword());
    credentialInfo.setPrivilegeElevationUserName(credentialDTO.getPrivilegeElevationUserName());
    credentialInfo.setPrivilegeElevationPassword(credentialDTO.getPrivilegeElevationPassword());
    credentialInfo.setPrivilegeElevationType(credentialDTO.getPrivilegeElevationType());
    credentialInfo.setPemkey(credentialDTO.getPemkey());
    credentialInfo.setSnmpv3AuthType(credentialDTO.getSnmpv3AuthType());
    credentialInfo.setSnmpv3PrivType(credentialDTO.getSnmpv3PrivType());
    credentialInfo.setSnmpv3PrivPassword(credentialDTO.getSnmpv3PrivPassword());
    credentialInfo.setDev(credentialDTO.getDev());
    credentialInfo.setPort(credentialDTO.getPort());
    credentialInfo.setSiteID(credentialDTO.getSiteID());
    credentialInfo.setEngineID(credentialDTO.getEngineID());
    credentialInfo.setService(credentialDTO.getService());
    credentialInfo.setDomain(credentialDTO.getDomain());
    return credentialInfo;

  }
}//end class
