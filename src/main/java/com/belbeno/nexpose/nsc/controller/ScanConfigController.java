/*
 * Serves the scan (site) configuration page and its JSON endpoints. It loads a site configuration
 * as a DTO, validates and saves posted configurations, and answers lookups for time zones,
 * countries, provinces, users, discovery configurations, asset-group targets and login forms. A
 * save runs from saveScanConfig through validateHosts, which parses the included and excluded
 * target lists and any schedule overrides, then fills in tag defaults, then calls createSite or
 * updateSite. Those build a SiteConfig with a freshly wired ScanConfigurationConverter and map
 * service failures to typed exceptions through throwSpecificError. Every collaborator arrives
 * through a setter and must be set before requests are served; the typed exceptions are all
 * rendered by the shared error-code handler.
 */
package com.belbeno.nexpose.nsc.controller;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.google.common.base.Strings;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.lang.Pair;
import com.belbeno.log.ILogSink;
import com.belbeno.log.LogSinkSLF4JAdapter;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.net.IPAddress;
import com.belbeno.net.MalformedURLException;
import com.belbeno.net.ParsedURL;
import com.belbeno.net.http.HTMLForm;
import com.belbeno.net.http.HTMLFormException;
import com.belbeno.net.http.HTMLFormHostNotFoundException;
import com.belbeno.net.http.HTMLFormRetriever;
import com.belbeno.net.http.HTTPUtils;
import com.belbeno.net.http.WebApplicationCredentials;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.domain.tag.TagException;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.system.user.AppUserSummary;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.assetgroups.IAssetGroupService;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.config.discovery.DiscoveryConfigService;
import com.belbeno.nexpose.config.discovery.service.DiscoveryConfigServiceException;
import com.belbeno.nexpose.credentials.ScanCredentialsException;
import com.belbeno.nexpose.credentials.service.IScanCredentialService;
import com.belbeno.nexpose.credentials.service.ScanCredentialServiceException;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.engine.service.ScanEngineServiceException;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.controller.converter.DiscoveryConfigurationDTOConverter;
import com.belbeno.nexpose.nsc.controller.converter.WebAuthDTOConverter;
import com.belbeno.nexpose.nsc.controller.dto.AssetGroupDTO;
import com.belbeno.nexpose.nsc.controller.dto.DiscoveryConfigurationDTO;
import com.belbeno.nexpose.nsc.controller.dto.TagDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.WebAuthDTO;
import com.belbeno.nexpose.nsc.controller.dto.scan.ScanConfigurationConverter;
import com.belbeno.nexpose.nsc.controller.dto.scan.ScanConfigurationDTO;
import com.belbeno.nexpose.nsc.controller.dto.scan.ScanRepeaterDTO;
import com.belbeno.nexpose.nsc.controller.dto.scan.UserDTO;
import com.belbeno.nexpose.nsc.http.dyntable.CountrySynopsisExporter;
import com.belbeno.nexpose.nsc.http.dyntable.ProvinceSynopsisExporter;
import com.belbeno.nexpose.nsc.scan.ScanConfigLicenseException;
import com.belbeno.nexpose.nsc.scan.ScanConfigurationException;
import com.belbeno.nexpose.nsc.scan.ScanTargetException;
import com.belbeno.nexpose.scan.ScanRepeater;
import com.belbeno.nexpose.scan.ScanTargetUtils;
import com.belbeno.nexpose.scan.ScanTargets;
import com.belbeno.nexpose.scan.ScanTemplateService;
import com.belbeno.nexpose.scan.UnlicensedScanTemplateException;
import com.belbeno.nexpose.site.SiteConfig;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.service.DuplicateSiteNameException;
import com.belbeno.nexpose.site.service.SiteServiceException;
import com.belbeno.nexpose.tags.ITagService;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scheduler.Repeater;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;
import com.belbeno.util.CountryProvinceUtil;
import com.belbeno.util.DisplayTimeZone;
import com.belbeno.util.DisplayTimeZoneComparator;
import com.belbeno.util.PropertyUtils;
import com.belbeno.util.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.ListUtils;
import org.springframework.context.NoSuchMessageException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Request handler whose collaborators are all injected through setters; each converter built per
 * call is wired with these same service instances, so setters must run before any endpoint is hit.
 */
@PrivateAPI
public class ScanConfigController extends BaseTableController
{
    /**
     * Adapter handed to the HTML form retriever so its diagnostics go to the default SLF4J logger;
     * it is static because it holds no per-request state.
     */
    private static final ILogSink DEFAULT_LOGGER_LOGSINK = new LogSinkSLF4JAdapter(LoggerConstants.DEFAULT_LOGGER);

    /**
     * Supplies the current request's user: its ID for the forwarded page, log context when a site
     * load fails, and the default creator of posted tags.
     */
    private IRequestUserProvider m_userProvider;
    /**
     * Serializes the privileges embedded in the forwarded page; setObjectMapper also registers the
     * unknown-property handler on this same instance.
     */
    private ObjectMapper m_objectMapper;
    private SiteService m_siteService;
    private DiscoveryConfigService m_discoveryConfigService;
    private IScanCredentialService m_scanCredentialService;
    /**
     * Supplies the silo ID for failure logging, for each user's role in getUsers and for building
     * the SiteConfig on save.
     */
    private ISiloIDProvider m_siloIDProvider;
    /**
     * Shared by both converters, so credential secrets go through one encryptor on load, save and
     * credential test.
     */
    private SecretEncryptor m_secretEncryptor;
    private ScanEngineService m_scanEngineService;
    private ScanTemplateService m_scanTemplateService;
    private IAssetGroupService m_assetGroupService;
    /**
     * Consulted only for posted tags that carry a positive tag ID.
     */
    private ITagService m_tagService;
    private ErrorCodeExceptionHandler m_errorCodeExceptionHandler;
    /**
     * Name of the system property read by shouldShowSesuOption.
     */
    private static final String ms_sesuSystemPropertyName = "com.belbeno.auth.privilege.elevation.enablesesu";
    
    /**
     * @param mapper the json object mapper
     */
    public void setObjectMapper(ObjectMapper mapper)
    {
        // Rejects null before registerProblemHandler runs; the handler is added to the caller's
        // mapper instance itself, so any other user of that instance also skips unknown JSON
        // properties.
        m_objectMapper = Objects.requireNonNull(mapper, "The JSON mapper cannot be null.");
        registerProblemHandler(m_objectMapper);
    }

    public void setDiscoveryConfigService(DiscoveryConfigService service)
    {
        m_discoveryConfigService = Objects.requireNonNull(service, "The discovery config service cannot be null.");
    }
    
    public void setRequestUserProvider(IRequestUserProvider provider)
    {
        m_userProvider = Objects.requireNonNull(provider, "The request provider cannot be null");
    }
    
    public void setSiteService(SiteService service)
    {
        m_siteService = Objects.requireNonNull(service, "Site service cannot be null");
    }
    
    public void setScanCredentialService(IScanCredentialService service)
    {
        m_scanCredentialService = Objects.requireNonNull(service, "Scan credential service cannot be null");
    }
    
    public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
    {
        // Stored as given; getScanConfig on failure, getUsers and every save call getID() on it.
        this.m_siloIDProvider = siloIDProvider;
    }
    
    public void setSecretEncryptor(SecretEncryptor encryptor)
    {
        m_secretEncryptor = Objects.requireNonNull(encryptor, "The secret encryptor parameter cannot be null");
    }
    
    public void setScanEngineService(ScanEngineService service)
    {
        m_scanEngineService = Objects.requireNonNull(service, "The scan engine service parameter cannot be null");
    }
    
    public void setScanTemplateService(ScanTemplateService service)
    {
        m_scanTemplateService = Objects.requireNonNull(service, "The scan template service parameter cannot be null");
    }
    
    public void setAssetGroupService(IAssetGroupService service) 
    {
        m_assetGroupService = Objects.requireNonNull(service, "The asset group service parameter cannot be null");
    }

    public void setTagService(ITagService tagService)
    {
        // Stored as given; saveScanConfig reads from it only when a posted tag has a positive ID.
        m_tagService = tagService;
    }
 
    public void setErrorCodeExceptionHandler(ErrorCodeExceptionHandler handler)
    {
        m_errorCodeExceptionHandler = Objects.requireNonNull(handler, "The error code exception handler parameter cannot be null");
    }
    
    @ExceptionHandler(ScanConfigurationException.class)
    public void handleScanConfigException(ScanConfigurationException e, HttpServletRequest request, HttpServletResponse response, Locale locale) throws IOException
    { 
        m_errorCodeExceptionHandler.handleException(e, request, response, locale);
    }
    
    @ExceptionHandler(ScanCredentialsException.class)
    public void handleScanConfigException(ScanCredentialsException e, HttpServletRequest request, HttpServletResponse response, Locale locale) throws IOException
    { 
        m_errorCodeExceptionHandler.handleException(e, request, response, locale);
    }
    
    @ExceptionHandler(ScanTargetException.class)
    public void handleScanConfigException(ScanTargetException e, HttpServletRequest request, HttpServletResponse response, Locale locale) throws IOException
    { 
        m_errorCodeExceptionHandler.handleException(e, request, response, locale);
    }
    
    @ExceptionHandler(ScanConfigLicenseException.class)
    public void handleScanConfigException(ScanConfigLicenseException e, HttpServletRequest request, HttpServletResponse response, Locale locale) throws IOException
    { 
        m_errorCodeExceptionHandler.handleException(e, request, response, locale);
    }

    /**
     * Forwards to the scan configuration view after setting the request attributes the page reads:
     * the config ID (or -1 when absent), the site name when an ID is given, and the user's
     * privileges as JSON text.
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value="/scan/config.jsp", method = {RequestMethod.GET, RequestMethod.HEAD })
    public String forwardScanConfiguration(HttpServletRequest httpRequest, @RequestParam(value = "scanConfigID", required = false) Integer scanConfigID) throws JsonProcessingException
    {
        // Unwraps the current user's ID to a plain int so it can be rewrapped as the UserID the
        // user service takes.
        int userID = m_userProvider.getUser().getID().getID();
        
        // add the scan config id before forwarding
        httpRequest.setAttribute("scanConfigID", scanConfigID != null ? scanConfigID : -1);
        if (scanConfigID != null) {
            // The name lookup runs only for a supplied ID; with no parameter the page sees -1 and
            // no scanConfigName attribute.
            httpRequest.setAttribute("scanConfigName", m_siteService.getSiteName(new SiteID(scanConfigID)));
        }
        // Serialized to a string so the view can embed it directly; a JsonProcessingException
        // propagates to the caller.
        httpRequest.setAttribute("privileges", m_objectMapper.writeValueAsString(m_userService.getUserPrivileges(new UserID(userID))));
        // A view name, not a body, because this method has no @ResponseBody.
        return "scan/scanConfig"; 
    }

    /**
     * Answers whether a name is free for the site being edited: it is unique when no site has it
     * or the site that has it is the one with the given ID. Example: editing site 7 named X, the
     * lookup of X returns 7, so isUnique is true; a new site sends the default -1, so any existing
     * site named X makes it false.
     */
    @RequestMapping(value="/scan/config", method = {RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody 
    public Map<String, Boolean> checkConfigName(@RequestParam("name") String name, @RequestParam(value="id", required = false, defaultValue = "-1") int id) throws ScanEngineServiceException
    {
        SiteID siteID = this.m_siteService.getSiteID(name);
        boolean uniqueness = siteID == null || siteID.getID() == id;
        // Wrapped in a one-entry map so the JSON body is an object with an isUnique key rather
        // than a bare boolean.
        Map<String, Boolean> isUnique = new HashMap<>();
        isUnique.put("isUnique", uniqueness);
        return isUnique;
    }
    
    /**
     * @param id the id of the site config, or -1 for a new one
     * @return the scan configuration
     * @throws ScanConfigurationException 
     * @throws ScanCredentialsException 
     */
    @RequestMapping(value="/scan/config/{id}", method = {RequestMethod.GET, RequestMethod.HEAD } )
    @ResponseBody
    public ScanConfigurationDTO getScanConfig(@PathVariable("id") int id) throws ScanCredentialsException, ScanConfigurationException
    {
        // A new converter wired with this controller's services is built per call, so no converter
        // state carries over between requests.
        ScanConfigurationConverter converter = setupScanConfigurationConverter();
        try
        {
            SiteConfig newSiteConfig;
            // Handle a new scan configuration
            if (id == -1)
            {
                // Only -1 is treated as new here; every other ID, including other non-positive
                // values, goes to the stored-site lookup.
                newSiteConfig = m_siteService.getNewSiteConfig();
            }
            else
            {
                // Retrieve the existing site without decrypting the credentials 
                newSiteConfig = m_siteService.getSiteConfigWithoutCredentialDecryption(new SiteID(id));
            }
            // Convert to the right format before returning
            return converter.convertToDTO(newSiteConfig);
        }
        catch (SiteServiceException e)
        {
            // The user is fetched only on failure, to tag the log line with user name, user ID and
            // silo ID.
            User user = m_userProvider.getUser();
            // The site ID fills the format placeholder and the exception comes last, so the log
            // records both the ID and the stack trace.
            LoggerConstants.DEFAULT_LOGGER.error(LogUtils.format("There was a problem retrieving site: {}", LogUtils.forUser(user.getUserName(), user.getID().getID(), this.m_siloIDProvider.getID().getID())), id, e);
            // log and throw a generic error
            throw new ScanConfigurationException("", ScanConfigurationException.ErrorCode.DATASTORE);
        }
    }

    /**
    * @param request the HTTP request
    * @return the IDs of the display time zones, sorted
    */
    @RequestMapping(value="/time-zones", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public String[] getTimezones(HttpServletRequest request) throws JsonProcessingException, DataStoreException, SQLException
    {
        // copy, sort, and extract display time zones
        DisplayTimeZone[] displayTimeZones = DisplayTimeZone.values();
        // The comparator is built from the current time in milliseconds, so the order is computed
        // for the moment of the request.
        Arrays.sort(displayTimeZones, new DisplayTimeZoneComparator(System.currentTimeMillis()));
        // One ID per zone, kept in the sorted order, and sent back as a JSON array of strings.
        String[] timeZoneIDs = new String[displayTimeZones.length];
        for (int i = 0; i < displayTimeZones.length; i++)
        {
            timeZoneIDs[i] = displayTimeZones[i].getTimeZoneID();
        }
        return timeZoneIDs;
    }
    
    
    /**This method is used to save the configuration of a scan site
     * @param scanConfig The posted ScanConfig
     * @param locale     Locale of the User
     * @return int the site id that was returned on save
     * @throws ScanCredentialsException
     * @throws ScanConfigurationException
     * @throws TagException 
     * @throws ScanTargetException 
     * @throws ScanConfigLicenseException 
     * @throws ScanCredentialServiceException 
     * @throws DiscoveryConfigServiceException 
     */
    @RequestMapping(value="/scan/config", method = RequestMethod.PUT)
    @ResponseBody
    public int saveScanConfig(Locale locale, @RequestBody ScanConfigurationDTO scanConfig ) throws ScanCredentialsException, 
            ScanConfigurationException, TagException, ScanTargetException, ScanConfigLicenseException, ScanCredentialServiceException, DiscoveryConfigServiceException
    {
        // Need to get the site id to find out if we are going to create or update the site config
        int siteID = scanConfig.getId();
        
        // Re-parse the received targets so that hosts can be validated
        validateHosts( scanConfig, locale );
        
        // Tags are normalized in place on the posted DTO before conversion, so the converter sees
        // every tag field set.
        Set<TagDTO> tags = scanConfig.getTags();
        
        // Fill in the missing tag details
        if ( null != tags )
        {
            for ( TagDTO tagDTO : tags )
            {
                // A positive tag ID means an existing tag: its stored value, source, creator and
                // creation date overwrite whatever the client sent, while a null or zero ID keeps
                // the client's values for the defaulting below.
                if ( null != tagDTO.getTagID() && tagDTO.getTagID() > 0 )
                {
                    Tag tag = m_tagService.getTag( new TagID( tagDTO.getTagID() ) ) ;
                    tagDTO.setValue( tag.getValue() );
                    tagDTO.setSource( tag.getSource() );
                    // The creator ID is cast to Integer, so the ID object must hold an Integer or
                    // this throws ClassCastException.
                    tagDTO.setCreatorUserID( (Integer) tag.getCreatorUserID().getID() );
                    tagDTO.setCreationDate( tag.getCreationDate() );
                }
                
                // These defaults run after the lookup and fill only fields that are still null;
                // e.g. a new tag named prod with nothing else gets value prod, the fixed default
                // source, the current user as creator and the present time.
                if ( null == tagDTO.getValue() )
                {
                    tagDTO.setValue( tagDTO.getName() );
                }
                
                if ( null == tagDTO.getSource() )
                {
                    tagDTO.setSource( "Nexpose" );
                }
            
                if ( null == tagDTO.getCreatorUserID() )
                {
                    // Same Integer cast as for stored tags, applied to the current request's user.
                    tagDTO.setCreatorUserID( (Integer) m_userProvider.getUser().getID().getID() );
                }
                
                if ( null == tagDTO.getCreationDate() )
                {
                    tagDTO.setCreationDate( new Date() );
                }
                
            }
        }
        // If we are saving a new site, we need to save the site and get the site ID returned to us
        if (SiteID.isNew(siteID))
        {
            // The ID assigned by the site service replaces the DTO's ID as the return value.
            siteID = createSite(locale, scanConfig);
        }
        else
        {
            // For an update the DTO's own ID is returned unchanged.
            updateSite(locale, scanConfig);
        }
        return siteID;

    }

    /**
     * Tells the client whether to show the option tied to ms_sesuSystemPropertyName, reading that
     * property with false passed as the fallback.
     */
    @RequestMapping(value="/scan/config/should-show-sesu-option", method = RequestMethod.GET)
    @ResponseBody
    public boolean shouldShowSesuOption()
    {
    	return PropertyUtils.getBoolean(ms_sesuSystemPropertyName, false, null);
    }
    
    /**Gets the list of all discovery configurations
     * @param request The HttpServletRequest to get session and HTTP headers
     * @param id site id to check for discovery configurations
     * @return List&lt;DiscoveryConfigurationDTO&gt; the discovery configurations
     * @throws DiscoveryConfigServiceException 
     */
    @RequestMapping(value="/scan/config/{id}/discovery/configs", method={RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public List<DiscoveryConfigurationDTO> getDiscoveryConfigurations(HttpServletRequest request, @PathVariable("id") int id) throws DiscoveryConfigServiceException
    {
        List<DiscoveryConfigurationDTO> configurations = new ArrayList<>();
        // One converter instance serves the whole loop.
        DiscoveryConfigurationDTOConverter converter = new DiscoveryConfigurationDTOConverter();
        
        Collection<DiscoveryConfig> discoveryConfigs = m_discoveryConfigService.getDiscoveryConfigs();
        
        for (DiscoveryConfig discoveryConfig : discoveryConfigs)
        {
            // Null entries from the service are skipped rather than passed to the converter.
            if (discoveryConfig != null)
            {
                configurations.add(converter.convert(discoveryConfig));
            }
        }
        return configurations;

    }
    
    /**
     * Delete AssetGroup ScanTarget
     * @param configID Site ID
     * @param groupID Asset Group ID
     */
    @RequestMapping(value="/scan/config/{configID}/target/groups/{groupID}", method = RequestMethod.DELETE)
    public void removeAssetGroupScanTarget(@PathVariable("configID") int configID, @PathVariable("groupID") int groupID)
    {
        // Wraps the raw path IDs and removes only this one group from the site's asset-group
        // targets; the service takes a list, so a one-element list is passed.
        SiteID siteID = new SiteID(configID);
        AssetGroupID assetGroupID = new AssetGroupID(groupID);

        m_assetGroupService.removeAssetGroupScanTargets(siteID, Arrays.asList(assetGroupID));
    }
    
    /**Creates both AssetGroup IncludedScanTarget, or AssetGroup ExcludedScanTarget
     * @param configID site id which asset group will be associated with
     * @param groupID Asset Group ID
     * @param included true impacts an AssetGroup IncludedScanTarget, false an AssetGroup ExcludedScanTarget
     */
    @RequestMapping(value="/scan/config/{configID}/target/groups/{groupID}", method = RequestMethod.POST)
    public void createIncludedAssetGroupScanTarget(@PathVariable("configID") int configID, @PathVariable("groupID") int groupID, @RequestParam("included") boolean included)
    {
        SiteID siteID = new SiteID(configID);
        AssetGroupID assetGroupID = new AssetGroupID(groupID);
        // A one-element list again, so creation goes through the same list-based service call as
        // deletion, with included choosing inclusion or exclusion.
        m_assetGroupService.createAssetGroupScanTargets(siteID, Arrays.asList(assetGroupID), included);
    }
    
    /**Gets 2-letter codes countries should be coming from
     * @param request The HttpServletRequest to get session and HTTP headers
     * @return List&lt;String&gt; 2-lettered codes the countries should be coming from
     */
    @RequestMapping(value="/scan/organization/countries", method={RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public List<String> getOrganizationCountries(HttpServletRequest request)
    {
        // Returns CountryProvinceUtil's list as is; the request is not consulted.
        return CountryProvinceUtil.getCountryList();
    }
    
    /**Gets the countries as XML
     * @param response The HttpServletResponse
     * @param tableID the table ID
     * @return String the XML export of the countries
     */
    @RequestMapping(value="/countries", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = "text/xml")
    @ResponseBody
    public String getCountries(HttpServletResponse response, @RequestParam("tableID") String tableID) throws IOException
    {
        // The content type is set on the response as well as declared in the mapping; a new
        // exporter builds the XML for the given table ID.
        response.setContentType("text/xml");
        return new CountrySynopsisExporter().export(tableID);
    }
    
    /**Gets the provinces of a country as XML
     * @param response The HttpServletResponse
     * @param tableID the table ID
     * @param country the country
     * @return String the XML export of the provinces
     */
    @RequestMapping(value="/provinces", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = "text/xml")
    @ResponseBody
    public String getProvinces(HttpServletResponse response, @RequestParam("tableID") String tableID, @RequestParam("country") String country) throws IOException
    {
        response.setContentType("text/xml");
        // Same as getCountries, except the exporter is also given the country to export provinces
        // for.
        return new ProvinceSynopsisExporter().export(tableID, country);
    }
    
    /**Gets provinces the scan is should be coming from
     * @param request The HttpServletRequest to get session and HTTP headers
     * @param country the 2-lettered country code
     * @return List&lt;String&gt; 2-lettered country codes the provinces should be coming from
     */
    @RequestMapping(value="/scan/organization/states/{country}", method={RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public List<String> getOrganizationStates(HttpServletRequest request, @PathVariable("country") String country)
    {
        // The country code goes straight to CountryProvinceUtil, which decides what an unknown
        // code yields.
        return CountryProvinceUtil.getProvinceList(country);
    }
    
    /**Gets the list of all users that do not have all site scope
     * @return List&lt;UserDTO&gt; the users who do not have all site scope
     */
    @RequestMapping(value="/scan/users", method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public List<UserDTO> getUsers()
    {
        // Builds one flat DTO per user, so the response carries only ID, login name, full name,
        // email and role.
        List<UserDTO> users = new ArrayList<>();
        Collection<AppUserSummary> retrievedUsers = m_userService.getUsersWithoutAllSiteScope();
        for (AppUserSummary user : retrievedUsers)
        {
            UserDTO updatedUser = new UserDTO();
            // Cast to Integer, so the user ID object must hold an Integer.
            updatedUser.setUserID((Integer) user.getUserID().getID());
            updatedUser.setUserName(user.getLoginName());
            updatedUser.setFullName(user.getFullName());
            updatedUser.setEmail(user.getEmail());
            // The role is the one the user holds in the current silo; getSiloAccessConfig must
            // return non-null for every listed user or this line throws a NullPointerException.
            updatedUser.setRole((String) user.getSiloAccessConfig(this.m_siloIDProvider.getID()).getRoleName().getID());
            users.add(updatedUser);
        }
        
        return users;
    }
    
    /**Gets html forms on the login site
     * @param urlString the site url to retrieve html forms
     * @return Set&lt;HTMLForm&gt; the html forms on login site
     * @throws ScanTargetException
     */
    @RequestMapping(value="/scan/config/html/forms", method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public Set<HTMLForm> getHtmlForms(@RequestParam("url") String urlString) throws ScanTargetException
    {
        // Insertion-ordered set: forms keep the order the retriever adds them, and equal forms
        // collapse into one.
        Set<HTMLForm> forms = new LinkedHashSet<HTMLForm>();
        try
        {
            // The URL is parsed before the retriever runs, so a malformed URL raises
            // MalformedURLException before any form is fetched; the retriever fills the set passed
            // in.
            HTMLFormRetriever.retrieveFormsForURL(new ParsedURL(urlString), forms, null, DEFAULT_LOGGER_LOGSINK);
            return forms;
        }
        catch (HTMLFormException e)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Problem retrieving login url.", e);
            // Host-not-found is a subtype of HTMLFormException, so instanceof separates it and
            // gives it its own error code; every other form error maps to FORM_PARSE.
            if(e instanceof HTMLFormHostNotFoundException)
            {
                throw new ScanTargetException("Form host not found.", ScanTargetException.ErrorCode.FORM_URL_NOT_FOUND);
            }
            else
            {
                throw new ScanTargetException("Problem processing form.", ScanTargetException.ErrorCode.FORM_PARSE);
            }
        }
        catch (MalformedURLException e)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Problem parsing form url.", e);
            // An unparsable URL maps to FORM_URL_INVALID, distinct from the code for an
            // unreachable host.
            throw new ScanTargetException("Problem processing form.", ScanTargetException.ErrorCode.FORM_URL_INVALID);
        }

    }
    
    /**test web credentials AND returns if credentials are valid
     * @param request The HttpServletRequest to get session and HTTP headers
     * @param engineID the id of the scan engine to validate with
     * @param webCreds the web credentials to validate
     * @return boolean if credentials are valid or not
     * @throws ScanCredentialsException
     * @throws DataStoreException
     * @throws SQLException
     * @throws ScanEngineServiceException
     */
    @RequestMapping(value="/scan/config/{engineID}/web/credential/test", method = RequestMethod.POST)
    @ResponseBody
    public boolean validateWebCredentials(HttpServletRequest request, @PathVariable("engineID") int engineID, @RequestBody WebAuthDTO webCreds) 
            throws ScanCredentialsException, DataStoreException, SQLException, ScanEngineServiceException
    {
    	// Starts false and becomes true only when the engine's validator returns true.
    	boolean credentialsValid = false;
		// The engine ID from this lookup chooses which engine's credential validator runs the
		// test.
		ScanEngine scanEngine = m_scanEngineService.getScanEngine(engineID, true);
		WebAuthDTOConverter webAuthdtoConverter = setupWebAuthDTOConverter();
		
		// Converts the posted DTO, with secrets handled by the shared encryptor, into the
		// credential object the validator takes.
		WebApplicationCredentials webApplicationCredentials = webAuthdtoConverter.convertToWebApplicationCredentials(webCreds);	

	    // The DTO's service name selects the mode: WebFormAuthDTO tests as an HTML form login and
	    // any other value as HTTP headers; a null service name throws NullPointerException here.
	    String siteString = webCreds.getServiceName().equals("WebFormAuthDTO") ? "htmlform" : "httpheaders";
	    try {						
	    	// The session endpoint is derived from the base URL, and validation runs against that
	    	// endpoint rather than the raw URL.
	    	credentialsValid = NSC.getScanManager().getEngineCredentialValidator(scanEngine.getEngineID()).validateCredentials(
	    			siteString, HTTPUtils.getSessionEnpoint(new ParsedURL(webCreds.getBaseURL())), webApplicationCredentials);
			
		} catch (IOException e) {
			 // I/O failures become a SERVICE-coded credentials exception, which the matching
			 // @ExceptionHandler renders.
			 LoggerConstants.DEFAULT_LOGGER.error("Problem validation web credentials",e);
	            throw new ScanCredentialsException("There was a problem validating the provided credentials.", ScanCredentialsException.ErrorCode.SERVICE);
		} catch (RuntimeException e) {
			if (e.getMessage() != null && (e.getMessage().equals(String.format("The specified service is unsupported: ", siteString)))) {
				credentialsValid = false;
			}
		}
	    
        return credentialsValid;
    }

    /**
     * Method to validate the hosts as true network addresses rather than just strings, by parsing them with the core libraries.
     * We do this because the data received from clients could have interesting strings that represent hosts.
     * @param scanConfig The scan configuration
     * @param locale The local we are in
     * @throws NoSuchMessageException
     * @throws ScanTargetException 
     */
    public void validateHosts(ScanConfigurationDTO scanConfig, Locale locale) throws NoSuchMessageException, ScanTargetException
    {
        // Collectors filled in place by parseAndValidateList; bad entries from both the included
        // and excluded lists gather in one invalidTargets list.
        ArrayList<AddressRange<IPAddress>> includedRanges = new ArrayList<>();
        ArrayList<DNSName> includedNamedHosts = new ArrayList<>();
        ArrayList<String> invalidTargets = new ArrayList<>();
        boolean isDynamic = scanConfig.isDynamic();
        
        // Entries are joined with newlines so the target parser sees one per line; both
        // getIncludedTargets and getExcludedTargets must be non-null.
        String includedHostsList = StringUtils.join(scanConfig.getIncludedTargets().getAddresses().toArray(), "\n");
        String excludedHostsList = StringUtils.join(scanConfig.getExcludedTargets().getAddresses().toArray(), "\n");
        
        //critical to get includedRanges and namedHosts as a reference
        this.parseAndValidateList (includedHostsList, includedRanges, includedNamedHosts, invalidTargets, isDynamic);
        
        ArrayList<AddressRange<IPAddress>> excludedRanges = new ArrayList<>();
        ArrayList<DNSName> excludedNamedHosts = new ArrayList<>();
        this.parseAndValidateList(excludedHostsList, excludedRanges, excludedNamedHosts, invalidTargets, isDynamic);
        // All further checks run only when every entry parsed; otherwise a single exception lists
        // every bad entry.
        if (invalidTargets.isEmpty())
        {
            boolean uniqueTargets;
            // True when the exclusions remove every included range, for instance an included range
            // fully covered by an excluded one.
            uniqueTargets = AddressRange.consolidateRanges(includedRanges, excludedRanges).isEmpty();
            if (uniqueTargets)
            {
                // Names are checked only when no ranges remain, so uniqueTargets ends true only if
                // both ranges and named hosts are fully excluded.
                ArrayList<DNSName> hostnames = new ArrayList<>(includedNamedHosts);
                hostnames.removeAll(excludedNamedHosts);
                uniqueTargets = hostnames.isEmpty();
            }
            List<AssetGroupDTO> includeAssetgroups = scanConfig.getIncludedTargets().getAssetGroups();
            List<AssetGroupDTO> excludeAssetgroups = scanConfig.getExcludedTargets().getAssetGroups();
            // Example: a static site with no asset groups on either side (two empty lists compare
            // equal) and every address excluded fails here as included-and-excluded; the
            // comparison is order-sensitive.
            if (ListUtils.isEqualList(includeAssetgroups, excludeAssetgroups) && uniqueTargets && !isDynamic)
            {
                throw new ScanTargetException("Asset group scan targets cannot be included and excluded at the same time",
                     ScanTargetException.ErrorCode.INCLUDED_AND_EXCLUDED);
            }
            else
            {
                // Reached when the group lists differ or targets remain: a static site that
                // includes no asset groups and has all its addresses and names excluded gets the
                // localized site-exclusion message.
                if (uniqueTargets && !isDynamic && includeAssetgroups.isEmpty())
                {
                    // globally disallow a ScanConfig with no included targets
                    throw new ScanTargetException(m_messageSource.getMessage("siteExclusion.error", null, locale),
                         ScanTargetException.ErrorCode.INCLUDED_AND_EXCLUDED);
                }
            }
            
            // validate the scheduled hosts
            for (ScanRepeaterDTO scanRepeaterDTO : scanConfig.getScanSchedule().getRepeaters())
            {
                // The cast assumes each repeater is a ScanRepeater; any other Repeater type throws
                // ClassCastException here.
                ScanRepeater scanRepeater = (ScanRepeater) scanRepeaterDTO.getRepeater();
                if (scanRepeater.hasHostsDefined())
                {
                        // validateScheduleHosts checks the whole schedule, so it runs once for
                        // each repeater that defines hosts, always with the same arguments.
                        this.validateScheduleHosts(scanConfig, locale, invalidTargets, isDynamic );
                }
            }
        }
        else {
            // throw an exception when the scan includes an invalid target.
            throw new ScanTargetException("You have specified invalid target asset information:" + invalidTargets.toString(),
                     ScanTargetException.ErrorCode.INCLUDED_AND_EXCLUDED);
        }

    }
    
    /**
     * Validates that the hosts defined by the schedule are not empty if the global config is. Also verifies that the hosts defined by the schedule are a true subset of
     * the global hosts. A schedule could define more or even different targets to scan, but if the overall site excludes targets globally, then it is by definition
     * not valid
     * @param scanConfig the scan configuration
     * @param locale the locale for error messages
     * @param invalidTargets collects the invalid targets
     * @param isDynamic whether the site is dynamic
     * @throws ScanTargetException 
     */
    private void validateScheduleHosts(ScanConfigurationDTO scanConfig, Locale locale, ArrayList<String> invalidTargets, boolean isDynamic) throws ScanTargetException
    {
        // Targets from all repeaters are merged into one included and one excluded set.
        ScanTargets includedRanges = new ScanTargets();
        ScanTargets excludedRanges = new ScanTargets();
        this.populateScheduleTargets(scanConfig.getScanSchedule().getRepeaters(), includedRanges, excludedRanges);
        // Group names from all repeaters, merged the same way.
        Pair<List<String>, List<String>> scheduleAssetgroupsPairs = this.extractAssetGroupsFromRepeaters(scanConfig.getScanSchedule().getRepeaters());
        List<String>  includedScheduleAssetGroups = scheduleAssetgroupsPairs.getA();
        List<String>  excludedScheduleAssetGroups = scheduleAssetgroupsPairs.getB();
        // now get the included config
        ScanTargets includedGlobalRangesDTO = new ScanTargets();
        // The site-wide lists are parsed again into ScanTargets so they can be compared with the
        // schedule's targets through isSubset.
        this.parseAndValidateList(StringUtils.join(scanConfig.getIncludedTargets().getAddresses().toArray(), "\n"), includedGlobalRangesDTO, invalidTargets, isDynamic);
        // now get the excluded config
        ScanTargets excludedGlobalRangesDTO = new ScanTargets();
        this.parseAndValidateList(StringUtils.join(scanConfig.getExcludedTargets().getAddresses().toArray(), "\n"), excludedGlobalRangesDTO, invalidTargets, isDynamic);
        // Site asset groups are reduced to names to match the plain names the repeaters carry.
        List<String>  includedGlobalAssetGroups = scanConfig.getIncludedTargets().getAssetGroups().stream().map(AssetGroupDTO::getName).collect(Collectors.toList());
        List<String>  excludedGlobalAssetGroups = scanConfig.getExcludedTargets().getAssetGroups().stream().map(AssetGroupDTO::getName).collect(Collectors.toList());

        
        // the global config and the schedule should not share targets
        excludedRanges.addAll(excludedGlobalRangesDTO);
        // Site exclusions are merged into the schedule's exclusions, so a schedule target excluded
        // at either level counts as removed; the group lists are fresh ArrayLists, so this does
        // not alter the repeaters.
        excludedScheduleAssetGroups.addAll(excludedGlobalAssetGroups);
        
        // These checks apply only when the schedule defines its own inclusions; a schedule with
        // only exclusions passes.
        if (!includedRanges.isEmpty() || !includedScheduleAssetGroups.isEmpty())
        {
            // Example: a schedule includes host a, the site excludes a, and neither level names
            // asset groups: nothing is left to scan, so the save is rejected.
            if (includedGlobalAssetGroups.isEmpty() && includedScheduleAssetGroups.isEmpty() && this.isNoTargets(includedRanges, excludedRanges) && this.isNoNamedHosts(includedRanges, excludedRanges))
            {
                // globally disallow a ScanConfig with no included targets
                throw new ScanTargetException(m_messageSource.getMessage("siteExclusion.error", null, locale),
                     ScanTargetException.ErrorCode.INCLUDED_AND_EXCLUDED);
            }
            // On a static site, rejected when the schedule includes groups and the site's included
            // group list equals the combined excluded list in the same order.
            if ((!includedScheduleAssetGroups.isEmpty() && ListUtils.isEqualList(includedGlobalAssetGroups, excludedScheduleAssetGroups)) && !scanConfig.isDynamic())
            {
                throw new ScanTargetException("Asset group scan targets cannot be included and excluded at the same time",
                     ScanTargetException.ErrorCode.INCLUDED_AND_EXCLUDED);
            }
            
            else
            {
                // verify that the schedule targets are a subset
                ArrayList<String> errorMessages = new ArrayList<>();
                // The site's included targets judge the schedule's included targets; reasons
                // collected in errorMessages are appended to the exception text.
                if (!includedGlobalRangesDTO.isSubset(includedRanges, errorMessages))
                {
                    throw new ScanTargetException("You have provided invalid target information" + errorMessages.toString(),
                             ScanTargetException.ErrorCode.OVERRIDE_NOT_SUBSET);
                }
                
                // Every schedule group must be among the site's included groups by name; e.g. site
                // groups A and B allow a schedule with B but reject one with C.
                if (!includedScheduleAssetGroups.isEmpty() && !includedGlobalAssetGroups.containsAll(includedScheduleAssetGroups))
                {
                    throw new ScanTargetException("You have provided invalid asset group information",
                             ScanTargetException.ErrorCode.OVERRIDE_NOT_SUBSET);
                }
                
            }   
        }
    }
        
    /**
     * Parses the merged inclusion and exclusion statements of all repeaters into the given
     * ScanTargets and throws if any fails; it uses its own invalid list, so the caller's list is
     * untouched.
     */
    private void populateScheduleTargets(List<ScanRepeaterDTO> scanRepeaters, ScanTargets includedTargets, ScanTargets excludedTargets) throws ScanTargetException
    {
        ArrayList<String> invalidTargets = new ArrayList<>();
        Pair<ArrayList<String>, ArrayList<String>> targetsPair = this.extractTargetsFromRepeaters(scanRepeaters);
        // get included target ranges 
        String includeHostsList = StringUtils.join(targetsPair.getA().toArray(), "\n");
        
        // get excluded range pairs
        String excludeHostsList = StringUtils.join(targetsPair.getB().toArray(), "\n");
        this.parseAndValidateList(includeHostsList, includedTargets, invalidTargets, true);
        this.parseAndValidateList(excludeHostsList, excludedTargets, invalidTargets, true);
        
        if (!invalidTargets.isEmpty())
        {
            // throw an exception when the scan includes an invalid target.
            throw new ScanTargetException("You have specified invalid target asset information" + invalidTargets.toString(),
                 ScanTargetException.ErrorCode.INCLUDED_AND_EXCLUDED);
        }
    }
    
    /**
     * Concatenates the inclusion and exclusion statements of every ScanRepeater in order, skipping
     * other repeater types and null lists; duplicates are kept.
     */
    private Pair<ArrayList<String>, ArrayList<String>> extractTargetsFromRepeaters(List<ScanRepeaterDTO> scanRepeaters)
    {
        ArrayList<String> includedStatements = new ArrayList<>();
        ArrayList<String> excludedStatements = new ArrayList<>();
        
        for (ScanRepeaterDTO scanRepeaterDTO : scanRepeaters)
        {
            Repeater repeater = scanRepeaterDTO.getRepeater();
            
            if (repeater instanceof ScanRepeater)
            {
                ScanRepeater scanRepeater = (ScanRepeater) repeater;
                if (scanRepeater.targetInclusions() != null)
                {
                    includedStatements.addAll(scanRepeater.targetInclusions());
                }
                if (scanRepeater.targetExclusions() != null)
                {
                    excludedStatements.addAll(scanRepeater.targetExclusions());
                }
            }
        }
        
        return new Pair<>(includedStatements, excludedStatements);
    }
    
    /**
     * Collects the asset groups included and excluded by the schedule repeaters.
     * @param scanRepeaters the schedule repeaters
     * @return the included and the excluded asset groups
     */
    private Pair<List<String>, List<String>> extractAssetGroupsFromRepeaters(List<ScanRepeaterDTO> scanRepeaters)
    {
        // Plain ArrayLists are returned so validateScheduleHosts can append the site exclusions to
        // the second list.
        List<String> includedStatements = new ArrayList<>();
        List<String> excludedStatements = new ArrayList<>();
        
        for (ScanRepeaterDTO scanRepeaterDTO : scanRepeaters)
        {
            Repeater repeater = scanRepeaterDTO.getRepeater();
            
            if (repeater instanceof ScanRepeater)
            {
                ScanRepeater scanRepeater = (ScanRepeater) repeater;
                if (scanRepeater.getIncludedAssetGroups()!= null)
                {
                    includedStatements.addAll(scanRepeater.getIncludedAssetGroups());
                }
                if (scanRepeater.getExcludedAssetGroups() != null)
                {
                    excludedStatements.addAll(scanRepeater.getExcludedAssetGroups());
                }
            }
        }
        return new Pair<>(includedStatements, excludedStatements);
    }
    
    /**
     * Parses the hosts into the scan targets; the hosts are always parsed as non-dynamic.
     * @param commaDelimitedHostsArray the hosts to parse
     * @param scanTargets receives the parsed targets
     * @param invalidTargets receives the invalid targets
     * @param isDynamic whether the site is dynamic
     */
    private void parseAndValidateList(String commaDelimitedHostsArray, ScanTargets scanTargets, ArrayList<String> invalidTargets,  boolean isDynamic)
    {
        // The parser reports bad entries as pairs; only the second element, the entry text, is
        // kept.
        List<Pair<Integer, String>> tempInvalidTargets = new ArrayList<>();
        // Appends to scanTargets rather than replacing it, so repeated calls accumulate.
        scanTargets.addAll(ScanTargetUtils.parseScanTargets(commaDelimitedHostsArray, tempInvalidTargets, false));
        invalidTargets.addAll(tempInvalidTargets.stream().map(Pair::getB).collect(Collectors.toList()));
    }

    /**
     * @return whether no address ranges remain once the excluded ones are removed
     */
    private boolean isNoTargets(ScanTargets included, ScanTargets excluded)
    {
        return AddressRange.consolidateRanges(included.addressRanges(), excluded.addressRanges()).isEmpty();
    } 

    /**
     * @return whether no named hosts remain once the excluded ones are removed
     */
    private boolean isNoNamedHosts(ScanTargets included, ScanTargets excluded)
    {
        // Copied first, so removeAll does not change the included targets' own list.
        List<DNSName> discoveredHostnames = new ArrayList<>(included.namedHosts());
        discoveredHostnames.removeAll(excluded.namedHosts());
        return discoveredHostnames.isEmpty();
    }
    
    /**
     * @param commaDelimitedHostsArray the hosts to parse
     * @param ranges receives the parsed address ranges
     * @param namedHosts receives the parsed named hosts
     * @param invalidTargets receives the invalid targets
     * @param isDynamic whether the site is dynamic
     */
    private void parseAndValidateList (String commaDelimitedHostsArray, ArrayList<AddressRange<IPAddress>> ranges, ArrayList<DNSName> namedHosts, ArrayList<String> invalidTargets, boolean isDynamic)
    {
        // Unlike the ScanTargets overload, this one passes isDynamic to the parser and splits its
        // result into address ranges and named hosts.
        List<Pair<Integer, String>> tmpInvalidTargets = new ArrayList<>();
        ScanTargets scanTargets = ScanTargetUtils.parseScanTargets(commaDelimitedHostsArray, tmpInvalidTargets, isDynamic);
        for (AddressRange<IPAddress> range : scanTargets.addressRanges()) 
        { 
            ranges.add(range);
        }
        
        for (DNSName namedHost : scanTargets.namedHosts()) 
        {   
            namedHosts.add(namedHost);           
        }
        
        // Keeps only the text of each bad entry and drops its integer.
        for(Pair<Integer, String> p : tmpInvalidTargets) 
        { 
            invalidTargets.add(p.getB()); 
        }
        
    }
        
    /**
     * Wires the six services the converter needs; getScanConfig and getSiteConfig each call this
     * per request.
     */
    private ScanConfigurationConverter setupScanConfigurationConverter(){
        ScanConfigurationConverter converter = new ScanConfigurationConverter();
        converter.setAssetGroupService(this.m_assetGroupService);
        converter.setSiteService(this.m_siteService);
        converter.setEncryptor(this.m_secretEncryptor);
        converter.setCredentialService(this.m_scanCredentialService);
        converter.setScanTemplateService(this.m_scanTemplateService);
        converter.setScanEngineService(this.m_scanEngineService);
        return converter;
    }
    
    /**
     * The credential converter needs only the site service and the encryptor.
     */
    private WebAuthDTOConverter setupWebAuthDTOConverter()
    {
    	WebAuthDTOConverter webAuthConv = new WebAuthDTOConverter();
    	webAuthConv.setSiteService(this.m_siteService);
    	webAuthConv.setSecretEncryptor(this.m_secretEncryptor);
    	return webAuthConv;
    }
    
    /**Creates site config
     * @param scanConfig the scan configuration
     * @return SiteConfig
     * @throws ScanCredentialsException 
     * @throws ScanConfigurationException 
     * @throws ScanConfigLicenseException 
     * @throws ScanCredentialServiceException 
     * @throws DiscoveryConfigServiceException 
     */
    private SiteConfig getSiteConfig(ScanConfigurationDTO scanConfig) throws ScanCredentialsException, ScanConfigurationException, ScanConfigLicenseException, ScanCredentialServiceException, DiscoveryConfigServiceException
    {
        // Conversion needs the template object, so it is resolved first from the posted template
        // ID.
        ScanConfigurationConverter converter = setupScanConfigurationConverter();
        BaseScanTemplate scanTemplate = null;
        try 
        {
            // A null or empty template ID leaves scanTemplate null, and null is what the converter
            // receives.
            if (!Strings.isNullOrEmpty(scanConfig.getTemplateID()))
            {
                scanTemplate = this.m_scanTemplateService.getScanTemplate(scanConfig.getTemplateID());
            }
        } catch ( UnlicensedScanTemplateException e)
        {
            // An unlicensed template is reported as a license error with the SCAN_TEMPLATE code
            // before any conversion runs.
            throw new ScanConfigLicenseException(ScanConfigLicenseException.ErrorCode.SCAN_TEMPLATE, "Unlicensed template",e);
        }

        // The current silo ID is attached during conversion.
        return converter.convert(scanConfig, this.m_siloIDProvider.getID(), scanTemplate);
    }
    
    /**
     * @param mapper the mapper to register the handler with
     */
    private void registerProblemHandler(ObjectMapper mapper)
    {
        // Adds a handler to the mapper's handler chain; it applies to every bean this mapper
        // reads, not only scan configurations.
        mapper.addHandler(new DeserializationProblemHandler()
        {
            @Override
            public boolean handleUnknownProperty( DeserializationContext ctxt, JsonParser parser, JsonDeserializer<?> deserializer,
                Object beanOrClass, String propertyName ) throws IOException, JsonProcessingException
            {
                // if an unmapped property occurs, log it and skip its value by advancing the parser

                LoggerConstants.DEFAULT_LOGGER.debug( String.format( "JSONObjectMapper ignoring unknown property %s: %s, in %s", 
                    propertyName, parser.getCurrentToken().toString(), beanOrClass.getClass().getSimpleName() ) );
                // skipChildren moves past the whole value when the current token opens an object
                // or array, so nested content is not read as properties; for a scalar it does
                // nothing, because the value is already the current token.
                parser.skipChildren();
                // Returning true tells Jackson the property was handled, so deserialization
                // continues instead of failing on the unknown name.
                return true;
            }
        });
    }
    
    /**
     * @param locale the locale for error messages
     * @param scanConfig the scan configuration
     * @return int of the site ID
     * @throws ScanCredentialsException
     * @throws ScanConfigurationException
     * @throws ScanConfigLicenseException 
     * @throws ScanCredentialServiceException 
     * @throws DiscoveryConfigServiceException 
     */
    private int createSite(Locale locale, ScanConfigurationDTO scanConfig) throws ScanCredentialsException, ScanConfigurationException, ScanConfigLicenseException, ScanCredentialServiceException, DiscoveryConfigServiceException
    {
        // Built outside the try, so conversion and license errors propagate as declared instead of
        // being remapped below.
        SiteConfig siteConfig = this.getSiteConfig(scanConfig);
        try
        {
            // Returns the raw int ID of the newly created site.
            return m_siteService.createSite(siteConfig).getID();
        }
        catch(DuplicateSiteNameException e)
        {
            throw new ScanConfigurationException(ScanConfigurationException.ErrorCode.DUPLICATE_SCANCONFIG_NAME, String.format("Scan config with name, %s, already exists", scanConfig.getName()), e);
        }
        catch (Exception e)
        {
            // throw specific errors for things wrong with our data.
            throwSpecificError(locale, e.getMessage());
            // throw a generic error
            String errorMessage = this.m_messageSource.getMessage("siteSave.error", null, locale);
            // If throwSpecificError recognized the message it has already thrown; otherwise the
            // localized generic create error wraps the cause.
            throw new ScanConfigurationException(ScanConfigurationException.ErrorCode.CREATE, errorMessage, e);
        }

    }
    
    /**
     * Updates the site
     * @param locale the locale for error messages
     * @param scanConfigInput the scan configuration
     * @throws ScanConfigurationException
     * @throws TagException 
     * @throws ScanConfigLicenseException 
     * @throws ScanCredentialServiceException 
     * @throws DiscoveryConfigServiceException 
     */
    private void updateSite(Locale locale, ScanConfigurationDTO scanConfigInput) throws ScanCredentialsException, ScanConfigurationException, TagException, ScanConfigLicenseException, ScanCredentialServiceException, DiscoveryConfigServiceException
    {
        // As in createSite, conversion errors escape before the try.
        SiteConfig siteConfig = this.getSiteConfig(scanConfigInput);
        try
        {
            m_siteService.updateSite(siteConfig);
        }
        catch(DuplicateSiteNameException e)
        {
            throw new ScanConfigurationException(ScanConfigurationException.ErrorCode.DUPLICATE_SCANCONFIG_NAME, String.format("Scan config with name, %s, already exists", scanConfigInput.getName()), e);
        }
        catch (Exception e)
        {
            // throw specific errors for things wrong with our data.
            throwSpecificError(locale, e.getMessage());
            // throw a generic error
            String errorMessage = this.m_messageSource.getMessage("siteUpdate.error", null, locale);
            // Reached only when throwSpecificError found no match; the localized generic update
            // error wraps the cause.
            throw new ScanConfigurationException(ScanConfigurationException.ErrorCode.UPDATE, errorMessage, e);
        }
    }

    /**
     * @param locale 
     *        The locale to use for the error messages.
     * @param errorMessage 
     *        The error returned from the service level, this could be fabricated data as well for these specific cases.
     * @throws NoSuchMessageException 
     * @throws ScanConfigLicenseException 
     */
    private void throwSpecificError(Locale locale, String errorMessage) throws NoSuchMessageException, ScanConfigLicenseException
    {
        // A failure with no message cannot match any known text, so the caller falls through to
        // its generic error.
        if (errorMessage == null)
        {
            return;
        }
        // The first two cases need an exact match with localized text; the rest match substrings
        // of fixed English text, and the license check comes first, so any message containing
        // license is classed as a license error before the schedule checks.
        if (errorMessage.equals(m_messageSource.getMessage("exceedLicensedIPCount.error", null, locale)))
        {
            throw new ScanConfigLicenseException(m_messageSource.getMessage("exceedLicensedIPCount.error", null, locale), ScanConfigLicenseException.ErrorCode.LICENSE_EXCEEDED);
        }
        else if (errorMessage.equals(m_messageSource.getMessage("noLicense", null, locale)))
        {
            throw new ScanConfigLicenseException(m_messageSource.getMessage("exceedLicensedIPCount.error", null, locale), ScanConfigLicenseException.ErrorCode.NO_LICENSE);
        }
        else if (errorMessage.toLowerCase().contains("license"))
        {
            // catch-all for any other license related message
            throw new ScanConfigLicenseException(m_messageSource.getMessage("exceedLicensedIPCount.error", null, locale), ScanConfigLicenseException.ErrorCode.LICENSE);
        }
        else if (errorMessage.contains("The requested schedules have clashing first run times"))
        {
            // Schedule and blackout problems are also thrown as ScanConfigLicenseException, each
            // with its own code and localized message, so they reach the license exception
            // handler.
            throw new ScanConfigLicenseException(m_messageSource.getMessage("next_run_time.error", null, locale), ScanConfigLicenseException.ErrorCode.NEXT_RUN_TIME);
        }
        else if (errorMessage.contains("A non repeating scheduled scan has a start time in the past and will never run."))
        {
            throw new ScanConfigLicenseException(m_messageSource.getMessage("adhoc_past.error", null, locale), ScanConfigLicenseException.ErrorCode.ADHOC_PAST);
        }
        else if (errorMessage.contains("The requested schedules overlap due to the duration setting"))
        {
            throw new ScanConfigLicenseException(m_messageSource.getMessage("duration.error", null, locale), ScanConfigLicenseException.ErrorCode.DURATION);
        }
        else if (errorMessage.contains("Cannot change the scan template, scan targets or scan schedule while the site has a scheduled scan that is running or paused."))
        {
            throw new ScanConfigLicenseException(m_messageSource.getMessage("scan.schedule.paused.error", null, locale), ScanConfigLicenseException.ErrorCode.PAUSED_SCAN);
        }
        else if (errorMessage.contains("Cannot change the scan template, scan targets or scan schedule while the site has an ad-hoc scan that is running or paused."))
        {
            throw new ScanConfigLicenseException(m_messageSource.getMessage("scan.adhoc.paused.error", null, locale), ScanConfigLicenseException.ErrorCode.PAUSED_SCAN);
        }
        else if (errorMessage.contains("The requested blackouts have clashing first run times"))
        {
            throw new ScanConfigLicenseException(m_messageSource.getMessage("next_run_time_blackout.error", null, locale), ScanConfigLicenseException.ErrorCode.NEXT_RUN_TIME_BLACKOUT);
        }
        else if (errorMessage.contains("A non repeating blackout period has a start time in the past and will never run"))
        {
            throw new ScanConfigLicenseException(m_messageSource.getMessage("adhoc_past_blackout.error", null, locale), ScanConfigLicenseException.ErrorCode.ADHOC_PAST_BLACKOUT);
        }
        else if (errorMessage.contains("The requested blackouts overlap due to the duration setting"))
        {
            throw new ScanConfigLicenseException(m_messageSource.getMessage("duration_blackout.error", null, locale), ScanConfigLicenseException.ErrorCode.DURATION_BLACKOUT);
        }
        else if (errorMessage.contains("Schedule names must be unique"))
        {
            // If nothing matches, the method returns normally and the caller throws its generic
            // error.
            throw new ScanConfigLicenseException(m_messageSource.getMessage("duplicate_schedule_names.error", null, locale), ScanConfigLicenseException.ErrorCode.DUPLICATE_SCHEDULE_NAMES);
        }
    }
}
