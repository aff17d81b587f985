/*
 * Serves the scan engine and engine pool administration screens and their JSON and XML endpoints.
 * Setters inject the collaborators, and each handler delegates to ScanEngineService, SiteService,
 * the engine manager and the license manager. Results are turned into DTOs or EnginePoolConfigItem
 * and PooledEngineConfigItem objects through the ConversionService or by hand. Listings filter out
 * the default pool, unlicensed names, AWS restricted engines or hosted and local engines,
 * depending on the endpoint. Status labels come from message keys built as "engines." + status
 * code + ".status". Failures are answered inside handlers (400, 404, 406 or 500 with a message, or
 * an XML error) or by the two exception handlers, one for each of the two distinct
 * ScanEngineServiceException types.
 */
package com.belbeno.nexpose.nsc.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.belbeno.contracts.Contracts;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.RequestUserIDProvider;
import com.belbeno.nexpose.engine.EngineNotFoundException;
import com.belbeno.nexpose.engine.IEngineManager;
import com.belbeno.nexpose.engine.IEngineManagerProvider;
import com.belbeno.nexpose.engine.NotAnEngineException;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEnginePool;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.engine.ScanEngineType;
import com.belbeno.nexpose.engine.service.ScanEngineServiceException;
import com.belbeno.nexpose.license.NexposeLicenseManager;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.NSEManager;
import com.belbeno.nexpose.nsc.controller.dto.ScanEngineActivityDTO;
import com.belbeno.nexpose.nsc.controller.dto.ScanEngineDTO;
import com.belbeno.nexpose.nsc.controller.dto.ScanEnginePoolDTO;
import com.belbeno.nexpose.nsc.http.dyntable.ScanEngineActivityExporter;
import com.belbeno.nexpose.nsc.http.dyntable.ScanEngineSynopsisExporter;
import com.belbeno.nexpose.nsc.oem.OEMConfigProvider;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scan.IScanManager;
import com.belbeno.nexpose.scan.ScanEngineExporter;
import com.belbeno.nexpose.scan.ScanEngineImporter;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.service.SiteServiceException;
import com.belbeno.nexpose.vmware.nsx.NSXServiceException;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.TypeMismatchException;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.convert.ConversionService;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Handles scan engine and pool administration for whichever user and silo the providers report for
 * each request; the fields hold only injected collaborators, and the Objects.requireNonNull
 * setters throw NullPointerException on null, so a missing dependency fails at wiring time instead
 * of in a handler.
 */
@PrivateAPI
public class ScanEngineController extends BaseTableController {

   private ScanEngineService m_scanEngineService;

   /**
    * Performs the conversions ScanEngine to ScanEngineDTO, ScanEnginePool to ScanEnginePoolDTO and
    * EnginePoolConfigItem to ScanEngine used by the handlers below.
    */
   private ConversionService m_conversionService;

   private ISiloIDProvider m_siloIDProvider;

   /**
    * Supplies the request user whose integer ID forwardEnginePool uses to load the privileges it
    * exposes to the pool page.
    */
   private IRequestUserProvider m_requestUserProvider;

   private ObjectMapper m_objectMapper;

   private ScanService m_scanService;

   private SiteService m_siteService;

   private IEngineManagerProvider m_engineManagerProvider;

   /**
    * Supplies the current user ID for the privilege checks in getEnginesAndPools and
    * getEnginesAndPoolsForSchedule, as a separate source from m_requestUserProvider.
    */
   private RequestUserIDProvider m_userIDProvider;

   /**
    * Answers the site-level and global privilege questions that decide which engines the selection
    * endpoints offer.
    */
   private UserPrivilegeRepository m_userPrivilegeRepository;

   private OEMConfigProvider m_oemConfigProvider;

   private ErrorCodeExceptionHandler m_errorCodeExceptionHandler;

   /**
    * Checked by engine or pool name, never by ID, to hide unlicensed entries from listings.
    */
   private NexposeLicenseManager m_LicenseManager;

   public void setScanEngineService(ScanEngineService scanEngineService) {
      this.m_scanEngineService = Objects.requireNonNull(scanEngineService, "The scanEngineService parameter cannot be null");
   }

   public void setConversionService(ConversionService conversionService) {
      this.m_conversionService = Objects.requireNonNull(conversionService, "The conversionService parameter cannot be null");
   }

   public void setSiloIDProvider(ISiloIDProvider siloIDProvider) {
      this.m_siloIDProvider = Objects.requireNonNull(siloIDProvider, "The siloIDProvider parameter cannot be null");
   }

   public void setRequestUserProvider(IRequestUserProvider requestUserProvider) {
      // The cast is needed because the value returned by Contracts.nonNullValue is not typed as
      // IRequestUserProvider; the same holds for the ObjectMapper setter below.
      this.m_requestUserProvider = (IRequestUserProvider) Contracts.nonNullValue(requestUserProvider, "request user provider");
   }

   public void setObjectMapper(ObjectMapper objectMapper) {
      this.m_objectMapper = (ObjectMapper) Contracts.nonNullValue(objectMapper, "object mapper");
   }

   public void setScanService(ScanService scanService) {
      this.m_scanService = Objects.requireNonNull(scanService, "The scan service parameter cannot be null.");
   }

   public void setSiteService(SiteService siteService) {
      this.m_siteService = Objects.requireNonNull(siteService, "The site service parameter cannot be null.");
   }

   public void setEngineManagerProvider(IEngineManagerProvider engineManagerProvider) {
      this.m_engineManagerProvider = Objects.requireNonNull(engineManagerProvider, "The engineManagerProvider parameter cannot be null");
   }

   public void setUserIDProvider(RequestUserIDProvider userIDProvider) {
      this.m_userIDProvider = Objects.requireNonNull(userIDProvider, "The request user id provider cannot be null");
   }

   public void setUserPrivilegeRepository(UserPrivilegeRepository userPrivilegeRepository) {
      this.m_userPrivilegeRepository = Objects.requireNonNull(userPrivilegeRepository, "The user privilege repository cannot null");
   }

   public void setOemConfigProvider(OEMConfigProvider oemConfigProvider) {
      this.m_oemConfigProvider = Objects.requireNonNull(oemConfigProvider, "The OEMConfig provider must not be null.");
   }

   public void setErrorCodeExceptionHandler(ErrorCodeExceptionHandler errorCodeExceptionHandler) {
      this.m_errorCodeExceptionHandler = Objects.requireNonNull(errorCodeExceptionHandler, "The error code exception handler parameter cannot be null");
   }

   public void setNscLicenseManager(NexposeLicenseManager licenseManager) {
      m_LicenseManager = Objects.requireNonNull(licenseManager, "The NSC License Manager cannot be null");
   }


   /**
    * Forwards the request to the Scan Engine Pool page, exposing the current user's privileges as JSON.
    * <p>
    * Handles {@code HTTP GET} and {@code HTTP HEAD} requests.
    * <p>
    * @param request The HTTP servlet request
    * @return The view name of the resource to be forwarded
    * @throws JsonProcessingException If user privileges cannot be serialized
    */
   @OverrideTypeRequestMapping
   @RequestMapping(value = "/admin/engine/pool.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
   public String forwardEnginePool(final HttpServletRequest request) throws JsonProcessingException {
      // The user ID object is cast to Integer, so a non-Integer ID would fail here with
      // ClassCastException before any attribute is set.
      final int userId = (Integer) m_requestUserProvider.getUser().getID().getID();
      // The privileges reach the JSP as a JSON string in the "privileges" request attribute, so
      // the page script can read them without a further request.
      request.setAttribute("privileges",
                           m_objectMapper.writeValueAsString(m_userService.getUserPrivileges(new UserID(userId))));

      return "admin/enginepool";

   }

   /**
    * Forwards the request to the scan engine configuration page.
    *
    * @param request  The HTTP Servlet Request
    * @param engineID The ID of the scan engine to configure, or -1 for a new engine
    * @return The view name of the resource to be forwarded
    */
   @OverrideTypeRequestMapping
   @RequestMapping(value = "/admin/engine/config.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
   @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
   public String forwardEngineConfig(final HttpServletRequest request,
                                     @RequestParam(value = "engineID", defaultValue = "-1") final Integer engineID) {
      request.setAttribute("productName", NSC.getOEMConfig().getProductName());
      // An engineID of -1 (the default when the parameter is absent) is scoped to SILO and reports
      // isNewScanEngine, so the page opens empty; for example engineID=5 instead loads engine 5
      // and exposes its ID and name.
      final EngineID id = new EngineID(MultiTenancyScope.SILO, engineID);
      if (id.isNewScanEngine()) {
         request.setAttribute("newEngine", true);
      } else {
         // Only existing engines are looked up; the page needs their name, while a new engine has
         // nothing to load.
         final ScanEngine scanEngine = m_scanEngineService.getScanEngine(id);
         request.setAttribute("engineID", engineID);
         request.setAttribute("engineName", scanEngine.getName());
         request.setAttribute("newEngine", false);
      }
      return "admin/scan-engine-config";
   }

   /**
    * Writes the scan engine synopsis table as XML.
    */
   @RequestMapping(value = "/engines/dyntable", method = { RequestMethod.GET, RequestMethod.HEAD })
   public void dynTableScanEngines(HttpServletRequest request, HttpServletResponse response,
                                   @RequestParam(value = "tableID") final String tableID,
                                   @RequestParam(value = "hideEpSECEngine", required = false) Boolean hideEpSECEngine,
                                   @RequestParam(value = "hidePools", required = false) Boolean hidePools) throws IOException,
         ScanEngineServiceException {
      // Optional Boolean parameters arrive as null when absent; defaulting them to false keeps the
      // export call below from unboxing null.
      if (hideEpSECEngine == null) {
         hideEpSECEngine = false;
      }
      if (hidePools == null) {
         hidePools = false;
      }
      final ScanEngineSynopsisExporter exporter = new ScanEngineSynopsisExporter();
      // The XML content type is set before the writer is taken from the response, so the container
      // applies it to the written table.
      response.setContentType("text/xml");
      exporter.export(new BufferedFormattedWriter(response.getWriter()), tableID, hideEpSECEngine, hidePools);
   }

   /**
    * Handles the ScanEngineServiceException imported from the service package, which is a
    * different type from the fully qualified one handled at the end of the class. An IOException
    * cause is logged and forwarded as a 500 carrying that cause's localized message; every other
    * cause goes to the generic internal server error handling.
    */
   @ExceptionHandler(value = ScanEngineServiceException.class)
   public void ScanEngineServiceException(ScanEngineServiceException exception, HttpServletRequest servletRequest,
                                          HttpServletResponse servletResponse, Locale locale) throws IOException, ServletException {
      if (exception.getCause() instanceof IOException) {
         LoggerConstants.DEFAULT_LOGGER.warn("Encountered an internal server error while processing request for resource {}", servletRequest.getRequestURI(), exception);
         forwardError(servletRequest, servletResponse, HttpStatus.INTERNAL_SERVER_ERROR, exception, exception.getCause().getLocalizedMessage());
      } else {
         handleInternalServerError(servletRequest, servletResponse, exception, locale);
      }
   }

   @RequestMapping(value = "/engines/{id}", method = { RequestMethod.GET, RequestMethod.HEAD })
   @ResponseBody
   public EnginePoolConfigItem getScanEngine(@PathVariable("id") int engineId) {
      // The status text is resolved for the request locale from the engine's status code, and
      // fieldsEditable is copied only for STANDARD engines, so other types keep the item's
      // default.
      ScanEngine scanEngine = m_scanEngineService.getScanEngine(engineId, false);
      EnginePoolConfigItem configItem = new EnginePoolConfigItem(scanEngine);
      configItem.setStatus(m_messageSource.getMessage("engines." + scanEngine.getStatusCode() + ".status",
                                                      null,
                                                      LocaleContextHolder.getLocale()));
      if (scanEngine.getEngineType() == ScanEngineType.STANDARD) {
         configItem.setFieldsEditable(scanEngine.isFieldsEditable());
      }
      // Only the keys of the engine's site map are returned, as a new list detached from the
      // engine.
      configItem.setSites(new ArrayList<>(scanEngine.getSites().keySet()));
      return configItem;
   }

   @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
   @RequestMapping(value = "/engines/refresh", method = RequestMethod.POST)
   @ResponseBody
   public String refreshAllScanEngines(Locale locale, HttpServletResponse response) throws ScanEngineServiceException {
      NSEManager scanManager = NSC.getScanManager();
      // The service returns a map from each engine that failed to refresh to its error text; an
      // empty map means every engine refreshed.
      Map<EngineID, String> failedEngines = m_scanEngineService.refreshAllScanEngines(scanManager, locale);
      // Any failure makes the whole call answer 400; for example two failures "timeout" and
      // "refused" produce the main message followed by "timeout; refused".
      if (!failedEngines.isEmpty()) {
         response.setStatus(400);
         String failMessage = m_messageSource.getMessage("engines.refresh.all.fail.mainMessage", null, locale);
         return getAllFailedEnginesMessages(failedEngines, failMessage);
      }
      // success

      String successMessage = m_messageSource.getMessage("engines.refresh.all.success", null, locale);
      return successMessage;
   }

   @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
   @RequestMapping(value = "/engine/{id}", method = RequestMethod.POST)
   @ResponseBody
   public String refreshScanEngine(HttpServletRequest request, HttpServletResponse response, @PathVariable("id") int engineId,
                                   @RequestParam(value = "refresh", defaultValue = "false") boolean refresh,
                                   Locale locale) throws IOException, ScanEngineServiceException, InvocationTargetException {
      // With refresh=false nothing is contacted and the method falls through to return "true".
      if (refresh) {
         final SiloID targetSiloID = m_siloIDProvider.getID();
         NSEManager scanManager = NSC.getScanManager();
         if (scanManager instanceof NSEManager) {
            NSEManager nseManager = (NSEManager) scanManager;
            ScanEngine scanEngine = m_scanEngineService.getScanEngine(engineId, false);
            try {
               // Virtual engines cannot be refreshed; the exception thrown here is caught by the
               // Throwable catch below and answered as a 500 with its localized text.
               if (scanEngine.isVirtual()) {
                  throw new IllegalArgumentException(m_messageSource.getMessage("engine.refresh.virtual.exception",
                                                                                new Object[] { scanEngine.getName() },
                                                                                locale));
               }
               // Refreshes only the engine named in the path, targeting the silo taken from
               // m_siloIDProvider at the start of this request.
               nseManager.refreshScanEngine(scanEngine, false, targetSiloID);
               response.setStatus(200);
            } catch (Throwable cause) {
               // Builds, for example, "Cannot refresh scan engine (Engine A): connection refused",
               // falling back to the exception's toString when it has no message.
               StringBuilder msg = new StringBuilder("Cannot refresh scan engine");
               if (scanEngine != null) {
                  msg.append(" (").append(scanEngine.getName()).append("): ");
                  String causeMsg = cause.getMessage();
                  msg.append(causeMsg == null ? cause.toString() : causeMsg);
                  response.setStatus(500);
                  return msg.toString();
               }
            }
         }
      }
      // Returned both on a successful refresh and when no refresh was requested.
      return "true";
   }

   @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
   @RequestMapping(value = "/engines", method = RequestMethod.POST)
   @ResponseBody
   public Page<ScanEngineDTO> getEngines() throws NSXServiceException, ScanEngineServiceException {
      //building stub PageCriteria
      final LinkedHashMap columnPreferences = new LinkedHashMap<>();
      // A page size of Integer.MAX_VALUE at offset 0 with empty column preferences puts the whole
      // filtered list on one page, so the client gets everything in a single response.
      PageCriteria pageCriteria = new PageCriteria(Integer.MAX_VALUE, 0);
      pageCriteria.setColumnPreferences(columnPreferences);

      List<ScanEngine> scanEngines = m_scanEngineService.getScanEngines();
      List<ScanEngineDTO> scanEngineDTOs = new ArrayList<>();
      // An engine is listed only when it is not the default pool by name, is not of type POOL, and
      // its name is licensed.
      for (ScanEngine scanEngine : scanEngines) {
         // the default pool is not listed
         if (!"Default Engine Pool".equals(scanEngine.getName())) {
            if (scanEngine.getEngineType() != ScanEngineType.POOL) {
               if (m_LicenseManager.isLicensedEngine(scanEngine.getName())) {
                  scanEngineDTOs.add(m_conversionService.convert(scanEngine, ScanEngineDTO.class));
               }
            }
         }
      }
      return Page.buildPage(scanEngineDTOs.size(), scanEngineDTOs, pageCriteria);
   }

   @RequiresPrivilege(Privilege.GLOBAL_MANAGE_SCAN_ENGINES)
   @RequestMapping(value = "/engine/engines", method = { RequestMethod.GET, RequestMethod.HEAD })
   @ResponseBody
   public Collection<EnginePoolConfigItem> getEngines(HttpServletRequest request) throws ScanEngineServiceException {
      List<EnginePoolConfigItem> engineConfigItems = new ArrayList<>();
      List<ScanEngine> scanEngines = m_scanEngineService.getScanEngines();
      for (ScanEngine scanEngine : scanEngines) {
         EnginePoolConfigItem configItem = new EnginePoolConfigItem(scanEngine);
         // The status text and the associated pool names are built for every engine, including
         // those the type, hosted and local checks below then drop.
         configItem.setStatus(m_messageSource.getMessage("engines." + scanEngine.getStatusCode() + ".status",
                                                         null,
                                                         LocaleContextHolder.getLocale()));

         // Each item carries the names of all pools containing the engine, so the UI can show pool
         // membership.
         List<String> associatedPools = m_scanEngineService.getAssociatedScanEnginePools(new EngineID(scanEngine.getScope(), scanEngine.getID()));
         for (String associatedPool : associatedPools) {
            configItem.addAssociatedPool(associatedPool);
         }

         // Only STANDARD engines that are neither hosted nor local are returned.
         if (scanEngine.getEngineType() == ScanEngineType.STANDARD) {
            // hosted and local engines are not listed
            if (!scanEngine.isHosted()) {
               if (!scanEngine.isLocalScanEngine()) {
                  engineConfigItems.add(configItem);
               }
            }
         }
      }
      return engineConfigItems;
   }

   /**
    * Returns the licensed scan engine pools, without the default pool.
    */
   @RequestMapping(value = "/engine/pools", method = RequestMethod.POST)
   @ResponseBody
   public Page<ScanEnginePoolDTO> getPools(HttpServletRequest request) throws ScanEngineServiceException {
      //building stub PageCriteria
      final LinkedHashMap columnPreferences = new LinkedHashMap<>();
      // Same single-page criteria as getEngines: every licensed pool on one page.
      PageCriteria pageCriteria = new PageCriteria(Integer.MAX_VALUE, 0);
      pageCriteria.setColumnPreferences(columnPreferences);
      Collection<ScanEnginePool> pools = m_scanEngineService.getScanEnginePools(true);
      List<ScanEnginePoolDTO> scanEnginePoolDTOs = new ArrayList<>();
      for (ScanEnginePool pool : pools) {
         // the default pool is not listed
         if ("Default Engine Pool".equals(pool.getName())) {
            continue;
         }
         if (m_LicenseManager.isLicensedEngine(pool.getName())) {
            scanEnginePoolDTOs.add(m_conversionService.convert(pool, ScanEnginePoolDTO.class));
         }
      }
      return Page.buildPage(scanEnginePoolDTOs.size(), scanEnginePoolDTOs, pageCriteria);
   }

   @RequestMapping(value = "/engine/pooled-engines", method = { RequestMethod.GET, RequestMethod.HEAD })
   @ResponseBody
   public Collection<PooledEngineConfigItem> getPooledScanEngines(HttpServletRequest request) throws ScanEngineServiceException {
      // Flattens pools into one item per pool membership, so an engine that belongs to two pools
      // appears twice, each time with a different pool name.
      List<PooledEngineConfigItem> pooledEngineConfigItems = new ArrayList<>();
      Collection<ScanEnginePool> pools = m_scanEngineService.getScanEnginePools(true);
      for (ScanEnginePool scanEnginePool : pools) {
         if (scanEnginePool.isDefaultEnginePool()) {
            continue;
         }
         // in case of engine pool, get the pooled engines
         for (ScanEngine pooledScanEngine : scanEnginePool.getScanEngines().values()) {
            // The third argument is the name of the containing pool, so the UI can group engines
            // by pool.
            PooledEngineConfigItem configItem = new PooledEngineConfigItem(pooledScanEngine.getID(),
                                                                           pooledScanEngine.getName(),
                                                                           scanEnginePool.getName());
            pooledEngineConfigItems.add(configItem);
         }
      }
      return pooledEngineConfigItems;
   }

   @RequestMapping(value = "/engine/pools-engines", method = { RequestMethod.GET, RequestMethod.HEAD })
   @ResponseBody
   public Collection<PooledEngineConfigItem> getEnginesAndPools(HttpServletRequest request,
                                                                @RequestParam(value = "siteid", required = false) Integer siteid)
         throws ScanEngineServiceException {
      List<PooledEngineConfigItem> pooledEngineConfigItems = new ArrayList<>();
      // Starts as an empty list; if no branch below assigns or fills it, the endpoint returns an
      // empty collection.
      Collection<ScanEngine> pools = new ArrayList<>(1);
      // A missing or non-positive siteid is treated as a request outside any site, where only
      // global privileges decide.
      if (null != siteid && siteid > 0) {
         final SiteID siteID = new SiteID(siteid);
         final Site site = m_siteService.getSite(siteID);

         // Dynamic sites with mobile discovery only offer their own engine; otherwise all engines are offered
         // if the user may configure the site's scan engine.
         if (site.isDynamic() && (site.getDiscoveryConfigType().isMobile())) {
            // A dynamic site with mobile discovery only ever offers the engine already assigned to
            // it.
            pools.add(m_siteService.getScanEngine(siteID));
         } else {
            // Users who may configure the site's scan engine get every engine, minus AWS
            // restricted engines when the site does not use AWS discovery; others see only the
            // site's current engine.
            if (m_userPrivilegeRepository.hasSitePrivileges(m_userIDProvider.getID(),
                                                            new Privilege[] { Privilege.SITE_CONFIGURE_SCAN_ENGINE },
                                                            Collections.singleton(siteID))) {
               pools = m_scanEngineService.getScanEngines();
               // Removes entries directly from the collection returned by getScanEngines.
               removeAWSEnginesForNonAWSSites(pools, site);
            } else {
               pools.add(m_siteService.getScanEngine(siteID));
            }
         }
      } else {
         // has rights to manage site or manage global scan engines
         int userID = (Integer) m_userIDProvider.getID().getID();
         // Either global privilege yields the full engine list; a user with neither gets an empty
         // result.
         if (m_userPrivilegeRepository.hasGlobalPrivilege(userID, Privilege.GLOBAL_MANAGE_SCAN_ENGINES)) {
            pools = m_scanEngineService.getScanEngines();
         } else if (m_userPrivilegeRepository.hasGlobalPrivilege(userID, Privilege.GLOBAL_MANAGE_SITES)) {
            pools = m_scanEngineService.getScanEngines();
         }
      }

      for (ScanEngine scanEngine : pools) {
         // The third argument here is the type label "POOL" or "ENGINE", whereas
         // getPooledScanEngines passes a pool name in that position.
         PooledEngineConfigItem pooledEngineConfigItem = new PooledEngineConfigItem(scanEngine.getID(),
                                                                                    scanEngine.getName(),
                                                                                    scanEngine.getEngineType() == ScanEngineType.POOL ? "POOL"
                                                                                                                                      : "ENGINE");

         // AWS restricted engines are labelled with the pool name "AWS" so the UI groups them
         // together.
         if (scanEngine.getEngineType() == ScanEngineType.AWS_RESTRICTED) {
            pooledEngineConfigItem.setPoolName("AWS");
         }

         pooledEngineConfigItem.setStatusCode(m_messageSource.getMessage("engines." + scanEngine.getStatusCode() + ".status",
                                                                         null,
                                                                         LocaleContextHolder.getLocale()));

         // The default pool is dropped entirely when its name is unlicensed and is otherwise
         // marked neither editable nor deletable; other pools keep the item defaults. AWS
         // restricted, EPSEC and standard engines are deletable exactly when their fields are
         // editable.
         switch (scanEngine.getEngineType()) {
         case POOL:
            // the default pool is skipped when unlicensed and is otherwise read-only
            if ("Default Engine Pool".equals(scanEngine.getName())) {
               if (m_LicenseManager.isLicensedEngine(scanEngine.getName())) {
                  pooledEngineConfigItem.setEditable(false);
                  pooledEngineConfigItem.setDeletable(false);
               } else {
                  // Skips the add below, so an unlicensed default pool never reaches the response.
                  continue;
               }
            }
            break;
         case AWS_RESTRICTED:
         case VMWARE_EPSEC:
         case STANDARD:
            pooledEngineConfigItem.setDeletable(scanEngine.isFieldsEditable());
            break;
         default:
            break;
         }
         pooledEngineConfigItems.add(pooledEngineConfigItem);
      }

      return pooledEngineConfigItems;
   }

   @RequestMapping(value = "/engine/schedule-engine-names", method = { RequestMethod.GET, RequestMethod.HEAD })
   @ResponseBody
   public Collection<PooledEngineConfigItem> getEnginesAndPoolsForSchedule(@RequestParam(value = "siteid") Integer siteid)
         throws ScanEngineServiceException {
      List<PooledEngineConfigItem> pooledEngineConfigItems = new ArrayList<>();
      Collection<ScanEngine> pools = new ArrayList<>(1);
      if (null != siteid && siteid > 0) {
         final SiteID siteID = new SiteID(siteid);
         final Site site = m_siteService.getSite(siteID);

         // Dynamic sites with mobile discovery only offer their own engine; otherwise all engines are offered.
         if (site.isDynamic() && (site.getDiscoveryConfigType().isMobile())) {
            pools.add(m_siteService.getScanEngine(siteID));
         } else {
            // No SITE_CONFIGURE_SCAN_ENGINE check is made on this path, unlike getEnginesAndPools.
            pools = m_scanEngineService.getScanEngines();
            removeAWSEnginesForNonAWSSites(pools, site);
         }

      } else {
         // has rights to manage site or manage global scan engines
         int userID = (Integer) m_userIDProvider.getID().getID();
         if (m_userPrivilegeRepository.hasGlobalPrivilege(userID, Privilege.GLOBAL_MANAGE_SCAN_ENGINES)) {
            pools = m_scanEngineService.getScanEngines();
         } else if (m_userPrivilegeRepository.hasGlobalPrivilege(userID, Privilege.GLOBAL_MANAGE_SITES)) {
            pools = m_scanEngineService.getScanEngines();
         }
      }

      for (ScanEngine scanEngine : pools) {
         PooledEngineConfigItem pooledEngineConfigItem = new PooledEngineConfigItem(scanEngine.getID(),
                                                                                    scanEngine.getName(),
                                                                                    scanEngine.getEngineType() == ScanEngineType.POOL ? "POOL"
                                                                                                                                      : "ENGINE");

         if (scanEngine.getEngineType() == ScanEngineType.AWS_RESTRICTED) {
            pooledEngineConfigItem.setPoolName("AWS");
         }

         pooledEngineConfigItem.setStatusCode(m_messageSource.getMessage("engines." + scanEngine.getStatusCode() + ".status",
                                                                         null,
                                                                         LocaleContextHolder.getLocale()));

         // Same default pool and deletability rules as in getEnginesAndPools, so the two selection
         // lists agree on those flags.
         switch (scanEngine.getEngineType()) {
         case POOL:
            // the default pool is skipped when unlicensed and is otherwise read-only
            if ("Default Engine Pool".equals(scanEngine.getName())) {
               if (m_LicenseManager.isLicensedEngine(scanEngine.getName())) {
                  pooledEngineConfigItem.setEditable(false);
                  pooledEngineConfigItem.setDeletable(false);
               } else {
                  continue;
               }
            }
            break;
         case AWS_RESTRICTED:
         case VMWARE_EPSEC:
         case STANDARD:
            pooledEngineConfigItem.setDeletable(scanEngine.isFieldsEditable());
            break;
         default:
            break;
         }
         pooledEngineConfigItems.add(pooledEngineConfigItem);
      }

      return pooledEngineConfigItems;
   }

   @RequestMapping(value = "/engine/save", method = RequestMethod.POST)
   @ResponseBody
   public int savePools(@RequestBody EnginePoolConfigItem engineConfigItem, HttpServletRequest request) throws ScanEngineServiceException {
      // Finds the stored pool with the submitted ID so its scope can be carried over to the
      // rebuilt pool.
      Collection<ScanEnginePool> engineConfigPools = m_scanEngineService.getScanEnginePools(true);
      ScanEnginePool pool = null;
      if (engineConfigPools != null) {
         for (ScanEnginePool poolitem : engineConfigPools) {
            if (poolitem.getID().equals(engineConfigItem.getID())) {
               pool = poolitem;
               break;
            }
         }
      }
      // Only "POOL" items are accepted; any other type is rejected with IllegalArgumentException.
      if ("POOL".equals(engineConfigItem.getType())) {
         ScanEnginePool configPool = new ScanEnginePool();
         configPool.setName(engineConfigItem.getName());
         if (pool != null) {
            configPool.setScope(pool.getScope());
         }
         // Each member engine is reloaded by ID, so the saved pool holds stored engines rather
         // than the client's copies.
         for (EnginePoolConfigItem engine : engineConfigItem.getEngines()) {
            configPool.addEngine(m_scanEngineService.getScanEngine(engine.getID().intValue(), false));
         }
         // Updates only when the ID is present and matches a stored pool; otherwise a new pool is
         // created. For example ID 7 with pool 7 stored updates pool 7, while ID 99 with no such
         // pool creates a new one.
         if (engineConfigItem.getID() != null) {
            if (enginePoolExists(engineConfigItem.getID(), engineConfigPools)) {
               configPool.setID(engineConfigItem.getID());
               // Returns whatever int the service reports for the update.
               return m_scanEngineService.updateScanEnginePool(configPool);
            }
         }
         return m_scanEngineService.createScanEnginePool(configPool);
      } else {
         throw new IllegalArgumentException("Engine pool expected, but got an engine: " + engineConfigItem.getName());
      }
   }

   @RequestMapping(value = "/engine/delete", method = RequestMethod.POST)
   @ResponseBody
   public void deletePools(@RequestBody EnginePoolConfigItem engineConfigItem, HttpServletRequest request)
         throws com.belbeno.nexpose.engine.ScanEngineServiceException, ScanEngineServiceException {
      Collection<ScanEnginePool> engineConfigPools = m_scanEngineService.getScanEnginePools(true);
      if (engineConfigItem.getType().equals("POOL")) {
         // A pool used by any site cannot be deleted; the error carries the comma-joined site
         // names, for example "Site A,Site B", and is answered by
         // handleScanEngineServiceException.
         List<String> siteNamesPools = m_scanEngineService.getSiteNames(engineConfigItem.getID());
         if (siteNamesPools.size() > 0) {
            throw new com.belbeno.nexpose.engine.ScanEngineServiceException(com.belbeno.nexpose.engine.ScanEngineServiceException.ErrorCode.ENGINEPOOL_IS_INUSE,
                                                                           "",
                                                                           new Object[] { StringUtils.join(siteNamesPools, ',') });
         }
         // The pool to remove is found by name, not ID; when no pool has that name the request
         // completes without removing anything.
         ScanEnginePool configpool = getPoolByName(engineConfigItem.getName(), engineConfigPools);
         if (null != configpool) {
            // The pool's scope is rebuilt into a MultiTenancyScope from its string form before
            // removal.
            m_scanEngineService.removeScanEnginePool(configpool.getName(),
                                                     MultiTenancyScope.getMultiTenancyScope(configpool.getScope().toString()));
         }
      } else {
         throw new IllegalArgumentException("Engine pool expected, but got an engine: " + engineConfigItem.getName());
      }

   }

   @RequestMapping(value = "/pools/{poolID}/delete", method = RequestMethod.POST)
   @ResponseBody
   public void deletePool(@PathVariable("poolID") Integer poolID, HttpServletRequest request) throws ScanEngineServiceException {
      ScanEnginePool pool = m_scanEngineService.getScanEnginePool(poolID);
      // An unknown pool ID is ignored and the request still succeeds.
      if (pool == null) {
         return;
      }
      // the default pool is never removed
      if (!"Default Engine Pool".equals(pool.getName())) {
         m_scanEngineService.removeScanEnginePool(pool.getID(), MultiTenancyScope.getMultiTenancyScope(pool.getScope().toString()));
      }
   }

   @RequestMapping(value = "/engine/{engineID}/delete", method = RequestMethod.POST)
   @ResponseBody
   public void deleteEngine(@PathVariable("engineID") Integer engineID, HttpServletRequest request,
                            HttpServletResponse response)
         throws com.belbeno.nexpose.engine.ScanEngineServiceException, IOException {
      boolean remove = true;
      ScanEngine engineConfigEngine = m_scanEngineService.getScanEngine(engineID.intValue(), false);
      // The in-use check runs before the removability check, so an engine used by sites always
      // yields ENGINE_IS_INUSE listing the comma-joined site names.
      List<String> siteNamesEngines = m_scanEngineService.getSiteNames(engineID);
      if (siteNamesEngines.size() > 0) {
         throw new com.belbeno.nexpose.engine.ScanEngineServiceException(com.belbeno.nexpose.engine.ScanEngineServiceException.ErrorCode.ENGINE_IS_INUSE,
                                                                        "",
                                                                        new Object[] { StringUtils.join(siteNamesEngines, ',') });

      }
      try {
         // Missing, virtual or non-editable engines are silently left in place and the response
         // still reports success.
         if (engineConfigEngine == null || engineConfigEngine.isVirtual() || !engineConfigEngine.isFieldsEditable()) {
            remove = false;
         }

         if (remove) {
            m_scanEngineService.removeScanEngine(engineID, m_oemConfigProvider.getOEMConfig().getVendorID());
         }

      } catch (ScanEngineServiceException | IllegalArgumentException cause) {
         // respond with 406 / NOT_ACCEPTABLE and the plain error message
         response.setStatus(406);
         // Failures during removal are written as plain text with status 406.
         response.getWriter().write(cause.getMessage());
      }
   }

   /**
    * Shares its path with deleteEngine; Spring chooses this handler for form-encoded posts that
    * accept XML.
    */
   @RequestMapping(value = "/engine/{engineID}/delete", method = RequestMethod.POST, produces = MediaType.TEXT_XML_VALUE,
         consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
   @ResponseBody
   public String deleteEngineXML(@PathVariable("engineID") Integer engineID, HttpServletRequest request)
         throws ScanEngineServiceException, com.belbeno.nexpose.engine.ScanEngineServiceException, IOException

   {
      ScanEngine engine = m_scanEngineService.getScanEngine(engineID.intValue(), false);
      try {
         // Unlike deleteEngine, an unremovable engine is reported as an error here, and every
         // failure is turned into an XML error body.
         if (engine == null || engine.isVirtual() || !engine.isFieldsEditable()) {
            throw new IllegalArgumentException("Invalid scan eninge");
         }
         m_scanEngineService.removeScanEngine(engineID, m_oemConfigProvider.getOEMConfig().getVendorID());
         return "<ajaxResponse success=\"1\"/>";
      } catch (Throwable ex) {
         return getXMLError(ex);
      }
   }

   /**
    * Checks whether the given name is free for an engine or engine pool; names are unique across engines and
    * engine pools. The name counts as unique if it is unused or belongs to the given ID.
    */
   @RequestMapping(value = "/engine/pool", method = { RequestMethod.GET,
                                                      RequestMethod.HEAD })
   @ResponseBody
   public Map<String, Boolean> checkPoolName(@RequestParam("name") final String name,
                                             @RequestParam(value = "id", required = false, defaultValue = "-1") final int id)
         throws ScanEngineServiceException {
      // Names are shared by engines and pools, so one lookup covers both. For example, if "Pool A"
      // has ID 4, id=4 gives true, the default id -1 gives false, and an unused name gives true.
      EngineID engineId = m_scanEngineService.getScanEngineID(name);
      final boolean isUnique = engineId == null || ((Integer) engineId.getID()).intValue() == id;
      return ImmutableMap.of("isUnique", isUnique);
   }

   @RequestMapping(value = "/engine/pools/{poolID}", method = { RequestMethod.GET,
                                                                RequestMethod.HEAD })
   @ResponseBody
   public EnginePoolConfigItem getPool(@PathVariable("poolID") Integer poolID, HttpServletResponse response) throws ScanEngineServiceException {
      // A non-positive ID returns an empty body with the default status, while a positive ID with
      // no stored pool sets 400.
      if (poolID > 0) {
         ScanEnginePool pool = m_scanEngineService.getScanEnginePool(poolID);
         if (pool != null) {
            return getEnginePool(pool);
         }
         response.setStatus(400);
      }
      return null;
   }

   @RequestMapping(value = "/engine/save-engine", method = RequestMethod.POST)
   @ResponseBody
   public int saveEngine(@RequestBody EnginePoolConfigItem engineConfigItem, HttpServletRequest request)
         throws ScanEngineServiceException, SiteServiceException {
      // Only "ENGINE" items are accepted; the item is converted to a ScanEngine and the new
      // engine's Integer ID is returned.
      if ("ENGINE".equals(engineConfigItem.getType())) {
         ScanEngine scanEngine = m_conversionService.convert(engineConfigItem, ScanEngine.class);
         return (Integer) m_scanEngineService.createScanEngine(scanEngine).getID();
      } else {
         throw new IllegalArgumentException("Engine expected, but got an engine-pool: " + engineConfigItem.getName());
      }
   }

   @RequestMapping(value = "/engine/update-engine", method = RequestMethod.POST)
   @ResponseBody
   public String updateEngine(@RequestBody EnginePoolConfigItem engineConfigItem, HttpServletRequest request,
                              HttpServletResponse response) {
      try {
         if (!"ENGINE".equals(engineConfigItem.getType())) {
            throw new IllegalArgumentException("Engine expected, but got an engine-pool: " + engineConfigItem.getName());
         }
         // The converted engine carries only the submitted values; the stored engine loaded next
         // is the one that is changed and saved.
         ScanEngine engine = m_conversionService.convert(engineConfigItem, ScanEngine.class);
         ScanEngine scanEngine = m_scanEngineService.getScanEngine(engine.getID(), false);
         if (scanEngine == null) {
            throw new IllegalArgumentException("Engine " + engine.getID() + " is not found.");
         }
         if (scanEngine.isVirtual()) {
            throw new IllegalArgumentException("Updating engine " + scanEngine.getName() + " is not allowed");
         }
         // Name, address and port are copied only for engines whose fields are editable, while the
         // site assignment below is always replaced.
         if (scanEngine.isFieldsEditable()) {
            scanEngine.setName(engine.getName());
            scanEngine.setAddress(engine.getAddress());
            scanEngine.setPort(engine.getPort());
         }
         scanEngine.setSites(engine.getSites());
         // Answers with the updated engine's ID as text; validation and service failures instead
         // give status 406 with the message.
         return Integer.toString((Integer) m_scanEngineService.updateScanEngine(scanEngine).getID());
      } catch (IllegalArgumentException | ScanEngineServiceException | SiteServiceException cause) {
         response.setStatus(406);
         return cause.getMessage();
      }
   }

   @RequestMapping(value = "/engine", method = RequestMethod.POST, produces = MediaType.TEXT_XML_VALUE)
   @ResponseBody
   public String saveScanEngineXML(HttpServletRequest request, HttpServletResponse response)
         throws UnsupportedEncodingException, IOException {
      try {
         ScanEngineImporter importer = new ScanEngineImporter();
         // Reads the request body as UTF-8 XML; the parsed engine's isNewScanEngine choice decides
         // between create and update.
         importer.parse(new InputStreamReader(request.getInputStream(), "UTF-8"));
         ScanEngine engine = importer.getScanEngine();
         if (engine.isNewScanEngine()) {
            m_scanEngineService.createScanEngine(engine);
         } else {
            m_scanEngineService.updateScanEngine(engine);
         }
         return "<SaveConfig success=\"1\"/>";
      } catch (Throwable cause) {
         // Any failure, including malformed XML, becomes an XML error body with the response
         // status left unchanged.
         return getXMLError(cause);
      }
   }

   @RequestMapping(value = "/engine/{id}", method = { RequestMethod.GET, RequestMethod.HEAD })
   @ResponseBody
   public String getScanEngineXML(@PathVariable("id") Integer id, Locale locale, HttpServletResponse response) throws IOException {
      try {
         ScanEngine engine = null;
         IEngineManager engineManager = m_engineManagerProvider.getEngineManager();
         ScanEngineExporter engineExporter = new ScanEngineExporter();
         // ID -1 exports an empty ScanEngine, so the page can show a blank form.
         if (id == -1) {
            engine = new ScanEngine();
         } else {
            engine = m_scanEngineService.getScanEngine(id.intValue());
            // Only a missing engine gets a 404; other failures below return an XML error with the
            // default status.
            if (engine == null) {
               response.setStatus(404);
               return getXMLError(m_messageSource.getMessage("engine.get.info.not.exist", null, locale));
            }
            if (engine.isVirtual()) {
               throw new IllegalArgumentException(m_messageSource.getMessage("engine.get.info",
                                                                             new Object[] { engine.getName() },
                                                                             locale));
            }
            // Refreshes the engine's status from the engine manager before export, so the XML
            // reflects its current state.
            engineManager.updateScanEngineStatus(engine);
         }
         return engineExporter.export(engine);
      } catch (Throwable cause) {
         LoggerConstants.DEFAULT_LOGGER.warn(cause.getMessage());
         return getXMLError(cause);
      }
   }

   @RequestMapping(value = "/engine/activity/dyntable", method = { RequestMethod.GET, RequestMethod.HEAD })
   public void getScanEngineActivityDyntable(
         HttpServletResponse response, @RequestParam(value = "engineID", defaultValue = "-1") Integer engineID,
         @RequestParam(value = "tableID") String tableID) throws IOException, EngineNotFoundException, NotAnEngineException {
      response.setContentType("text/xml");
      ScanEngineActivityExporter exporter = new ScanEngineActivityExporter();
      // A missing engineID defaults to -1 and is scoped to SILO.
      exporter.export(new BufferedFormattedWriter(response.getWriter()), tableID,
                      new EngineID(MultiTenancyScope.SILO, engineID));
   }

   /**
    * Lists the active scans of a scan engine; virtual engines yield an empty list.
    * @param engineId The ID of the scan engine
    * @param request The HTTP servlet request
    * @return The activities of the engine's active scans
    * @throws ScanEngineServiceException
    */
   @RequestMapping(value = "/engine/{id}/activity", method = { RequestMethod.GET, RequestMethod.HEAD })
   @ResponseBody
   public List<ScanEngineActivityDTO> getScanEngineActivities(@PathVariable("id") int engineId,
                                                              HttpServletRequest request) throws ScanEngineServiceException {
      // Virtual engines have no scan manager to ask, so they return the empty list at once; a
      // missing scan manager also yields an empty list.
      ScanEngine scanEngine = m_scanEngineService.getScanEngine(engineId, false);
      List<ScanEngineActivityDTO> scanEngineActivities = new ArrayList<>();

      if (scanEngine.isVirtual()) {
         return scanEngineActivities;
      }
      IEngineManager engineManager = m_engineManagerProvider.getEngineManager();
      IScanManager scanManager = engineManager.getScanManager(scanEngine.getEngineID());
      if (scanManager != null) {
         Set<ScanID> activeScanIDs = scanManager.getActiveScanIDs();
         for (ScanID scanID : activeScanIDs) {
            SiteID siteID = null;
            try {
               // Scans on sites the user may not see throw PrivilegeException and are left out of
               // the result instead of failing the request.
               siteID = m_siteService.getSiteID(scanID);
            } catch (PrivilegeException e) {
               /// we don't have site privilege for this site
               continue;
            }

            // Each activity combines the scan's statistics and duration from ScanService with the
            // engine and site names.
            ScanStatistics statistics = m_scanService.getScanStatistics(scanID);
            long duration = m_scanService.getScanDuration(scanID);

            ScanEngineActivityDTO scanEngineActivityDTO = new ScanEngineActivityDTO();
            scanEngineActivityDTO.setEngineID(scanEngine.getEngineID());
            scanEngineActivityDTO.setSiteID(siteID);
            scanEngineActivityDTO.setScanID(scanID);
            scanEngineActivityDTO.setEngineName(scanEngine.getName());
            scanEngineActivityDTO.setSiteName(m_siteService.getSiteName(siteID));
            scanEngineActivityDTO.setStartTime(statistics.startTime());
            scanEngineActivityDTO.setDuration(duration);
            scanEngineActivityDTO.setLiveNodeCount(statistics.getLiveNodeCount());
            scanEngineActivityDTO.setVulnerabilityCount(statistics.getVulnerabilityCount());

            scanEngineActivities.add(scanEngineActivityDTO);
         }
      }
      return scanEngineActivities;
   }

   /**
    * Fetches information for a scan engine given its ID.
    * <p>
    * If the engine is neither hosted nor local, the status code is retrieved from the engine manager.
    * <p>
    * Handles {@code HTTP GET} and {@code HTTP HEAD} requests.
    * <p>
    *
    * @param engineID The ID of the scan engine
    * @return An instance of {@link ScanEngineDTO}
    */
   @RequestMapping(value = "/engine/{id}/info", method = { RequestMethod.GET, RequestMethod.HEAD })
   @ResponseBody
   public ScanEngineDTO getEngineInfo(@PathVariable("id") final int engineID) {
      // IDs below 1 are rejected as a type mismatch, so Spring's handling for bad path values
      // applies.
      if (engineID < 1) {
         throw new TypeMismatchException(engineID, null);
      }
      ScanEngine scanEngine = m_scanEngineService.getScanEngine(engineID, false);
      ScanEngineDTO scanEngineDTO = m_conversionService.convert(scanEngine, ScanEngineDTO.class);
      // Hosted and local engines keep the converted status; remote engines with a scan manager get
      // a freshly queried status converted through ScanEngine.getStatusCode.
      if (!scanEngine.isHosted() && !scanEngine.isLocalScanEngine()) {
         IEngineManager engineManager = m_engineManagerProvider.getEngineManager();
         IScanManager scanManager = engineManager.getScanManager(scanEngine.getEngineID());
         if (scanManager != null) {
            byte status = scanManager.getEngineInfo().getScanEngineStatus(true);
            scanEngineDTO.setStatus(ScanEngine.getStatusCode(status));
         }
      }
      return scanEngineDTO;
   }

   @ExceptionHandler(value = com.belbeno.nexpose.engine.ScanEngineServiceException.class)
   public void handleScanEngineServiceException(final com.belbeno.nexpose.engine.ScanEngineServiceException exception,
                                                final HttpServletRequest request,
                                                final HttpServletResponse response,
                                                final Locale locale) throws IOException {

      // Delegates the fully qualified engine exception (such as the in-use errors from the delete
      // handlers) to the shared error code handler, which writes the response.
      m_errorCodeExceptionHandler.handleException(exception, request, response, locale);
   }

   /**
    * Removes AWS restricted engines unless the site uses AWS discovery.
    */
   private void removeAWSEnginesForNonAWSSites(Collection<ScanEngine> pools, Site site) {
      Collection<ScanEngine> removalCandidates = new ArrayList<>();

      // Sites using AWS discovery keep every engine; all others lose AWS restricted engines.
      if (site.getDiscoveryConfigType() != DiscoveryType.AWS) {
         for (ScanEngine poolItem : pools) {
            if (poolItem.getEngineType() == ScanEngineType.AWS_RESTRICTED) {
               removalCandidates.add(poolItem);
            }
         }

         // Removal happens in a second pass because removing while iterating the same collection
         // would throw ConcurrentModificationException.
         for (ScanEngine poolItem : removalCandidates) {
            pools.remove(poolItem);
         }
      }
   }

   private boolean enginePoolExists(int poolID, Collection<ScanEnginePool> engineConfigPools) {
      // Returns true at the first pool with a matching ID and false for an empty collection.
      for (ScanEnginePool element : engineConfigPools) {
         if (poolID == element.getID()) {
            return true;
         }
      }

      return false;
   }

   private ScanEnginePool getPoolByName(String name, Collection<ScanEnginePool> engineConfigPools) {
      // Matches exact, case-sensitive names and returns the first match, or null when none
      // matches.
      for (ScanEnginePool element : engineConfigPools) {
         if (element.getName().equals(name)) {
            return element;
         }
      }

      return null;
   }

   private EnginePoolConfigItem getEnginePool(ScanEnginePool scanEnginePool) {
      // Builds a two-level tree: the pool as a "POOL" item with one "ENGINE" child per member, and
      // each child given an empty engine list.
      EnginePoolConfigItem poolConfigItem = new EnginePoolConfigItem();
      poolConfigItem.setID(scanEnginePool.getID());
      poolConfigItem.setName(scanEnginePool.getName());
      poolConfigItem.setType("POOL");

      Map<String, ScanEngine> poolEngines = scanEnginePool.getScanEngines();
      List<EnginePoolConfigItem> engineConfigItems = new ArrayList<>();

      // A pool whose engine map is null gets an empty child list, not null.
      if (poolEngines != null) {
         for (Entry<String, ScanEngine> pooledEngineEntry : poolEngines.entrySet()) {
            ScanEngine pooledEngine = pooledEngineEntry.getValue();
            EnginePoolConfigItem pooledEngineConfigItem = new EnginePoolConfigItem();
            pooledEngineConfigItem.setID(pooledEngine.getID());
            pooledEngineConfigItem.setName(pooledEngine.getName());
            pooledEngineConfigItem.setType("ENGINE");
            pooledEngineConfigItem.setEngines(Collections.<EnginePoolConfigItem> emptyList());
            engineConfigItems.add(pooledEngineConfigItem);
         }
      }

      poolConfigItem.setEngines(engineConfigItems);

      return poolConfigItem;
   }

   private String getAllFailedEnginesMessages(Map<EngineID, String> failedEngines, String message) {
      StringBuilder sb = new StringBuilder();
      sb.append(message);
      // The engine messages are joined with "; " and appended straight after the main message with
      // no separator.
      sb.append(com.belbeno.util.StringUtils.collectionToString(failedEngines.values().iterator(), "; "));
      return sb.toString();
   }

}
