/*
 * Serves the discovery pages of the console: it forwards two JSP views, reads and saves discovery
 * connections (as XML through an importer and exporter, or as a JSON DTO built into a config),
 * manages Sonar discovery queries, deletes discovered assets, and returns tables as JSON pages or
 * CSV downloads. Most table handlers follow one path: request paging parameters become page
 * criteria plus a fresh UserPreferences, a column sort is resolved by table name, and a config or
 * asset service is queried with IDs paired with the current silo. The results are then wrapped in
 * a Page or written as CSV rows. Collaborators are held in fields set through setters and used
 * without null checks. Failures are mostly logged and answered with a localized message, a bare
 * status, or a 400 from the class's exception handler.
 */
package com.belbeno.nexpose.nsc.controller;

import com.belbeno.csv.CSVWriter;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.labs.sonar.api.v2.type.DnsRecord;
import com.belbeno.lang.Pair;
import com.belbeno.license.LicenseException;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.domain.discovery.DiscoveryCollectionMethod;
import com.belbeno.nex.domain.discovery.DiscoverySource;
import com.belbeno.nex.domain.discovery.aws.AWSRegion;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaData;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaDataAWS;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInDiscoveryMetaDataActiveSync;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.site.discovery.DiscoveryProtocol;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nex.system.user.UserPreferences;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.config.discovery.DiscoveryConfigBuilder;
import com.belbeno.nexpose.config.discovery.DiscoveryConfigImporter;
import com.belbeno.nexpose.config.discovery.DiscoveryConfigService;
import com.belbeno.nexpose.config.discovery.DiscoveryQuery;
import com.belbeno.nexpose.config.discovery.DiscoveryQueryID;
import com.belbeno.nexpose.config.discovery.service.DiscoveryConfigServiceException;
import com.belbeno.nexpose.discovery.DiscoveryAsset;
import com.belbeno.nexpose.discovery.DiscoveryAssetEvent;
import com.belbeno.nexpose.discovery.DiscoveryAssetRowMapper;
import com.belbeno.nexpose.discovery.DiscoveryAssetService;
import com.belbeno.nexpose.discovery.DynamicSiteStatistics;
import com.belbeno.nexpose.discovery.service.DiscoveryAssetServiceException;
import com.belbeno.nexpose.discovery.sonar.SonarUtils;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.nsc.controller.assembler.SearchCriteriaAssembler;
import com.belbeno.nexpose.nsc.controller.converter.DiscoveryMetadataOptionsDTOConverter;
import com.belbeno.nexpose.nsc.controller.dto.DateRangeDTO;
import com.belbeno.nexpose.nsc.controller.dto.DiscoveryAssetDTO;
import com.belbeno.nexpose.nsc.controller.dto.DiscoveryConfigurationDTO;
import com.belbeno.nexpose.nsc.controller.dto.DiscoveryQueryDTO;
import com.belbeno.nexpose.nsc.controller.dto.UnmanagedAssetDTO;
import com.belbeno.nexpose.nsc.controller.dto.discovery.DiscoveryMetadataOptionsDTO;
import com.belbeno.nexpose.nsc.http.dyntable.DiscoveryConfigSynopsisExporter;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.nsc.tomcat.ajax.AjaxObject;
import com.belbeno.nexpose.pagination.AssetPageCriteria;
import com.belbeno.nexpose.pagination.AssetPageCriteria.PageType;
import com.belbeno.nexpose.pagination.DiscoveryAssetPageCriteria;
import com.belbeno.nexpose.pagination.DiscoveryAssetPageCriteria.DiscoveryAssetPageType;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.service.dhcp.api.IDHCPService;
import com.belbeno.service.sonar.api.ISonarService;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;
import com.belbeno.util.TimeUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.management.RuntimeErrorException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonBeanProcessor;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.core.convert.ConversionService;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.ModelAndView;
import org.xml.sax.SAXException;

/**
 * Controller for handling operations related to Discovery Assets. All requests
 * to the DiscoveryAssets page should be mapped in this controller.
 */
@PrivateAPI
public class DiscoveryAssetController extends BaseTableController
{
    /**
     * Turns the searchCriteria JSON parameter into SearchCriteria for a locale and marshals
     * criteria metadata for the metadataOptions endpoints. It is set only through
     * setSearchCriteriaAssembler near the end of the class and is dereferenced without a null
     * check, so it must be set before those handlers run.
     */
    private SearchCriteriaAssembler m_searchCriteriaAssembler;

    /**
     * Suffix appended to an event's description to form its message key: an event whose
     * description is d is resolved as d followed by this suffix, both in the JSON event table
     * built by fetchEvents and in the event CSV export.
     */
    private static final String m_eventDescriptionSuffix = ".event.description.label";

    /** The default engine pool to which the Discovery Connections will be assigned. */
    private static final int DEFAULT_SCAN_ENGINE_POOL_ID = 2;

    /**
     * Supplies the silo ID that each ConfigID built here is paired with, so config lookups, query
     * lookups and deletes are made within the current silo. Its getID is called again at every use
     * rather than cached in a field.
     */
    private ISiloIDProvider m_siloIDProvider;
    /**
     * Resolves sites for the site-based asset table and the site CSV export.
     */
    private SiteService m_siteService;
    /**
     * Used only for the latest discovery scan date range.
     */
    private ScanService m_scanService;
    /**
     * Reads, creates, updates and removes discovery connections, and answers the name and address
     * uniqueness checks.
     */
    private DiscoveryConfigService m_discoveryConfigService;
    /**
     * Handles discovered assets, Sonar discovery queries, asset events and dynamic site
     * statistics; most asset reads and deletes here go through it.
     */
    private DiscoveryAssetService m_discoveryAssetService;
    /**
     * Used only to list engines for a discovery connection type.
     */
    private ScanEngineService m_scanEngineService;

    /**
     * Maps a DiscoveryConfig to a DiscoveryConfigurationDTO for getDiscoveryConnectionConfig.
     */
    private ConversionService m_conversionService;

    /**
     * Like the other setters in the class, this stores a collaborator that handlers use without a
     * null check, so it must be set before any handler that needs it is called.
     */
    public void setSiteService( SiteService siteService )
    {
        m_siteService = siteService;
    }

    public void setDiscoveryConfigService( DiscoveryConfigService discoveryConfigService )
    {
        m_discoveryConfigService = discoveryConfigService;
    }

    public void setDiscoveryAssetService( DiscoveryAssetService discoveryAssetService )
    {
        m_discoveryAssetService = discoveryAssetService;
    }

    public void setSiloIDProvider( ISiloIDProvider siloIDProvider )
    {
        m_siloIDProvider = siloIDProvider;
    }

    public void setScanService( ScanService scanService )
    {
        m_scanService = scanService;
    }

    public void setScanEngineService( ScanEngineService scanEngineService )
    {
        m_scanEngineService = scanEngineService;
    }

    public void setConversionService( ConversionService conversionService )
    {
        m_conversionService = conversionService;
    }

    /**
     * Mapping to the jsp page
     * @param request HttpServletRequest
     * @return the jsp name
     * @throws DiscoveryConfigServiceException
     */
    @OverrideTypeRequestMapping
    @RequestMapping( value = "/admin/wizard/discovery-config.jsp", method = { RequestMethod.GET, RequestMethod.HEAD } )
    public String forwardDiscoveryConfig( HttpServletRequest request, @RequestParam( value = "discoveryconfigid",
        required = false ) Integer configID ) throws DiscoveryConfigServiceException
    {
        // Build a map of valid discovery types
        Map<String, String> types = new TreeMap<>();

        // Walks every DiscoveryType; because the result goes into a TreeMap, the JSP receives the
        // types ordered by their string names, not by enum order.
        for( DiscoveryType t : DiscoveryType.values() )
        {
            // Only types that are both licensed and editable are offered on this page, unlike
            // getDiscoveryTypes, which admits non-editable types when editable is false. Each
            // entry maps the type name to its default connection name.
            if( DiscoveryConfigService.isLicensed( t ) && t.isEditable() )
            {
                types.put( t.toString(), t.getDefaultConnectionName() );
            }
        }

        // Build a map of valid base protocols for each type
        Map<String, List<String>> protocols = new HashMap<>();

        // Only the VM_DISCOVERY and ACTIVEDIRECTORY_DISCOVERY protocol groups are exposed on this
        // page; getDiscoveryTypes also adds the two DHCP groups.
        List<String> vm = new ArrayList<String>();
        List<String> ad = new ArrayList<String>();

        for( DiscoveryProtocol p : DiscoveryProtocol.VM_DISCOVERY )
        {
            vm.add( p.toString() );
        }

        for( DiscoveryProtocol p : DiscoveryProtocol.ACTIVEDIRECTORY_DISCOVERY )
        {
            ad.add( p.toString() );
        }

        // The map keys are literal strings, not derived from the enum, so renaming a protocol
        // group constant does not change what the view receives.
        protocols.put( "VM_DISCOVERY", vm );
        protocols.put( "ACTIVEDIRECTORY_DISCOVERY", ad );

        // Build a map of AWS Region names to their endpoints
        Map<String, String> regions = new HashMap<>();
        // Maps each region's name to its endpoint; if two regions shared a name, the later one in
        // enum order would replace the earlier in this HashMap.
        for( AWSRegion r : AWSRegion.values() )
        {
            regions.put( r.getName(), r.getEndpoint() );
        }

        // The title used when initially creating a new content
        String title = "New Discovery Connection";

        // If the discovery config id is present, then obtain it from the database if it exists
        // and accordingly set the title.
        if( configID != null && configID > 0 )
        {
            // The request carries only the numeric ID; pairing it with the current silo ID forms
            // the key the config service looks up. IDs of zero or below skip the lookup and keep
            // the default title.
            ConfigID discoveryConfigID = new ConfigID( m_siloIDProvider.getID(), configID );
            DiscoveryConfig discoveryConfig = m_discoveryConfigService.getDiscoveryConfig( discoveryConfigID );
            // A config that is not found leaves the default title, so an unknown ID renders the
            // page as if a new connection were being created.
            if( discoveryConfig != null )
            {
                title = discoveryConfig.getName();
            }
        }

        // Adding common attributes
        request.setAttribute( "name", title );
        // The values are set as request attributes rather than returned in a model; the view named
        // below reads them while rendering the same request.
        request.setAttribute( "types", types );
        request.setAttribute( "protocols", protocols );
        request.setAttribute( "regions", regions );

        return "/admin/discovery-config";
    }

    /**
     * Forwards to the management view without loading any data; getAssetStatistics renders the
     * same view with a statistics entry added.
     */
    @OverrideTypeRequestMapping
    @RequestMapping( value = "/admin/discovery-management.jsp", method = { RequestMethod.GET, RequestMethod.HEAD } )
    public String forwardDiscoveryManagement( HttpServletRequest request )
    {

        return "admin/discovery-management";
    }

    /**
     * Returns a synopsis of the discovery config parameters in XML format
     *
     * @param configID the id of the config object
     * @param response the HTTPServletResponse object to write the XML to
     * @throws DiscoveryConfigServiceException
     * @throws IOException
     */
    @RequestMapping( value = "/discoveryAsset/discovery/config", method = { RequestMethod.GET, RequestMethod.HEAD } )
    public void getDiscoveryConfig( @RequestParam( value = "discoveryconfigid", required = false ) Integer configID,
        HttpServletResponse response ) throws DiscoveryConfigServiceException, IOException
    {
        // The content type is set before the output stream is taken, so it is in place before any
        // body bytes are written.
        response.setContentType( "text/xml" );

        DiscoveryConfig config = null;
        // With no ID the NEW_CONFIG template is exported, giving the form its blank defaults; with
        // an ID the stored config for this silo is fetched, and the exporter receives whatever the
        // service returns.
        if( configID != null )
        {
            ConfigID discoveryConfigID = new ConfigID( m_siloIDProvider.getID(), configID );
            config = m_discoveryConfigService.getDiscoveryConfig( discoveryConfigID );
        }
        else
        {
            config = DiscoveryConfig.NEW_CONFIG;
        }

        // get our XML exporter and export the data to the target output stream of the HTTP response
        DiscoveryConfigSynopsisExporter exporter = new DiscoveryConfigSynopsisExporter();
        // The exporter writes the config synopsis straight into the response stream through a
        // BufferedFormattedWriter. The handler returns void and takes the response, so Spring
        // renders no view.
        exporter.export( config, new BufferedFormattedWriter( response.getOutputStream() ) );
    }

    /**
     * Saves a discovery config.
     *
     * @param request
     * @return
     */
    @RequestMapping( value = "/discoveryAsset/discovery/config", method = RequestMethod.POST )
    public @ResponseBody AjaxObject saveDiscoveryConfig( final HttpServletRequest request )
    {
        // get our importer and let it parse the given input stream
        DiscoveryConfigImporter importer = new DiscoveryConfigImporter( m_siloIDProvider.getID() );

        // The importer is created with the current silo ID and parses the raw request body as XML;
        // a malformed document raises SAXException, which is caught below and reported in the
        // AjaxObject rather than as an HTTP error status.
        try
        {
            importer.parse( request.getInputStream() );
            DiscoveryConfig parsed = importer.getDiscoveryConfig();

            // if no config id is present, save the new config, otherwise update the existing one
            if( parsed.getConfigID() == null )
            {
                // A parsed config without an ID is new: createDiscoveryConfig persists it and then
                // starts its configuration task. A config with an ID is updated in place, and no
                // task is started on that path.
                createDiscoveryConfig( parsed );
            }
            else
            {
                m_discoveryConfigService.updateDiscoveryConfig( parsed );
            }

            // return a positive ajax object since no error occurred
            AjaxObject o = new AjaxObject();
            // Both outcomes use the response type SaveConfig, so the client can route the reply
            // the same way; only the success flag and the message differ.
            o.setResponseType( "SaveConfig" );
            o.setSuccess( true );
            return o;
        }
        catch( SAXException | DiscoveryConfigServiceException | IOException e )
        {
            // build a negative ajax object to communicate the error
            AjaxObject o = new AjaxObject( e.getMessage() );
            o.setResponseType( "SaveConfig" );
            o.setSuccess( false );
            return o;
        }
    }

    @RequestMapping( value = "/discoveryAsset/configuration", method = { RequestMethod.GET, RequestMethod.HEAD } )
    public @ResponseBody DiscoveryConfigurationDTO getDiscoveryConnectionConfig(
        @RequestParam( value = "discoveryConfigId", required = false ) final Integer configID )
            throws DiscoveryConfigServiceException, IOException
    {
        // Defaults to the NEW_CONFIG template, so a request without discoveryConfigId returns
        // blank form values instead of failing.
        DiscoveryConfig config = DiscoveryConfig.NEW_CONFIG;

        if( configID != null )
        {
            ConfigID discoveryConfigID = new ConfigID( m_siloIDProvider.getID(), configID );
            config = m_discoveryConfigService.getDiscoveryConfig( discoveryConfigID );
        }

        // The ConversionService performs the DiscoveryConfig to DTO mapping; a converter for that
        // pair must be registered with it, or the conversion fails.
        return m_conversionService.convert( config, DiscoveryConfigurationDTO.class );
    }

    @RequestMapping( value = "/discoveryAsset/configuration", method = RequestMethod.POST )
    public @ResponseBody void saveDiscoveryConnectionConfig( @RequestBody final DiscoveryConfigurationDTO payload,
            final HttpServletResponse response ) throws IOException
    {
        try
        {
            // Builds the domain config from the DTO through the private getDiscoveryConfig
            // overload; only a payload id that differs from ConfigID.NULL_ID's ID gives a config
            // with an ID, which selects update over create below.
            final DiscoveryConfig discoveryConfigToSave = getDiscoveryConfig( payload );
            if( discoveryConfigToSave.getConfigID() == null )
            {
                createDiscoveryConfig( discoveryConfigToSave );
            }
            else
            {
                m_discoveryConfigService.updateDiscoveryConfig( discoveryConfigToSave );
            }
        }
        catch( DiscoveryConfigServiceException exception )
        {
            // Service failures are reported as 403 with the raw exception message as the body;
            // other exceptions are not caught and propagate to Spring. On success nothing is
            // written and the default status stands.
            response.setStatus( HttpServletResponse.SC_FORBIDDEN );
            response.getWriter().write( exception.getMessage() );
        }
    }

    /**
     * Returns, as JSON, the data that forwardDiscoveryConfig puts on its JSP, with two
     * differences: regions are pairs of endpoint and name instead of a name-to-endpoint map, and
     * the DHCP_DISCOVERY and DHCP_SYSLOG protocol groups are included.
     */
    @RequestMapping( value = "/discoveryAsset/types", method = { RequestMethod.GET, RequestMethod.HEAD } )
    public @ResponseBody Map<String, Object> getDiscoveryTypes(
        @RequestParam( value = "editable", required = false, defaultValue = "false" ) boolean editable )
            throws IOException
    {
        // Build a list of valid discovery types
        final List<Pair<String, String>> types = new ArrayList<>();

        for( DiscoveryType t : DiscoveryType.values() )
        {
            // With editable false (the default) every licensed type is listed; with editable true
            // non-editable types are dropped. Example: a licensed, non-editable type appears for
            // editable=false and is left out for editable=true. An unlicensed type never appears.
            if( DiscoveryConfigService.isLicensed( t ) && ( !editable || t.isEditable() ) )
            {
                // A list of pairs keeps DiscoveryType.values() order, unlike the TreeMap used by
                // forwardDiscoveryConfig.
                types.add( new Pair<String, String>( t.toString(), t.getDefaultConnectionName() ) );
            }
        }

        // Build a map of valid base protocols for each type
        final Map<String, Object> protocols = new HashMap<>();

        final List<String> vm = new ArrayList<String>();
        final List<String> ad = new ArrayList<String>();
        final List<String> dhcp = new ArrayList<String>();
        final List<String> dhcpSyslog = new ArrayList<String>();

        for( DiscoveryProtocol p : DiscoveryProtocol.VM_DISCOVERY )
        {
            vm.add( p.toString() );
        }

        for( DiscoveryProtocol p : DiscoveryProtocol.ACTIVEDIRECTORY_DISCOVERY )
        {
            ad.add( p.toString() );
        }

        for( DiscoveryProtocol p : DiscoveryProtocol.DHCP_DISCOVERY )
        {
            dhcp.add( p.toString() );
        }

        for( DiscoveryProtocol p : DiscoveryProtocol.DHCP_SYSLOG )
        {
            dhcpSyslog.add( p.toString() );
        }

        protocols.put( "VM_DISCOVERY", vm );
        protocols.put( "ACTIVEDIRECTORY_DISCOVERY", ad );
        protocols.put( "DHCP_DISCOVERY", dhcp );
        protocols.put( "DHCP_SYSLOG", dhcpSyslog );

        // Build a list of AWS Region endpoints and names
        final List<Pair<String, String>> regions = new ArrayList<>();
        for( AWSRegion r : AWSRegion.values() )
        {
            // The endpoint is the first element of each pair here, the reverse of the
            // name-to-endpoint map the JSP page receives.
            regions.add( new Pair<String, String>( r.getEndpoint(), r.getName() ) );
        }

        // The root keys types, protocols and regions form the JSON object the client reads.
        final Map<String, Object> root = new HashMap<>();

        // Adding common attributes
        root.put( "types", types );
        root.put( "protocols", protocols );
        root.put( "regions", regions );

        return root;
    }

    /**
     * Validation of the discovery config (name must be unique)
     *
     * @param response HttpServletResponse
     * @param name String
     * @param id int
     * @return whether the name is unique
     * @throws DiscoveryConfigServiceException
     */
    @RequestMapping( value = "/discoveryAsset/config/name",
        method = { RequestMethod.GET, RequestMethod.HEAD } )
    public @ResponseBody ResponseEntity<Map<String, Object>> checkConfigName( HttpServletResponse response,
                                                                             @RequestParam( value = "name" )
                                                                             String name,
                                                                             @RequestParam( value = "id",
                                                                                 required = false,
                                                                                 defaultValue =
                                                                                     "-1" ) int id )
            throws DiscoveryConfigServiceException
    {
        // The caller's id defaults to -1, so a brand-new config can never match a stored config ID
        // in the check below.
        response.setContentType( "application/json" );
        Map<String, Object> json = new HashMap<>();
        boolean valueIsUnique = true;
        ConfigID nameID = null;
        // Finds whichever config already holds this name; null means the name is free.
        nameID = m_discoveryConfigService.getDiscoveryConfigID( name );

        // The name counts as taken only when it belongs to a different config. Example: editing
        // config 7 named Lab finds ID 7 for Lab, and 7 equals 7, so it stays unique; a new config
        // (id -1) choosing Lab finds 7, which differs from -1, and is reported as a duplicate with
        // configName echoed back.
        if( nameID != null && (long) nameID.getID() != id )
        {
            valueIsUnique = false;
            json.put( "configName", name );
        }

        // On this path error is always an empty string; service exceptions propagate out of the
        // method instead of filling it.
        json.put( "error", "" );
        json.put( "isUnique", valueIsUnique );

        return new ResponseEntity<>( json, HttpStatus.OK );
    }

    /**
     * Validation of the discovery config (address already in use)
     *
     * @param response HttpServletResponse
     * @param address String
     * @param id int
     * @return whether the address is unique
     * @throws DiscoveryConfigServiceException
     */
    @RequestMapping( value = "/discoveryAsset/config/folderPath",
        method = { RequestMethod.GET, RequestMethod.HEAD } )
    public @ResponseBody ResponseEntity<Map<String, Object>> checkConfigFolderPath( HttpServletResponse response,
                                                                                  @RequestParam( value = "path" )
                                                                                  String address,
                                                                                  @RequestParam( value = "id",
                                                                                      required = false,
                                                                                      defaultValue =
                                                                                          "-1" ) int id )
            throws DiscoveryConfigServiceException
    {
        response.setContentType( "application/json" );
        Map<String, Object> json = new HashMap<>();
        boolean valueIsUnique = true;
        ConfigID discoveryConfigID = null;

        // For an existing config (id above zero), an AWS connection skips the address check
        // altogether, since ignoreAWSConnectionCheck has already written isUnique true into the
        // map. Non-AWS configs and new ones (id -1 by default) continue to the address lookup.
        if(id > 0 && ignoreAWSConnectionCheck(id, json)) {
            return new ResponseEntity<>( json, HttpStatus.OK );
        }

        // Finds the config, if any, that already uses the address given in the path parameter.
        discoveryConfigID = m_discoveryConfigService.getDiscoveryConfigByAddress( address );

        // Same self-match rule as checkConfigName: the config that owns the address may keep it,
        // and any other owner makes it non-unique. Unlike checkConfigName, the conflicting value
        // is not echoed back.
        if( discoveryConfigID != null && (long) discoveryConfigID.getID() != id )
        {
            valueIsUnique = false;
        }
        json.put( "error", "" );
        json.put( "isUnique", valueIsUnique );

        return new ResponseEntity<>( json, HttpStatus.OK );
    }

    /**
     * Fetch the discovery configurations
     *
     * @param locale Locale
     * @param dir String
     * @param results int
     * @param startIndex int
     * @param sort String
     * @return discovery configurations
     */
    @RequestMapping( value = "/discoveryAsset/fetchAllDiscoveryConfigs", method = RequestMethod.POST )
    @ResponseBody
    public String fetchAllDiscoveryConfigs( Locale locale, //NOPMD
                                            @RequestParam( "dir" )
                                            String dir, @RequestParam( "results" )
                                            int results, @RequestParam( "startIndex" )
                                            int startIndex, @RequestParam( "sort" )
                                            String sort )
    {
        // An empty dir or sort returns a localized error string as the body with a normal status,
        // instead of throwing.
        if( dir.isEmpty() || sort.isEmpty() )
        {
            return m_messageSource.getMessage( "dataTransferPrevented.error", null, locale );
        }
        // A fresh UserPreferences holds only this request's sort and rows per page;
        // buildPageCriteria fills it and fetchDiscoveryConfiguration passes it to
        // synchronizeUserPreferences.
        UserPreferences preferences = new UserPreferences();

        DiscoveryAssetPageCriteria criteria = buildPageCriteria( DiscoveryAssetPageType.ALL_DISCOVERY_CONFIGS, dir,
                results, startIndex, sort, preferences );
        // The table name selects the column-sort set; a name that findColumnSort cannot resolve
        // makes fetchDiscoveryConfiguration throw IllegalArgumentException before its try block,
        // so that exception leaves this handler.
        return fetchDiscoveryConfiguration( criteria, locale,
                DiscoveryAssetColumnSort.ALL_DISCOVERY_CONFIGS.getTableName(), preferences );
    }

    /**
     * Persists a DiscoveryQueryDTO in the database
     *
     * @param request        HttpServletRequest
     * @param discoveryQuery DiscoveryQueryDTO
     * @return an instance of the JSON object.
     */
    @RequestMapping( value = "/discoveryAsset/discovery/query", 
                     method = RequestMethod.POST, 
                     produces = "application/json" )
    public ResponseEntity<Map<String, Object>> createOrUpdateDiscoveryQuery( HttpServletRequest request, 
                                                                             @RequestBody DiscoveryQueryDTO discoveryQuery )
    {
        // The map carries either a message key's text for a 400 or the saved query's id for a 200.
        Map<String, Object> map = new HashMap<>();
        try
        {
            Locale locale = request.getLocale();
            // The DTO's config ID is paired with the current silo ID, so the query is attached to
            // a connection looked up within the caller's silo.
            ConfigID configID = new ConfigID( m_siloIDProvider.getID(), discoveryQuery.getConfigID() );
            SearchCriteria searchCriteria = discoveryQuery.getSearchCriteria();
            String discoveryQueryName = discoveryQuery.getName();

            final DiscoveryConfig discoveryConfig = m_discoveryConfigService.getDiscoveryConfig( configID );
            // Criteria validity is computed before any branch, even when the criteria are null;
            // what null yields is decided by SonarUtils.
            final boolean isValidCriteria = SonarUtils.isValidDiscoveryQueryCriteria( searchCriteria );

            // Should not be able to create/update a discovery query without a name, with invalid
            // criteria or for a connection that is not of the Sonar type.
            if( discoveryQueryName == null || !isValidCriteria || discoveryConfig.getType() != DiscoveryType.SONAR )
            {
                // Only one message is returned, by precedence: missing name, then missing
                // criteria, then a non-Sonar connection, then invalid criteria. Example: a named
                // query with valid criteria on an AWS connection gets
                // discovery.query.config.error.
                if( discoveryQueryName == null )
                {
                    map.put( "message", 
                             m_messageSource.getMessage( "discovery.query.name.error", null, locale ) );
                }
                else if( searchCriteria == null )
                {
                    map.put( "message", 
                             m_messageSource.getMessage( "discovery.query.criteria.error", null, locale ) );
                }
                else if( discoveryConfig.getType() != DiscoveryType.SONAR )
                {
                    map.put( "message", 
                             m_messageSource.getMessage( "discovery.query.config.error", null, locale ) );
                }
                else if( !isValidCriteria  )
                {
                    map.put( "message", 
                             m_messageSource.getMessage( "discoveryQuerySonarInvalid.error", null, locale ) );
                }

                // A 400 with the chosen message; nothing is persisted on this path.
                return new ResponseEntity<>( map, HttpStatus.BAD_REQUEST );
            }

            DiscoveryQueryID discoveryQueryID = discoveryQuery.getDiscoveryQueryID();
            // The DiscoveryQuery is built before validateCriteria runs, but create and update come
            // after it, so a query is persisted only if validation returns normally.
            DiscoveryQuery discoveryQueryToPersist = new DiscoveryQuery( discoveryQueryID, discoveryQuery.getName(),
                    searchCriteria, configID );
            searchCriteria.validateCriteria( locale );

            // A DTO without a query ID is created, otherwise updated; both calls return the ID,
            // which is sent back so the client can track a newly created query.
            if( discoveryQueryID == null )
            {
                discoveryQueryID = m_discoveryAssetService.createDiscoveryQuery( discoveryQueryToPersist );
            }
            else
            {
                discoveryQueryID = m_discoveryAssetService.updateDiscoveryQuery( discoveryQueryToPersist );
            }

            map.put( "id", discoveryQueryID.getID() );
            return new ResponseEntity<>( map, HttpStatus.OK );
        }
        catch( DiscoveryConfigServiceException e )
        {
            // Config lookup failures give a bare 400 with no body; the cause is only logged.
            LoggerConstants.DEFAULT_LOGGER.warn( e.getLocalizedMessage() );
            return new ResponseEntity<>( HttpStatus.BAD_REQUEST );
        }
        catch( DiscoveryAssetServiceException e )
        {
            LoggerConstants.DEFAULT_LOGGER.warn( e.getCause().getMessage() );
            return new ResponseEntity<>( HttpStatus.BAD_REQUEST );
        }
    }

    /**
     * Gets all Discovery Queries associated with a certain DiscoveryConfig
     *
     * @param configID
     * @return Collection<DiscoveryQueryDTO>
     */
    @RequestMapping( value = "/discoveryAsset/discovery/queries/{id}", 
                     method = RequestMethod.GET, 
                     produces = "application/json" )
    public @ResponseBody Collection<DiscoveryQueryDTO> getDiscoveryQueries( @PathVariable( "id" ) 
                                                                            long configID )
    {
        Collection<DiscoveryQueryDTO> discoveryQueriesDTO = new ArrayList<>();

        // The path ID is paired with the current silo ID before the queries of that connection are
        // read.
        ConfigID discoveryConfigID = new ConfigID( m_siloIDProvider.getID(), configID );
        Collection<DiscoveryQuery> discoveryQueries = m_discoveryAssetService
                .getDiscoveryQueriesByConfigID( discoveryConfigID );

        // Each stored query becomes a DiscoveryQueryDTO; a connection without queries yields an
        // empty collection, not an error.
        for( DiscoveryQuery dq : discoveryQueries )
        {
            discoveryQueriesDTO.add( new DiscoveryQueryDTO( dq ) );
        }

        // Returned as a read-only view, so code reusing this result must not try to modify it.
        return Collections.unmodifiableCollection( discoveryQueriesDTO );
    }

    /**
     * Gets a single Discovery Query
     *
     * @param discoveryQueryID
     * @return an instance of the JSON object.
     */
    @RequestMapping( value = "/discoveryAsset/discovery/query/{discoveryQueryID}", 
                     method = RequestMethod.GET, 
                     produces = "application/json" )
    public ResponseEntity<DiscoveryQueryDTO> getDiscoveryQuery( @PathVariable( "discoveryQueryID" ) 
                                                                long discoveryQueryID )
    {
        try
        {
            // The query is looked up by its own ID alone, without the silo pairing the
            // config-based methods add.
            DiscoveryQuery discoveryQuery = m_discoveryAssetService
                    .getDiscoveryQueryByID( new DiscoveryQueryID( discoveryQueryID ) );
            return new ResponseEntity<>( new DiscoveryQueryDTO( discoveryQuery ), HttpStatus.OK );
        }
        catch( DiscoveryAssetServiceException e )
        {
            // Service failures give a 400 with no body; only the cause's message is logged.
            LoggerConstants.DEFAULT_LOGGER.warn( e.getCause().getMessage() );
            return new ResponseEntity<>( HttpStatus.BAD_REQUEST );
        }
    }

    /**
     * Retrieves a list of Discovery Query Assets
     *
     * @param request HttpServletRequest
     * @param configID long
     * @param criteriaJSON
     * @return a page of discovered assets
     * @throws DiscoveryAssetControllerException
     */
    @RequestMapping( value = "/discoveryAsset/discovery/query/assets/{discoveryConfigID}", 
                     method = RequestMethod.POST, 
                     produces = "application/json" )
    public @ResponseBody Page<DiscoveryAssetDTO> getDiscoveryQueryAssets( HttpServletRequest request, 
                                                                         @PathVariable( "discoveryConfigID" )
                                                                         long configID,
                                                                         @RequestParam( "searchCriteria" )
                                                                         String criteriaJSON )
            throws DiscoveryAssetControllerException
    {
        try
        {
            Locale locale = request.getLocale();
            // The criteria JSON is unmarshalled with the request locale before the config is
            // fetched.
            SearchCriteria searchCriteria = m_searchCriteriaAssembler
                 .unmarshalSearchCriteriaJSON( criteriaJSON, locale );

            ConfigID discoveryConfigID = new ConfigID( m_siloIDProvider.getID(), configID );
            DiscoveryConfig discoveryConfig = m_discoveryConfigService.getDiscoveryConfig( discoveryConfigID );

            // Should not be able to get assets when the connection is of the wrong type
            // or the criteria are invalid.
            final boolean isValidCriteria = SonarUtils.isValidDiscoveryQueryCriteria( searchCriteria );
            // Each rejection throws DiscoveryAssetControllerException carrying a message key;
            // handleDiscoveryAssetControllerException turns it into a 400 with the localized text.
            // A non-Sonar connection is rejected before criteria validity is considered.
            if( discoveryConfig.getType() != DiscoveryType.SONAR )
            {
                throw new DiscoveryAssetControllerException( "discovery.query.config.error" );
            }
            else if( !isValidCriteria )
            {
                throw new DiscoveryAssetControllerException( "discoveryQuerySonarInvalid.error" );
            }
            else
            {
                // General validation runs only once both Sonar-specific checks have passed.
                searchCriteria.validateCriteria( locale );
            }

            Collection<DiscoveryAsset> discoveryAssets = new ArrayList<>();

            // These assets come live from an online Sonar service rather than from stored
            // discovery data; when no service is online the request fails with
            // discovery.query.sonar.unavailable.
            final ISonarService sonarService = SonarUtils.getOnlineSonarService();

            if( Objects.isNull( sonarService ) )
            {
                LoggerConstants.DEFAULT_LOGGER.info( m_messageSource.getMessage( "discovery.query.sonar.unavailable", 
                                                                                  null, locale ) );
                throw new DiscoveryAssetControllerException( "discovery.query.sonar.unavailable" );
            }

            // The criteria are converted to the Sonar form before the call; the result is a
            // collection of DNS records, which are then filtered for reserved names.
            Collection<DnsRecord> assets = sonarService.getPotentialResults( 
                    SonarUtils.toSonarSearchCriteria( searchCriteria ) );

            // Filter out the reserved names
            assets = SonarUtils.filterReservedDnsRecords( assets );

            // Each remaining DNS record is wrapped as a DiscoveryAsset and traced individually at
            // trace level.
            for( DnsRecord da : assets )
            {
                discoveryAssets.add( new DiscoveryAsset( da ) );
                LoggerConstants.DEFAULT_LOGGER.trace( "Retrieved discovery asset: {} ", da );
            }

            Collection<DiscoveryAssetDTO> assetsDTO = transformToDiscoveredAssetDTO( discoveryAssets );
            // All results go in a single page: the total and the page size both equal the result
            // count, with 1 as the other page argument. Example: 42 records give a page of 42 with
            // total 42; zero records give an empty page with total 0.
            Page<DiscoveryAssetDTO> page = Page.buildPage( assetsDTO.size(), assetsDTO, new PageCriteria( assetsDTO.size(), 1L ) );

            // The page's back-end sort column name is mapped to its front-end name before
            // returning, as in the other paged handlers.
            page.setSortColumn( fromBackEndToFrontEnd( page.getSortColumn(), DiscoveryAssetColumnMappings.values() ) );
     
            return page;
        }
        catch( DiscoveryConfigServiceException e )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error in obtaining discovery query assets", e );
            // Config lookup failures are reported through the controller exception with the key
            // discovery.Config.Invalid.error, so they also become a 400.
            throw new DiscoveryAssetControllerException( "discovery.Config.Invalid.error" );
        }
    }

    /**
     * Removes a Discovery Query.
     *
     * @param discoveryQueryID long
     */
    @RequestMapping( value = "/discoveryAsset/discovery/query/delete/{discoveryQueryID}", 
                     method = RequestMethod.POST, 
                     produces = "application/json" )
    public ResponseEntity<Map<String, Object>> deleteDiscoveryQuery( @PathVariable( "discoveryQueryID" )
                                                                     long discoveryQueryID )
    {
        try
        {
            // Deletes by query ID alone and returns 200 with no body, or 400 with no body when the
            // service fails.
            m_discoveryAssetService.deleteDiscoveryQueryByID( new DiscoveryQueryID( discoveryQueryID ) );
            return new ResponseEntity<>( HttpStatus.OK );
        }
        catch( DiscoveryAssetServiceException e )
        {
            LoggerConstants.DEFAULT_LOGGER.warn( e.getCause().getMessage() );
            return new ResponseEntity<>( HttpStatus.BAD_REQUEST );
        }
    }

    /**
     * Removes the discovery query assets of a Sonar discovery connection.
     * 
     * @param discoveryConfigID long
     * @throws DiscoveryAssetControllerException
     */
    @ResponseStatus( HttpStatus.OK )
    @RequestMapping( value = "/discoveryAsset/discovery/query/assets/{discoveryConfigID}", 
                     method = RequestMethod.DELETE )
    public @ResponseBody void deleteDiscoveryQueryAssets( @PathVariable( "discoveryConfigID" ) 
                                                          long discoveryConfigID )
            throws DiscoveryAssetControllerException
    {
        try
        {
            ConfigID configID = new ConfigID( m_siloIDProvider.getID(), discoveryConfigID );
            DiscoveryConfig config = m_discoveryConfigService.getDiscoveryConfig( configID );

            // Only Sonar connections may have their query assets deleted; any other type is
            // refused with discovery.query.assets.delete.error, which becomes a 400 through the
            // exception handler.
            if( config.getType() != DiscoveryType.SONAR )
            {
                LoggerConstants.DEFAULT_LOGGER.info( "Deletion of discovery assets only allowed for Sonar Type" );
                throw new DiscoveryAssetControllerException( "discovery.query.assets.delete.error" );
            }

            // Removes all query assets of the connection in one service call.
            m_discoveryAssetService.deleteDiscoveryQueryAssetsByConfigID( configID );
        }
        catch( DiscoveryAssetServiceException e )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error deleting discovery query assets", e );
            // The service exception's message is passed on as the key the handler resolves, so it
            // must be a key known to the message source for the reply to be localized.
            throw new DiscoveryAssetControllerException( e.getMessage() );
        }
        catch( DiscoveryConfigServiceException e )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error identifying the discovery configuration ", e );
            throw new DiscoveryAssetControllerException( "discovery.Config.Invalid.error" );
        }
    }

    /**
     * Looks up whether or not the name of the DiscoveryQuery is unique
     *
     * @param configID long
     * @param discoveryQueryName String
     * @param discoveryQueryID long
     * @return whether the name is unique
     */
    @RequestMapping( value = "/discoveryAsset/discovery/query/{configID}/name", 
                     method = RequestMethod.GET, 
                     produces = "application/json" )
    public ResponseEntity<Map<String, Object>> checkIfDiscoveryQueryNameExists( @PathVariable( "configID" )
                                                                                long configID, 
                                                                                @RequestParam( "name" )
                                                                                String discoveryQueryName,
                                                                                @RequestParam( value = "discoveryQueryID",
                                                                                    required = false,
                                                                                    defaultValue = "-1" )
                                                                                long discoveryQueryID )
    {
        //String key for the JSON Map
        String key = "isUnique";
        Map<String, Object> map = new HashMap<>();
        boolean isUnique = true;

        // The name is looked up within one connection of the current silo, so the same query name
        // may exist on different connections.
        final DiscoveryQueryID persistedQueryID = m_discoveryAssetService
                .getDiscoveryQueryIDByNameAndConfigID( discoveryQueryName, new ConfigID( m_siloIDProvider.getID(), configID ) );

        // Same self-match rule as checkConfigName: the query being edited may keep its own name;
        // with the default discoveryQueryID of -1, any existing match makes the name non-unique.
        if( persistedQueryID != null && (long) persistedQueryID.getID() != discoveryQueryID )
        {
            isUnique = false;
        }
        map.put( key, isUnique );

        return new ResponseEntity<>( map, HttpStatus.OK );
    }

    /**
     * Fetches all possible discovery engines for a given discovery configuration type.
     *
     * @param discoveryType type of discovery connection
     * @return list of discovery engines
     */
    @RequestMapping( value = "/discoveryAsset/discovery/engines", method = { RequestMethod.GET, RequestMethod.HEAD } )
    public @ResponseBody Collection<Pair<Integer, String>> getDiscoveryEngines( @RequestParam( "discoveryType" ) String discoveryType )
    {
        try
        {
            // valueOf throws IllegalArgumentException for a name that is not a DiscoveryType
            // constant; the catch-all below turns that into an empty engine list.
            final DiscoveryType connectionType = DiscoveryType.valueOf( discoveryType );

            // DHCP_SERVICE connections ask for engines providing IDHCPService; every other type
            // passes null, leaving the choice of engines to the scan engine service.
            if( connectionType != null )
            {
                // the scan engine service will make sure the appropriate 
                // engines are returned based on the given discovery type
                return m_scanEngineService
                    .listEnginesForProviderService( DiscoveryType.DHCP_SERVICE.equals( connectionType )
                            ? IDHCPService.class : null );
            }
            else
            {
                LoggerConstants.DEFAULT_LOGGER
                    .warn( "Invalid discovery connection type: " + discoveryType );
            }
        }
        catch( Exception e )
        {
            LoggerConstants.DEFAULT_LOGGER
                .error( "Error retrieving list of engine for "
                    + "discovery configuration type: " + discoveryType, e );
        }

        // Reached after any failure, so the client sees an empty list rather than an error status.
        return Collections.<Pair<Integer, String>> emptyList();
    }

    /**
     * Get DiscoveryAsset Statistics
     *
     * @return the model and view
     */
    @OverrideTypeRequestMapping
    @RequestMapping( value = "/discoveryAsset/assetStatistics.jsp", method = { RequestMethod.GET, RequestMethod.HEAD } )
    public ModelAndView getAssetStatistics()
    {
        // Renders the same view as forwardDiscoveryManagement, but with a statistics model entry.
        ModelAndView mav = new ModelAndView( "admin/discovery-management" );
        try
        {
            // On IllegalArgumentException or a service failure the error is logged and the view is
            // still returned, without the statistics entry.
            mav.addObject( "statistics", m_discoveryAssetService.getDiscoveryAssetStatistics() );
        }
        catch( IllegalArgumentException | DiscoveryAssetServiceException e )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Session Error: ", e );
        }
        return mav;
    }

    @RequestMapping( value = "/discoveryAsset/connect", method = RequestMethod.POST )
    public @ResponseBody String connectDiscoveryConfig( Locale locale, @RequestParam( "discoveryConfigId" )
    long discoveryConfigId )
    {
        try
        {
            // Loads the config in the current silo and hands it to startTask; the literal string
            // true signals success, and any exception returns a localized error message instead,
            // also with a normal status.
            ConfigID discoveryConfigID = new ConfigID( m_siloIDProvider.getID(), discoveryConfigId );
            DiscoveryConfig config = m_discoveryConfigService.getDiscoveryConfig( discoveryConfigID );
            m_discoveryAssetService.startTask( config );

            return "true";
        }
        catch( Exception e )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error reconnecting to discovery configuration: {}.",
                discoveryConfigId, e );
            return m_messageSource.getMessage( "connectionReconnectPrevented.error", null, locale );
        }
    }

    @RequestMapping( value = "/discoveryAsset/delete", method = RequestMethod.POST )
    public @ResponseBody String deleteDiscoveryConfig( Locale locale, @RequestParam( "discoveryConfigId" )
    long discoveryConfigId )
    {
        try
        {
            ConfigID discoveryConfigID = new ConfigID( m_siloIDProvider.getID(), Long.valueOf( discoveryConfigId ) );

            // Removal goes through the config service with the silo-scoped ID; success is again
            // the literal string true.
            m_discoveryConfigService.removeDiscoveryConfig( discoveryConfigID );
            return "true";
        }
        catch( DiscoveryConfigServiceException e )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error deleting discovery configuration: " + discoveryConfigId + ". ",
                    e );
            // Service failures return the exception's own message unlocalized; every other
            // exception returns the localized populatingTablePrevented.error text.
            return e.getMessage();
        }
        catch( Exception e )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error deleting discovery configuration: " + discoveryConfigId + ". ",
                    e );
            return m_messageSource.getMessage( "populatingTablePrevented.error", null, locale );
        }
    }

    @RequestMapping( value = "/discoveryAsset/fetchAllDiscoveryConfigs/csv", 
                     method = { RequestMethod.GET, RequestMethod.HEAD } )
    public void getAllDiscoveryConfigCSV( HttpServletResponse response, 
                                          Locale locale,
                                          @RequestParam( "table-id" ) 
                                          String tableID )
    {
        // The table is checked before the try block, so an unknown table throws
        // IllegalArgumentException to the framework before any response header is set.
        IColumnSort column = findColumnSort( tableID, DiscoveryAssetColumnSort.values() );
        if( column == null )
        {
            throw new IllegalArgumentException( "The table " + tableID + " does not contain a valid column sort." );
        }

        try
        {
            // Bounds of -1 together with setLoadAll ask the service for every config rather than
            // one page.
            DiscoveryAssetPageCriteria discoveryPageCriteria = new DiscoveryAssetPageCriteria( 
                    DiscoveryAssetPageType.ALL_DISCOVERY_CONFIGS, -1, -1 );
            discoveryPageCriteria.setLoadAll( true );
            // Null preferences are passed here, while the paged handlers pass the UserPreferences
            // built from request parameters.
            synchronizeUserPreferences( discoveryPageCriteria, column, null );

            String title = "DiscoveryConfigurationsExport.csv";
            // The response is set up as a file download before any data is fetched; errors after
            // this point are only logged and this method sets no error status, so the client may
            // get a partial or empty file.
            setResponseAsFile( title, response );

            Collection<DiscoveryConfig> discoveryConfigs = m_discoveryConfigService
                    .getDiscoveryConfigs( discoveryPageCriteria );
            // Null data and a null output stream are both turned into IllegalArgumentException,
            // which the catch-all below logs.
            if( discoveryConfigs == null )
            {
                throw new IllegalArgumentException( "The discovery configuration data cannot be null" );
            }
            if( response.getOutputStream() == null )
            {
                throw new IllegalArgumentException( "The output stream to write the discovery "
                        + "configuration data cannot be null" );
            }
            writeDiscoveryConfigDataToCSV( discoveryConfigs, response.getOutputStream(), locale );
        }
        catch( Exception e )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error retrieving discovery configurations.", e );
        }
    }

    /**
     * Marshal all the metadata options JSON objects
     * @param response HttpServletResponse
     * @param locale Locale of the system
     * @return the JSON Marshaled metadata
     * @throws Exception
     */
    @RequestMapping(
            value = "/discoveryAsset/metadataOptions/all",
            method = { RequestMethod.GET, RequestMethod.HEAD })
    public @ResponseBody DiscoveryMetadataOptionsDTO getAllMetadataOptions( HttpServletResponse response,
                                                                            Locale locale )
            throws Exception
    {
        try
        {
            // cleanCache is applied to the response before any data is loaded, as in each of the
            // metadata endpoints.
            cleanCache( response );

            Collection<DiscoveryConfig> availableConfigs = m_discoveryConfigService.getDiscoveryConfigs();
            DiscoveryMetadataOptionsDTOConverter converter = new DiscoveryMetadataOptionsDTOConverter();
            converter.setMessageSource( m_messageSource );
            // A new converter is built per request and given the message source, so its labels are
            // localized for the request locale.
            return converter.convert( availableConfigs, locale );
        }
        catch( RuntimeException e )
        {
            // Unchecked failures are rethrown as a checked Exception carrying the localized
            // populatingTablePrevented.error text and the original cause, leaving the response to
            // Spring's exception handling.
            throw new Exception( m_messageSource.getMessage( "populatingTablePrevented.error", null, locale ), e );
        }
    }

    /**
     * This method marshals all the metadata available for the VSphereConnectors
     *
     * @param response HttpServletResponse
     * @param locale   Locale from the request
     * @return JSON string with the metadata for VSphereConnectors
     */
    @RequestMapping( value = "/discoveryAsset/metadataOptions",
        method = { RequestMethod.GET, RequestMethod.HEAD } )
    public @ResponseBody String getMetadataOptionsVSphere( HttpServletResponse response //NOPMD
                                                                     , Locale locale ) //NOPMD
    {
        try
        {
            cleanCache( response );
            Collection<DiscoveryConfig> availableConfigs = m_discoveryConfigService.getDiscoveryConfigs();
            Map<String, Collection<?>> values = new HashMap<>();
            // The only value list supplied is the full set of discovery configs under the
            // DISCOVERY_CONFIG key; the assembler combines it with the metadata fields, operators
            // and valid operator names.
            values.put( BuiltInDiscoveryMetaData.DISCOVERY_CONFIG.name(), availableConfigs );
            String[] validOperators = SearchCriteria.VALID_OPERATORS;
            // Uses the BuiltInDiscoveryMetaData field set; the AWS and ActiveSync handlers below
            // differ only in the metadata enum they pass. The assembler's result is converted to a
            // JSON string by json-lib.
            return JSONObject.fromObject( m_searchCriteriaAssembler.marshalCriteriaInfo(
                    BuiltInDiscoveryMetaData.values()
                    , CriterionOperator.values()
                    , validOperators
                    , values
                    , locale ) )
                    .toString();
        }
        catch( RuntimeException e )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error retrieving metadata criteria information.", e );
            // Failures return the localized error text in place of JSON, with a normal status.
            return m_messageSource.getMessage( "populatingTablePrevented.error", null, locale );
        }
    }

    /**
     * This method marshals all the metadata available for Amazon
     *
     * @param response HttpServletResponse
     * @param locale Locale from the request
     * @return JSON string with the metadata for Amazon
     */
    @RequestMapping( value = "/discoveryAsset/metadataOptions/AWS",
        method = { RequestMethod.GET, RequestMethod.HEAD } )
    public @ResponseBody String getMetadataOptionsAWS( HttpServletResponse response //NOPMD
                                                                     , Locale locale ) //NOPMD
    {
        try
        {
            cleanCache( response );
            Collection<DiscoveryConfig> availableConfigs = m_discoveryConfigService.getDiscoveryConfigs();

            Map<String, Collection<?>> values = new HashMap<String, Collection<?>>();
            values.put( BuiltInDiscoveryMetaData.DISCOVERY_CONFIG.name(), availableConfigs );
            String[] validOperators = SearchCriteria.VALID_OPERATORS;
            // Same as the handler above but with BuiltInDiscoveryMetaDataAWS fields; the
            // DISCOVERY_CONFIG key still comes from BuiltInDiscoveryMetaData.
            return JSONObject.fromObject( m_searchCriteriaAssembler.marshalCriteriaInfo(
                BuiltInDiscoveryMetaDataAWS.values()
                , CriterionOperator.values()
                , validOperators
                , values
                , locale ) )
                                    .toString();
        }
        catch( RuntimeException e )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error retrieving metadata criteria information.", e );
            return m_messageSource.getMessage( "populatingTablePrevented.error", null, locale );
        }
    }

    /**
     * This method marshals all the metadata available for a given Active Sync
     * configuration.
     *
     * @param response HttpServletResponse
     * @param locale Locale from the request
     * @return JSON string with the metadata available
     */
    @RequestMapping( value = "/discoveryAsset/metadataOptions/ActiveSync",
            method = { RequestMethod.GET, RequestMethod.HEAD } )
    public @ResponseBody String getMetadataOptionsActiveSync( HttpServletResponse response,
                                                              Locale locale )
    {
        try
        {
            cleanCache( response );
            Collection<DiscoveryConfig> availableConfigs = m_discoveryConfigService.getDiscoveryConfigs();

            Map<String, Collection<?>> values = new HashMap<String, Collection<?>>();
            values.put( BuiltInDiscoveryMetaData.DISCOVERY_CONFIG.name(), availableConfigs );
            String[] validOperators = SearchCriteria.VALID_OPERATORS;
            // Same pattern with BuiltInDiscoveryMetaDataActiveSync fields; the values map and
            // operators are identical to the other two handlers.
            return JSONObject.fromObject( m_searchCriteriaAssembler.marshalCriteriaInfo(
                BuiltInDiscoveryMetaDataActiveSync.values(),
                CriterionOperator.values(),
                validOperators,
                values,
                locale ) ).toString();
        }
        catch( RuntimeException e )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error retrieving metadata criteria information.", e );
            return m_messageSource.getMessage( "populatingTablePrevented.error", null, locale );
        }
    }

    /**
     * Retrieves a list of Assets based on Discovery Connections and Search Criteria given.
     *
     * @param locale        Locale
     * @param dir           String
     * @param results       int
     * @param startIndex    int
     * @param sort          String
     * @param criteriaJSON  String
     * @param configID
     * @return an instance of the JSON object.
     */
    @RequestMapping( value = "/discoveryAsset/discoverAssets", method = RequestMethod.POST )
    @ResponseBody
    public String discoverAssets( Locale locale, // NOPMD
                                  @RequestParam( "dir" )
                                  String dir,
                                  @RequestParam( "results" )
                                  int results,
                                  @RequestParam( "startIndex" )
                                  int startIndex,
                                  @RequestParam( "sort" )
                                  String sort,
                                  @RequestParam( "searchCriteria" )
                                  String criteriaJSON,
                                  @RequestParam( "configID" )
                                  String configID )
    {
        try
        {
            if( dir.isEmpty() || sort.isEmpty() )
            {
                return m_messageSource.getMessage( "dataTransferPrevented.error", null, locale );
            }

            UserPreferences preferences = new UserPreferences();
            // The ALL_VMS page type is used whatever the connection type; fetchDiscoveredAssets
            // then picks the column-sort table from the config's type.
            DiscoveryAssetPageCriteria pageCriteria = buildAssetPageCriteria( DiscoveryAssetPageType.ALL_VMS, dir,
                    results, startIndex, sort, preferences );
            SearchCriteria searchCriteria = m_searchCriteriaAssembler
                    .unmarshalSearchCriteriaJSON( criteriaJSON, locale );

            // configID is still a string here; fetchDiscoveredAssets parses it with Long.valueOf
            // inside its own try.
            return fetchDiscoveredAssets( configID, searchCriteria, pageCriteria, locale, preferences );
        }
        catch( Exception e )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error while retrieving or parsing data: ", e );
            // Any exception, including one from unmarshalling the criteria JSON, returns the
            // localized error text with a normal status.
            return m_messageSource.getMessage( "populatingTablePrevented.error", null, locale );
        }
    }

    @RequestMapping( value = "/discoveryAssetsWithoutPaging", method = RequestMethod.POST )
    @ResponseBody
    public String retrieveAllDiscoveryAssets( Locale locale,
                                              @RequestParam( "searchCriteria" ) String searchCriteria,
                                              @RequestParam( "configID" ) String configID )
    {
        try
        {
            // A non-numeric configID makes Long.valueOf throw NumberFormatException, a
            // RuntimeException handled by the last catch.
            ConfigID discoveryConfigID = new ConfigID( m_siloIDProvider.getID(), Long.valueOf( configID ) );
            DiscoveryConfig config = m_discoveryConfigService.getDiscoveryConfig( discoveryConfigID );
            SearchCriteria sc = m_searchCriteriaAssembler.unmarshalSearchCriteriaJSON( searchCriteria, locale );
            // A null page criteria fetches every matching asset without paging.
            Collection<DiscoveryAsset> assets = m_discoveryAssetService.getDiscoveredAssets( config, sc, null );
            // Ancestors are added under the ResourcePool and ResourcePoolToolTip names, the same
            // pair fetchDiscoveredAssets uses, so both paths return assets of the same shape.
            Collection<DiscoveryAsset> assetsWithAncestors = m_discoveryAssetService
                    .includeDiscoveredAssetsAncestors( assets, "ResourcePool", "ResourcePoolToolTip" );

            Collection<DiscoveryAssetDTO> assetsDTO = transformToDiscoveredAssetDTO( assetsWithAncestors );

            // Serialized as a bare JSON array rather than a Page, since nothing is paged here.
            return JSONArray.fromObject( assetsDTO ).toString();
        }
        catch( DiscoveryConfigServiceException dcse )
        {
            // something failed while communicating with the database
            LoggerConstants.DEFAULT_LOGGER.error( "Error while retrieving the discovery config for id {}",
                    configID, dcse );
            return m_messageSource.getMessage( "populatingTablePrevented.error", null, locale );
        }
        catch( DiscoveryAssetServiceException daex )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error while retrieving discovered assets", daex );
            return m_messageSource.getMessage( "populatingTablePrevented.error", null, locale );
        }
        catch( RuntimeException e )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error while retrieving or parsing data: ", e );
            return m_messageSource.getMessage( "populatingTablePrevented.error", null, locale );
        }
    }

    @RequestMapping( value = "/discoveryAsset/site", method = RequestMethod.POST )
    public @ResponseBody String fetchAssetsbySite( Locale locale, // NOPMD
                                                   @RequestParam( "dir" )
                                                   String dir,
                                                   @RequestParam( "results" )
                                                   int results,
                                                   @RequestParam( "startIndex" )
                                                   int startIndex,
                                                   @RequestParam( "sort" )
                                                   String sort,
                                                   @RequestParam( "siteID" )
                                                   int siteID )
    {
        try
        {
            if( dir.isEmpty() || sort.isEmpty() )
            {
                return m_messageSource.getMessage( "dataTransferPrevented.error", null, locale );
            }

            SiteID id = new SiteID( siteID );
            // The site supplies both the discovery connection and the search criteria, so the
            // client sends only the paging parameters and the site ID.
            Site site = m_siteService.getSite( id );

            UserPreferences preferences = new UserPreferences();
            DiscoveryAssetPageCriteria pageCriteria = buildAssetPageCriteria( DiscoveryAssetPageType.ALL_VMS, dir,
                    results, startIndex, sort, preferences );

            // The site's config ID is turned into a string only to reuse fetchDiscoveredAssets,
            // which parses it back and pairs it with the current silo ID rather than with the silo
            // part of the site's own ConfigID.
            return fetchDiscoveredAssets( site.getDiscoveryConfig().getConfigID().getID().toString(),
                    site.getSearchCriteria(), pageCriteria, locale, preferences );

        }
        catch( Exception e )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error while retrieving or parsing data.", e );
            return m_messageSource.getMessage( "populatingTablePrevented.error", null, locale );
        }
    }

    @RequestMapping( value = "/discoveryAsset/lastDiscoveryScan", method = { RequestMethod.GET, RequestMethod.HEAD } )
    public @ResponseBody DateRangeDTO getLatestDiscoveryScanDateRange( @RequestParam( "configID" ) int configID )
    {
        // The raw integer ID is passed without a silo pairing; the DTO wraps whatever range the
        // scan service returns.
        return new DateRangeDTO( m_scanService.getLatestDiscoveryScanDateRange( configID ) );
    }

    @RequestMapping( value = "/discoveryAsset/site/csv", method = { RequestMethod.GET, RequestMethod.HEAD } )
    public void getSiteAssetsCSV( HttpServletResponse response, Locale locale, @RequestParam( "table-id" )
    String tableID, @RequestParam( "siteID" )
    int siteID ) throws IOException
    {
        IColumnSort column = findColumnSort( tableID, DiscoveryAssetColumnSort.values() );
        if( column == null )
        {
            throw new IllegalArgumentException( "The table " + tableID + " does not contain a valid column sort." );
        }

        try
        {
            SiteID id = new SiteID( siteID );
            DiscoveryAssetPageCriteria discoveryPageCriteria = new DiscoveryAssetPageCriteria(
                    DiscoveryAssetPageType.ALL_VMS, -1, -1 );
            // siteID is recorded on the page criteria as a key pair; that criteria goes to
            // synchronizeUserPreferences, while the asset query below is made with null page
            // criteria.
            discoveryPageCriteria.addKeyPair( "siteID", siteID );

            synchronizeUserPreferences( discoveryPageCriteria, column, null );

            String title = "DiscoveredAssetsBySiteExport.csv";
            setResponseAsFile( title, response );

            Site site = m_siteService.getSite( id );
            // The connection ID is rebuilt from the numeric part of the site's ConfigID and the
            // current silo ID before the config is fetched.
            ConfigID configID = new ConfigID( m_siloIDProvider.getID(), site.getDiscoveryConfig().getConfigID()
                    .getID() );
            DiscoveryConfig config = m_discoveryConfigService.getDiscoveryConfig( configID );

            // Fetches every asset matching the site's criteria, without paging, and converts them
            // to DTOs for the generic VM column layout.
            Collection<DiscoveryAssetDTO> DiscoveryAssetDTOs = transformToDiscoveredAssetDTO(
                    m_discoveryAssetService.getDiscoveredAssets( config, site.getSearchCriteria(), null ) );

            writeDiscoveredAssetDataToCSV( DiscoveryAssetDTOs, response.getOutputStream(), locale );
        }
        catch( Exception e )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error retrieving data from database: ", e );
        }
    }

    @RequestMapping( value = "/discoveryAsset/discoverAssets/csv", method = { RequestMethod.GET, RequestMethod.HEAD } )
    public void getDiscoveredAssetsCSV( HttpServletRequest request, HttpServletResponse response, @RequestParam( "table-id" ) String tableID,
                                        @RequestParam( "searchCriteria" ) String criteriaJSON, @RequestParam( "configID" ) String configID, Locale locale )
            throws IOException
    {
        try
        {
            DiscoveryAssetPageCriteria pageCriteria = new DiscoveryAssetPageCriteria( DiscoveryAssetPageType.ALL_VMS, -1, -1 );
            pageCriteria.setLoadAll( true );

            String title = "DiscoveredAssetsExport.csv";
            setResponseAsFile( title, response );

            ConfigID discoveryConfigID = new ConfigID( m_siloIDProvider.getID(), Long.valueOf( configID ) );
            DiscoveryConfig discoveryConfig = m_discoveryConfigService.getDiscoveryConfig( discoveryConfigID );

            // Mobile connection types always export with the ActiveSync column-sort table,
            // whatever table-id the client sent.
            if( discoveryConfig.getType().isMobile() )
            {
                tableID = DiscoveryAssetColumnSort.ASSETDISCOVERYACTIVESYNC.getTableName();
            }

            // Unlike the other CSV handlers, the table check is inside the try, so an unknown
            // table is logged by the RuntimeException catch instead of being thrown to the
            // framework.
            IColumnSort column = findColumnSort( tableID, DiscoveryAssetColumnSort.values() );
            if( column == null )
            {
                throw new IllegalArgumentException( "The table " + tableID + " does not contain a valid column sort." );
            }

            synchronizeUserPreferences( pageCriteria, column, null );
            SearchCriteria searchCriteria = m_searchCriteriaAssembler.unmarshalSearchCriteriaJSON( criteriaJSON, locale );

            // The load-all page criteria go to the service on this path, whereas getSiteAssetsCSV
            // passes null.
            Collection<DiscoveryAsset> discoveries = m_discoveryAssetService.getDiscoveredAssets( discoveryConfig, searchCriteria, pageCriteria );
            Collection<DiscoveryAssetDTO> discoveryAssetsDTO = transformToDiscoveredAssetDTO( discoveries );

            // transformToDiscoveredAssetDTO returns null only for a null input, so this check
            // catches a null result from the service.
            if( discoveryAssetsDTO == null )
            {
                throw new IllegalArgumentException( "The discovery configuration data cannot be null" );
            }
            if( response.getOutputStream() == null )
            {
                throw new IllegalArgumentException( "The output stream to write the discovery " +
                        "configuration data cannot be null" );
            }

            // The column layout follows the connection type: AWS gets instance columns, the three
            // ActiveSync types get device columns, and every other type gets the VM layout.
            switch( discoveryConfig.getType() )
            {
                case AWS:
                    writeAWSDiscoveredAssetDataToCSV( discoveryAssetsDTO, response.getOutputStream(), locale );
                    break;
                case ACTIVESYNC:
                case ACTIVESYNC_POWERSHELL:
                case ACTIVESYNC_OFFICE365:
                    // The last sync time column is added only for ACTIVESYNC_POWERSHELL and
                    // ACTIVESYNC_OFFICE365; plain ACTIVESYNC exports three columns.
                    boolean exchangeDiscovery = discoveryConfig.getType() == DiscoveryType.ACTIVESYNC_POWERSHELL
                        || discoveryConfig.getType() == DiscoveryType.ACTIVESYNC_OFFICE365;
                    writeActiveSyncDiscoveredAssetDataToCSV( discoveryAssetsDTO, response.getOutputStream(), locale, exchangeDiscovery );
                    break;
                default:
                    writeDiscoveredAssetDataToCSV( discoveryAssetsDTO, response.getOutputStream(), locale );
                    break;
            }
        }
        catch( DiscoveryConfigServiceException dcse )
        {
            // These two catches log without the exception object, so the cause is not recorded;
            // the client keeps whatever was already written.
            LoggerConstants.DEFAULT_LOGGER.error( "Error retrieving discovery config from the database" );
        }
        catch( DiscoveryAssetServiceException dasx )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error retrieving discovered assets from the database" );
        }
        catch( RuntimeException e )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error retrieving data from database: ", e );
        }
    }

    /**
     * Setter for the searchCriteriaAssembler
     * @param searchCriteriaAssembler SearchCriteriaAssembler
     */
    public void setSearchCriteriaAssembler( SearchCriteriaAssembler searchCriteriaAssembler )
    {
        m_searchCriteriaAssembler = searchCriteriaAssembler;
    }

    /**
     * Will return the events records History for given set of criteria.
     *
     * @param response HttpServletResponse
     * @param locale Locale for the connected user
     * @param dir String
     * @param results int
     * @param startIndex int
     * @param sort String
     * @param timeZoneOffset
     * @return JSON page of discovery asset events
     */
    @RequestMapping( value = "/discoveryAsset/eventsHistory", method = RequestMethod.POST )
    public @ResponseBody String fetchEventsHistory( HttpServletResponse response, //NOPMD
                                                    Locale locale, //NOPMD
                                                    @RequestParam( "dir" )
                                                    String dir,
                                                    @RequestParam( "results" )
                                                    int results,
                                                    @RequestParam( "startIndex" )
                                                    int startIndex,
                                                    @RequestParam( "sort" )
                                                    String sort, @CookieValue( "time-zone-offset" )
                                                    String timeZoneOffset )
    {
        if( dir.isEmpty() || sort.isEmpty() )
        {
            return m_messageSource.getMessage( "dataTransferPrevented.error", null, locale );
        }

        cleanCache( response );
        UserPreferences preferences = new UserPreferences();
        DiscoveryAssetPageCriteria criteria = buildAssetPageCriteria(
                DiscoveryAssetPageType.DISCOVERY_ASSET_EVENT_HISTORY, dir, results,
                startIndex, sort, preferences );

        // The offset cookie is parsed outside any try, so a non-numeric value throws
        // NumberFormatException out of the handler. The cookie is required, so Spring rejects a
        // request without it before this method runs.
        final int offset = Integer.parseInt( timeZoneOffset );
        final TimeZone timeZone = TimeUtils.getTimeZone( offset );

        // fetchEvents serializes the page, formatting each event date in the time zone derived
        // from the cookie.
        return fetchEvents( criteria, DiscoveryAssetColumnSort.DISCOVERY_ASSET_EVENT_HISTORY.getTableName() //NOPMD
                , preferences, timeZone, locale );
    }

    /**
     * Exports the discovery asset event history as CSV.
     *
     * @param response HttpServletResponse
     * @param locale Locale for the user
     * @param tableID String the table ID from the view
     * @throws IOException
     */
    @RequestMapping( value = "/discoveryAsset/eventsHistory/csv", method ={ RequestMethod.GET, RequestMethod.HEAD })
    public void getEventsHistoryCSV( HttpServletResponse response, //NOPMD
                                          Locale locale, //NOPMD
                                          @RequestParam( "table-id" )
                                          String tableID,
                                          @CookieValue( "time-zone-offset" )
                                          String timeZoneOffset ) //NOPMD
            throws IOException
    {
        //get the sorting column from the given string
        IColumnSort column = findColumnSort( tableID, DiscoveryAssetColumnSort.values() );
        //if cannot be determine a column from the string then throw an exception
        if( column == null )
        {
            throw new IllegalArgumentException( "The table " + tableID + " does not contain a valid column sort." );
        }
        //get the data based on the criteria
        try
        {
            // Bounds of -1 with load-all ask for every event rather than one page.
            DiscoveryAssetPageCriteria criteria = new DiscoveryAssetPageCriteria(
                    DiscoveryAssetPageType.DISCOVERY_ASSET_EVENT_HISTORY, -1, -1 );
            criteria.setLoadAll( true );

            synchronizeUserPreferences( criteria, column, null );
            final String title = "DiscoveryAssetEvents.csv";
            setResponseAsFile( title, response );

            Collection<DiscoveryAssetEvent> discoveryEvents = m_discoveryAssetService.getDiscoveryEvents( criteria );

            // Here the offset is parsed inside the try, so a bad cookie value is only logged and
            // no rows are written.
            if( response.getOutputStream() != null )
            {
                //write the collection to the response outputstream
                final int offset = Integer.parseInt( timeZoneOffset );
                final TimeZone timeZone = TimeUtils.getTimeZone( offset );

                writeDiscoveryAssetEventHistoryToCSV( discoveryEvents, response.getOutputStream(), //NOPMD
                        locale, timeZone );
            }
            else
            {
                throw new IllegalArgumentException( "The output stream to write the discovery "
                        + "configuration data cannot be null" );
            }

        }
        catch( Exception e )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error retrieving data from database: ", e );
        }

    }

    @RequestMapping( value = "/discoveryAsset/dynamicSiteStatistics", method = RequestMethod.POST )
    public @ResponseBody Page<DynamicSiteStatistics> fetchAllSiteStatistics( HttpServletResponse response,
                                                                             @RequestParam( "dir" )
                                                                             String dir,
                                                                             @RequestParam( "results" )
                                                                             int results,
                                                                             @RequestParam( "startIndex" )
                                                                             int startIndex,
                                                                             @RequestParam( "sort" )
                                                                             String sort )
            throws DiscoveryAssetServiceException
    {
        cleanCache( response );
        UserPreferences preferences = new UserPreferences();
        // Uses buildPageCriteria with the SITE_STATISTICS page type; service failures from
        // fetchDynamicSiteStatistics propagate to Spring, as this handler declares.
        DiscoveryAssetPageCriteria criteria = buildPageCriteria( DiscoveryAssetPageType.SITE_STATISTICS, dir, results,
                startIndex, sort, preferences );

        return fetchDynamicSiteStatistics( criteria, DiscoveryAssetColumnSort.SITE_STATISTICS.getTableName(),
                preferences );
    }

    @RequestMapping( value = "/discoveryAsset/dynamicSiteStatistics/csv", 
                     method = { RequestMethod.GET, RequestMethod.HEAD } )
    public void getDynamicSiteStatisticsCSV( HttpServletResponse response, 
                                             Locale locale, 
                                             @RequestParam( "table-id" ) String tableID ) throws IOException
    {

        // Get the sorting column from the given string
        IColumnSort column = findColumnSort( tableID, DiscoveryAssetColumnSort.values() );

        // If cannot be determine a column from the string, then throw an
        // exception
        if( column == null )
        {
            throw new IllegalArgumentException( "The table " + tableID + " does not contain a valid column sort." );
        }

        // Get the data based on the criteria
        try
        {
            // Bounds of -1 with load-all request every site's statistics for the export.
            final DiscoveryAssetPageCriteria criteria = new DiscoveryAssetPageCriteria(
                    DiscoveryAssetPageType.SITE_STATISTICS, -1, -1 );
            criteria.setLoadAll( true );

            synchronizeUserPreferences( criteria, column, null );

            final String title = "DynamicSiteStatisticsExport.csv";
            setResponseAsFile( title, response );

            final Collection<DynamicSiteStatistics> dynamicSiteStatisticsData = m_discoveryAssetService
                    .getSiteStatistics( criteria );

            // A null result or a null output stream becomes IllegalArgumentException, which the
            // catch below logs.
            if( dynamicSiteStatisticsData == null )
            {
                throw new IllegalArgumentException( "The dynamic site statistics data cannot be null" );
            }
            else if( response.getOutputStream() == null )
            {
                throw new IllegalArgumentException( "The output stream to write the dynamic site "
                        + "statistics data cannot be null" );
            }

            writeDynamicSiteStatisticsDataToCSV( dynamicSiteStatisticsData, response.getOutputStream(), locale );

        }
        catch( Exception ex )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error retrieving data from database: ", ex );
        }
    }

    /**
     * creates the new discovery configuration
     *
     * @param parsedConfig DiscoveryConfig
     * @return the id of the config object
     * @throws DiscoveryConfigServiceException
     */
    private ConfigID createDiscoveryConfig( final DiscoveryConfig parsedConfig ) throws
            DiscoveryConfigServiceException
    {
        DiscoveryConfig discoveryConfig = m_discoveryConfigService.createDiscoveryConfig( parsedConfig );
        // The task is started with the instance returned by createDiscoveryConfig, not the parsed
        // one, so it carries whatever the service set on creation, including the config ID
        // returned below.
        m_discoveryConfigService.startConfigurationTask( discoveryConfig );

        return discoveryConfig.getConfigID();
    }

    private String fetchEvents( DiscoveryAssetPageCriteria criteria, String tableID, UserPreferences userPreferences, //NOPMD
                                final TimeZone timeZone, final Locale locale ) //NOPMD
    {
        // An unknown table throws IllegalArgumentException before the try, so it is not turned
        // into the error message.
        IColumnSort column = findColumnSort( tableID, DiscoveryAssetColumnSort.values() );
        if( column == null )
        {
            throw new IllegalArgumentException( "The table " + tableID + " does not contain a valid column sort." );
        }

        Collection<DiscoveryAssetEvent> discoveryEvents = null;
        try
        {
            // The criteria are passed to synchronizeUserPreferences before the event query, so
            // whatever it sets applies to that query.
            synchronizeUserPreferences( criteria, column, userPreferences );
            discoveryEvents = m_discoveryAssetService.getDiscoveryEvents( criteria );
            // The date pattern comes from the eventDate.format key for the locale; with a null
            // default, a missing key yields null, the SimpleDateFormat constructor then throws
            // NullPointerException, and the catch below returns the error text.
            final String formatDate = m_messageSource.getMessage( "eventDate.format", null, null, locale );
            final SimpleDateFormat sdf = new SimpleDateFormat( formatDate, locale );

            // The total comes from getNumberDiscoveryEvents, which takes no criteria, so it does
            // not depend on this page's bounds while discoveryEvents holds only the requested
            // page.
            Page<DiscoveryAssetEvent> page = Page.buildPage( m_discoveryAssetService.getNumberDiscoveryEvents(),
                    discoveryEvents, criteria );

            page.setSortColumn( fromBackEndToFrontEnd( page.getSortColumn(), DiscoveryAssetColumnMappings.values() ) );
            JsonConfig config = new JsonConfig();
            JSONObject json = null;
            // The bean processor replaces json-lib's default bean serialization for each
            // DiscoveryAssetEvent inside the page, so only the seven keys built below reach the
            // client.
            config.registerJsonBeanProcessor( DiscoveryAssetEvent.class, new JsonBeanProcessor()
            {
                @Override
                public JSONObject processBean( Object bean, JsonConfig jsonConfig )
                {
                    // A bean of another class gets json-lib's null object instead of an exception.
                    if( !( bean instanceof DiscoveryAssetEvent ) )
                    {
                        return new JSONObject( true );
                    }

                    DiscoveryAssetEvent event = (DiscoveryAssetEvent) bean;
                    JSONObject jsonObj = new JSONObject().element( "assetName", event.getAssetName() );
                    jsonObj.element( "assetID", event.getAssetID() );

                    // subtract the daylight saving offset of the user's time zone
                    sdf.setTimeZone( timeZone );
                    // Subtracts the zone's daylight saving amount from the epoch time before
                    // formatting in that zone, whatever the event's date. Example: with
                    // getDSTSavings of 3,600,000 ms, an event at 10:00 local time is shown as
                    // 09:00; a zone without daylight saving returns 0 and leaves the time
                    // unchanged.
                    Long offset = event.getDate() - sdf.getTimeZone().getDSTSavings();
                    jsonObj.element( "eventDate", sdf.format( new Date( offset ) ) );

                    // The description and the attribute value are both used as message keys; with
                    // a null default, a missing key yields null rather than throwing.
                    jsonObj.element( "eventDescription", m_messageSource.getMessage(
                            event.getEventDescription() + m_eventDescriptionSuffix, null, null, locale ) );
                    jsonObj.element( "attributeValue", m_messageSource.getMessage(
                            event.getAttributeValue(), null, null, locale ) );
                    String name = event.getConnectionName();
                    // A null connection name is replaced by the localized
                    // assetEventConnectionDeleted.data text.
                    jsonObj.element( "connectionName", name == null ? m_messageSource.
                            getMessage( "assetEventConnectionDeleted.data",
                                    null, null, locale ) : name );
                    jsonObj.element( "connectionFQDN", event.getConnectionFQDN() );
                    return jsonObj;
                }
            } );

            // The config with the processor is applied to the whole page, so the page's own fields
            // keep default serialization while each event goes through processBean.
            json = JSONObject.fromObject( page, config );

            return json.toString();

        }
        catch( Exception e )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error retrieving data from database: ", e );
            return m_messageSource.getMessage( "populatingTablePrevented.error", null, locale );
        }
    }

    private DiscoveryAssetPageCriteria buildPageCriteria( DiscoveryAssetPageType pageType, String dir, int results,
                                                          int startIndex, String sort, UserPreferences preferences )
    {
        // Any of results, startIndex, dir or sort equal to -1 switches to load-all bounds of -1.
        // Example: results 25 and startIndex 50 give criteria (25, 50); results -1 gives (-1, -1).
        boolean loadAll = results == -1 || startIndex == -1 || dir.equals( "-1" ) || sort.equals( "-1" );
        DiscoveryAssetPageCriteria pageCriteria = new DiscoveryAssetPageCriteria( pageType, loadAll ? -1 : results,
                loadAll ? -1 : startIndex );
        // Sort preferences are still recorded whenever results is not -1, even if load-all was
        // chosen because dir or sort was -1.
        if( results != -1 )
        {
            boolean ascending = true;
            // Both DESC and yui-dt-desc mean descending, compared case-insensitively; any other
            // value, including asc, sorts ascending.
            if( dir.equalsIgnoreCase( "DESC" ) || dir.equalsIgnoreCase( "yui-dt-desc" ) )
            {
                ascending = false;
            }

            // The front-end column name in sort is mapped to its back-end column through
            // DiscoveryAssetColumnMappings and stored as a column preference, with results as the
            // rows per page.
            String column = fromFrontEndToBackEnd( sort, DiscoveryAssetColumnMappings.values() );
            preferences.addNewColumnPreference( column, ascending, true );
            preferences.setRowsPerPage( results );
        }
        return pageCriteria;
    }

    private String fetchDiscoveryConfiguration( DiscoveryAssetPageCriteria criteria, Locale locale, String tableID,
                                                UserPreferences preferences )
    {
        IColumnSort column = findColumnSort( tableID, DiscoveryAssetColumnSort.values() );
        if( column == null )
        {
            throw new IllegalArgumentException( "The table " + tableID + " does not contain a valid column sort." );
        }

        Collection<DiscoveryConfig> discoveryConfigs;
        try
        {
            // Preferences are synchronized into the criteria before the page of configs is
            // fetched, so the query runs with the requested sort.
            synchronizeUserPreferences( criteria, column, preferences );
            discoveryConfigs = m_discoveryConfigService.getDiscoveryConfigs( criteria );
            // The total comes from a separate count call, so the page reports all configs while
            // holding one page of them.
            Page<DiscoveryConfig> page = Page.buildPage( m_discoveryConfigService.getDiscoveryConfigsCount(),
                    discoveryConfigs, criteria );
            page.setSortColumn( fromBackEndToFrontEnd( page.getSortColumn(), DiscoveryAssetColumnMappings.values() ) );

            // Serialized with the JsonConfig from getJsonConfigObject rather than json-lib's
            // defaults.
            return JSONObject.fromObject( page, getJsonConfigObject() ).toString();
        }
        catch( Exception e )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error retrieving data from database.", e );
            return m_messageSource.getMessage( "populatingTablePrevented.error", null, locale );
        }
    }

    private Page<DynamicSiteStatistics> fetchDynamicSiteStatistics( DiscoveryAssetPageCriteria criteria, String tableID,
                                                                    UserPreferences preferences )
            throws DiscoveryAssetServiceException
    {
        // Unlike fetchDiscoveryConfiguration, nothing here is caught: an unknown table or a
        // service failure goes straight to the caller.
        IColumnSort column = findColumnSort( tableID, DiscoveryAssetColumnSort.values() );
        if( column == null )
        {
            throw new IllegalArgumentException( "The table " + tableID + " does not contain a valid column sort." );
        }

        synchronizeUserPreferences( criteria, column, preferences );

        Collection<DynamicSiteStatistics> siteStatistics = m_discoveryAssetService.getSiteStatistics( criteria );
        // The total comes from getDynamicSiteStatisticsCount, separate from the page query.
        Page<DynamicSiteStatistics> page = Page.buildPage( m_discoveryAssetService.getDynamicSiteStatisticsCount(),
                siteStatistics, criteria );
        page.setSortColumn( fromBackEndToFrontEnd( page.getSortColumn(), DiscoveryAssetColumnMappings.values() ) );

        return page;
    }

    private void writeDynamicSiteStatisticsDataToCSV( Collection<DynamicSiteStatistics> siteStatistics,
                                                      ServletOutputStream outputStream, Locale locale )
            throws IOException
    {
        // Each line is built in one StringBuilder and written with println on the servlet stream,
        // unlike the other exporters, which use CSVWriter; the builder is cleared after every
        // line.
        StringBuilder line = new StringBuilder();

        // Each header and value passes through escapeCsv, which quotes a field holding a comma,
        // quote or line break and doubles any inner quotes. Example: the site name Lab, East is
        // written as "Lab, East" in quotes.
        line.append( StringEscapeUtils.escapeCsv( m_messageSource.getMessage(
                DiscoveryAssetColumnMappings.SITE_NAME.getExportColumnKey(), null, locale ) ) );
        line.append( ',' );

        line.append( StringEscapeUtils.escapeCsv( m_messageSource.getMessage(
                DiscoveryAssetColumnMappings.COUNT_OF_VMs.getExportColumnKey(), null, locale ) ) );
        line.append( ',' );

        line.append( StringEscapeUtils.escapeCsv( m_messageSource.getMessage(
                DiscoveryAssetColumnMappings.SCANNED_COUNT.getExportColumnKey(), null, locale ) ) );
        line.append( ',' );

        line.append( StringEscapeUtils.escapeCsv( m_messageSource.getMessage(
                DiscoveryAssetColumnMappings.VCONNECTION_NAME.getExportColumnKey(), null, locale ) ) );
        // ServletOutputStream.println ends each line with a CRLF.
        outputStream.println( line.toString() );

        line.setLength( 0 );

        for( DynamicSiteStatistics dynamicsSiteStatistics : siteStatistics )
        {

            // A null site name becomes an empty cell; the same rule applies to the connection name
            // below.
            line.append( StringEscapeUtils.escapeCsv( dynamicsSiteStatistics.getSiteName() == null ? ""
                    : dynamicsSiteStatistics.getSiteName() ) );
            line.append( ',' );

            // The counts are numbers, so String.valueOf gives plain decimal text that escaping
            // leaves unchanged.
            line.append( StringEscapeUtils.escapeCsv( String.valueOf( dynamicsSiteStatistics.getDiscoveredAssets() )
                    .toString() ) );
            line.append( ',' );

            line.append( StringEscapeUtils.escapeCsv( String.valueOf( dynamicsSiteStatistics.getScannedCount() )
                    .toString() ) );
            line.append( ',' );

            line.append( StringEscapeUtils.escapeCsv( dynamicsSiteStatistics.getDiscoveryConnectionName() == null
                    ? ""
                    : dynamicsSiteStatistics.getDiscoveryConnectionName().toString() ) );

            outputStream.println( line.toString() );
            line.setLength( 0 );
        }

    }

    /**
     * Creates the CSV format data for discovery configurations and write it to
     * the output stream with the specified locale.
     *
     * @param discoveryConfigs Collection<DiscoveryConfig> the discovery
     * configurations
     * @param outputStream ServletOutputStream the output stream to handle the
     * data writing to the response
     * @param locale Locale the locale
     * @throws IOException thrown when an input/output exception occurs
     */
    private void writeDiscoveryConfigDataToCSV( Collection<DiscoveryConfig> discoveryConfigs,
                                                ServletOutputStream outputStream, Locale locale )
            throws IOException
    {
        // OutputStreamWriter without a charset uses the platform default encoding;
        // try-with-resources closes the CSVWriter when the loop ends or an exception escapes.
        try (CSVWriter csvWriter = new CSVWriter( new OutputStreamWriter( outputStream ) ))
        {
            // Six header cells, in the same order as the six value cells of each row below.
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.DISCOVERY_CONFIG_NAME
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.DISCOVERY_CONFIG_FQDN_ADDRESS
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.DISCOVERY_CONFIG_USER_NAME
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.DISCOVERY_CONFIG_PORT
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.DISCOVERY_CONFIG_PROTOCOL
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.DISCOVERY_CONFIG_CONNECTION_STATUS
                    .getExportColumnKey(), null, locale ) );
            csvWriter.endRow();

            for( DiscoveryConfig discoveryConfig : discoveryConfigs )
            {
                csvWriter.cell( discoveryConfig.getName() == null ? ""
                        : discoveryConfig.getName() );
                csvWriter.cell( discoveryConfig.getAddress() == null ? ""
                        : discoveryConfig.getAddress() );
                csvWriter.cell( discoveryConfig.getUserName() == null ? ""
                        : discoveryConfig.getUserName() );
                // The port is written as a decimal string; the protocol is dereferenced without a
                // null check, so each config must carry a protocol.
                csvWriter.cell( Integer.toString( discoveryConfig.getPort() ) );
                csvWriter.cell( discoveryConfig.getProtocol().toString() );
                csvWriter.cell( discoveryConfig.getConnectionStatus() == null ? ""
                        : discoveryConfig.getConnectionStatus() );

                csvWriter.endRow();
            }
        }
    }

    /**
     * writes the collection of the discovery asset event into the output stream
     * with the given locale
     *
     * @param discoveryEvents Collection<DiscoveryAssetEvent> collection from
     * the DAO
     * @param outputStream ServletOutputStream to write into (response)
     * @param locale Locale of the user (to pick the message from the
     * properties)
     * @param timeZone TimeZone of the user
     * @throws IOException in case there is another output stream open or error
     */
    private void writeDiscoveryAssetEventHistoryToCSV( Collection<DiscoveryAssetEvent> discoveryEvents, //NOPMD
                                                       ServletOutputStream outputStream, //NOPMD
                                                       Locale locale,
                                                       final TimeZone timeZone ) //NOPMD
            throws IOException
    {
        // Uses the same date pattern key as fetchEvents, so the CSV and the table format dates the
        // same way.
        final String formatDate = m_messageSource.getMessage( "eventDate.format", null, null, locale ); //NOPMD
        final SimpleDateFormat sdf = new SimpleDateFormat( formatDate, locale );

        try (CSVWriter csvWriter = new CSVWriter( new OutputStreamWriter( outputStream ) )) //NOPMD
        {
            String message = null;
            // Column order is asset name, description, connection name, FQDN, then the date last.
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.DISCOVERY_ASSET_EVENT_ASSET_NAME
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.DISCOVERY_ASSET_EVENT_DESCRIPTION
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.DISCOVERY_ASSET_EVENT_CONNECTION_NAME
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.DISCOVERY_ASSET_EVENT_CONNECTION_FQDN
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.DISCOVERY_ASSET_EVENT_SCAN_END
                    .getExportColumnKey(), null, locale ) );
            csvWriter.endRow();

            for( DiscoveryAssetEvent model : discoveryEvents )
            {
                csvWriter.cell( model.getAssetName() == null ? "" : model.getAssetName() );

                // The description key is formed with the suffix, as in fetchEvents; a missing
                // message yields an empty cell.
                String descKey = model.getEventDescription() + m_eventDescriptionSuffix;
                message = m_messageSource.getMessage( descKey, null, null, locale );
                csvWriter.cell( message == null ? "" : message );

                String name = model.getConnectionName();
                String connectionName = name == null ? m_messageSource.getMessage(
                        "assetEventConnectionDeleted.data", null, null, locale ) : name;

                csvWriter.cell( connectionName );
                csvWriter.cell( model.getConnectionFQDN() );

                // subtract the daylight saving offset of the user's time zone
                sdf.setTimeZone( timeZone );
                // Same daylight-saving subtraction as fetchEvents, with the formatter set to the
                // user's zone before each row.
                Long offset = model.getDate() - sdf.getTimeZone().getDSTSavings();
                String date = sdf.format( new Date( offset ) );
                csvWriter.cell( date == null ? "" : date );

                csvWriter.endRow();
            }

        }

    }

    /**
     * Maps assets one to one onto DTOs in iteration order; a null input returns null and an empty
     * one returns an empty list, so callers that need a collection must check for null.
     */
    protected static Collection<DiscoveryAssetDTO> transformToDiscoveredAssetDTO(
        Collection<DiscoveryAsset> discoveredAssets )
    {
        Collection<DiscoveryAssetDTO> discoveredAssetDTOs = new ArrayList<>();
        if( discoveredAssets != null )
        {
            for( DiscoveryAsset discoveryAsset : discoveredAssets )
            {
                discoveredAssetDTOs.add( new DiscoveryAssetDTO( discoveryAsset ) );
            }
        }
        else
        {
            return null;
        }
        return discoveredAssetDTOs;
    }

    private void writeDiscoveredAssetDataToCSV( Collection<DiscoveryAssetDTO> discoveredAssets,
                                                ServletOutputStream outputStream, Locale locale )
            throws IOException
    {

        // Eight VM columns: name, IP address, datacenter, host, cluster, resource pool, OS and
        // power status, header and rows in the same order.
        try (CSVWriter csvWriter = new CSVWriter( new OutputStreamWriter( outputStream ) ))
        {
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.DISCOVERED_ASSET_NAME
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.IPADDRESS
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.DATACENTER
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.HOST
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.CLUSTER
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.RESOURCEPOOL
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.OSNAME
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.STATUS
                    .getExportColumnKey(), null, locale ) );
            csvWriter.endRow();

            for( DiscoveryAssetDTO daDTO : discoveredAssets )
            {
                csvWriter.cell( daDTO.getAssetDiscoveryName() == null ? ""
                        : daDTO.getAssetDiscoveryName() );
                // The IP address is written through toString; a null address becomes an empty
                // cell.
                csvWriter.cell( daDTO.getIPAddress() == null ? "" : daDTO.getIPAddress()
                        .toString() );
                csvWriter.cell( daDTO.getDatacenter() == null ? "" : daDTO.getDatacenter() );
                csvWriter.cell( daDTO.getHost() == null ? "" : daDTO.getHost() );
                csvWriter.cell( daDTO.getCluster() == null ? "" : daDTO.getCluster() );
                csvWriter.cell( daDTO.getResourcePool() == null ? ""
                        : daDTO.getResourcePool() );
                csvWriter.cell( daDTO.getOSName() == null ? ""
                        : daDTO.getOSName() );
                // Power status is tested with isEmpty, not against null, so the DTO must return a
                // non-null status for every asset.
                csvWriter.cell( daDTO.getPowerStatus().isEmpty() ? ""
                        : daDTO.getPowerStatus() );
                csvWriter.endRow();
            }
        }
    }

    /**
     * Eight AWS columns: instance name, IP address, instance ID, availability zone, region,
     * instance type, OS and instance state.
     */
    protected void writeAWSDiscoveredAssetDataToCSV( Collection<DiscoveryAssetDTO> discoveredAssets,
                                                     ServletOutputStream outputStream, Locale locale )
            throws IOException
    {

        try (CSVWriter csvWriter = new CSVWriter( new OutputStreamWriter( outputStream ) ))
        {
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.INSTANCE_NAME
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.IPADDRESS
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.INSTANCE_ID
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.AVAILABILITY_ZONE
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.REGION
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.INSTANCE_TYPE
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.OSNAME
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.INSTANCE_STATE
                    .getExportColumnKey(), null, locale ) );
            csvWriter.endRow();

            for( DiscoveryAssetDTO daDTO : discoveredAssets )
            {
                csvWriter.cell( daDTO.getAssetDiscoveryName() == null ? ""
                        : daDTO.getAssetDiscoveryName() );
                csvWriter.cell( daDTO.getIPAddress() == null ? "" : daDTO.getIPAddress()
                        .toString() );
                csvWriter.cell( daDTO.getInstanceID() == null ? "" : daDTO.getInstanceID() );
                csvWriter.cell( daDTO.getAvailabilityZone() == null ? "" : daDTO.getAvailabilityZone() );
                csvWriter.cell( daDTO.getRegion() == null ? "" : daDTO.getRegion() );
                csvWriter.cell( daDTO.getInstanceType() == null ? "" : daDTO.getInstanceType() );
                csvWriter.cell( daDTO.getOSName() == null ? ""
                        : daDTO.getOSName() );
                // Instance state, like power status in the VM export, is tested with isEmpty and
                // so needs a non-null value.
                csvWriter.cell( daDTO.getInstanceState().isEmpty() ? ""
                        : daDTO.getInstanceState() );
                csvWriter.endRow();
            }
        }
    }

    /**
     * Writes three or four columns; the header and every row add the sync time cell under the same
     * flag, which keeps the columns aligned. Example: with the flag false a row holds only name,
     * user display name and OS.
     */
    protected void writeActiveSyncDiscoveredAssetDataToCSV( Collection<DiscoveryAssetDTO> discoveredAssets,
                                                            ServletOutputStream outputStream, Locale locale,
                                                            boolean hasDeviceLastSyncTime )
            throws IOException
    {
        try ( CSVWriter csvWriter = new CSVWriter( new OutputStreamWriter( outputStream ) ) )
        {
            csvWriter.cell( m_messageSource.getMessage(
                    DiscoveryAssetColumnMappings.INSTANCE_NAME.getExportColumnKey(), null, locale ) );

            csvWriter.cell( m_messageSource.getMessage(
                    DiscoveryAssetColumnMappings.DEVICE_USER_DISPLAY_NAME.getExportColumnKey(), null, locale ) );

            csvWriter.cell( m_messageSource.getMessage(
                    DiscoveryAssetColumnMappings.OSNAME.getExportColumnKey(), null, locale ) );

            if( hasDeviceLastSyncTime )
            {
                csvWriter.cell( m_messageSource.getMessage(
                    DiscoveryAssetColumnMappings.DEVICE_LAST_SYNC_TIME.getExportColumnKey(), null, locale ) );
            }

            csvWriter.endRow();

            for( DiscoveryAssetDTO daDTO : discoveredAssets )
            {
                csvWriter.cell( daDTO.getAssetDiscoveryName() == null ? ""
                        : daDTO.getAssetDiscoveryName() );

                // The user display name is converted with toString before writing; null becomes an
                // empty cell.
                csvWriter.cell( daDTO.getDeviceUserDisplayName() == null ? ""
                        : daDTO.getDeviceUserDisplayName().toString() );

                csvWriter.cell( daDTO.getOSName() == null ? ""
                        : daDTO.getOSName() );

                if( hasDeviceLastSyncTime )
                {
                    csvWriter.cell( daDTO.getDeviceLastSyncTime() == null ? ""
                        : daDTO.getDeviceLastSyncTime() );
                }

                csvWriter.endRow();
            }
        }
    }

    /**
     * Follows the same rules as buildPageCriteria for discovery configs, so paging and sorting of
     * the asset tables behave exactly like the config table.
     */
    private DiscoveryAssetPageCriteria buildAssetPageCriteria( DiscoveryAssetPageType pageType, String dir,
                                                               int results, int startIndex, String sort,
                                                               UserPreferences preferences )
    {
        // Example: dir asc, sort -1 and results 10 make loadAll true and the criteria (-1, -1),
        // yet a preference is still added for the column mapped from -1, with 10 rows per page.
        boolean loadAll = results == -1 || startIndex == -1 || dir.equals( "-1" ) || sort.equals( "-1" );
        DiscoveryAssetPageCriteria pageCriteria = new DiscoveryAssetPageCriteria( pageType, loadAll ? -1 : results,
                loadAll ? -1 : startIndex );

        if( results != -1 )
        {
            boolean ascending = true;
            if( dir.equalsIgnoreCase( "DESC" ) || dir.equalsIgnoreCase( "yui-dt-desc" ) )
            {
                ascending = false;
            }

            String column = fromFrontEndToBackEnd( sort, DiscoveryAssetColumnMappings.values() );
            preferences.addNewColumnPreference( column, ascending, true );
            preferences.setRowsPerPage( results );
        }

        return pageCriteria;
    }

    private String fetchDiscoveredAssets( String configID, SearchCriteria searchCriteria,
                                          DiscoveryAssetPageCriteria pageCriteria, Locale locale,
                                          UserPreferences preferences )
    {
        try
        {
            // Long.valueOf parses the string ID; a non-numeric value throws inside the try and
            // ends in the localized error text.
            ConfigID discoveryConfigID = new ConfigID( m_siloIDProvider.getID(), Long.valueOf( configID ) );
            DiscoveryConfig config = m_discoveryConfigService.getDiscoveryConfig( discoveryConfigID );
            // The column-sort table is chosen from the connection type, so each type sorts by its
            // own columns; a name findColumnSort cannot resolve throws IllegalArgumentException,
            // which the catch turns into the error text.
            final String tableName = DiscoveryAssetColumnSort.getDiscoveryAssetColumnSort( config.getType() );
            IColumnSort column = findColumnSort( tableName, DiscoveryAssetColumnSort.values() );
            if( column == null )
            {
                throw new IllegalArgumentException( "The table " + tableName + " does not "
                        + "contain a valid column sort." );
            }

            synchronizeUserPreferences( pageCriteria, column, preferences );

            // For Sonar connections, invalid criteria that are not null return
            // discoveryCriteriaSonarInvalid.error; null criteria go on to the service.
            if( DiscoveryType.SONAR.equals( config.getType() ) && !SonarUtils.isValidSonarCriteria( searchCriteria ) )
            {
                if( Objects.nonNull( searchCriteria ) )
                {
                    return m_messageSource.getMessage( "discoveryCriteriaSonarInvalid.error", null, locale );
                }
            }

            Collection<DiscoveryAsset> assets = m_discoveryAssetService.getDiscoveredAssets( config, searchCriteria,
                    pageCriteria );

            // Ancestors are added under the same resource pool names as in
            // retrieveAllDiscoveryAssets.
            Collection<DiscoveryAsset> assetsWithAncestors = m_discoveryAssetService.includeDiscoveredAssetsAncestors( assets,
                "ResourcePool", "ResourcePoolToolTip" );
            Collection<DiscoveryAssetDTO> assetsDTO = transformToDiscoveredAssetDTO( assetsWithAncestors );
            // The total comes from a separate count call with the same connection and criteria, so
            // the page reports the full match count while holding one page.
            Page<DiscoveryAssetDTO> page = Page.buildPage( m_discoveryAssetService
                    .getDiscoveredAssetsCount( discoveryConfigID, searchCriteria ), assetsDTO, pageCriteria );
            page.setSortColumn( fromBackEndToFrontEnd( page.getSortColumn(), DiscoveryAssetColumnMappings.values() ) );

            // Serialized with json-lib defaults, not with the JsonConfig used for discovery
            // configs.
            return JSONObject.fromObject( page ).toString();

        }
        catch( Exception e )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error retrieving data from database.", e );
            return m_messageSource.getMessage( "populatingTablePrevented.error", null, locale );
        }
    }

    // Builds a discovery configuration from the given DTO
    private DiscoveryConfig getDiscoveryConfig( final DiscoveryConfigurationDTO payload )
    {
        // Builds an unsaved DiscoveryConfig from the DTO; an ID is set only when the payload id
        // differs from ConfigID.NULL_ID's ID, which makes saveDiscoveryConnectionConfig update
        // rather than create.
        final DiscoveryConfigBuilder builder = DiscoveryConfigBuilder.newInstance();

        DiscoveryType discoveryType = payload.getConnectionType();

        if( ConfigID.NULL_ID.getID() != payload.getId() )
        {
            builder.setConfigID( new ConfigID( m_siloIDProvider.getID(), payload.getId() ) );
        }

        // Defaults applied: an engine ID of -1 becomes DEFAULT_SCAN_ENGINE_POOL_ID; AWS
        // connections always take their type's default port; a null protocol becomes the type's
        // default; null credentials give a null user name and password. Example: an AWS payload
        // with port 1234 and engine -1 is built with the AWS default port and engine 2.
        builder.setType( discoveryType )
        .setEngineID( new EngineID( MultiTenancyScope.SILO, payload.getEngineId() != -1 ? payload.getEngineId()
                : DEFAULT_SCAN_ENGINE_POOL_ID ) )
        .setDiscoveryCollectionMethod( payload.getDiscoveryCollectionMethod() )
        .setDiscoverySource( payload.getDiscoverySource() )
        .setUsePrivateIPAddress( payload.getUsePrivateIPAddress() )
        .setUsePrivateIPAddressForEngine( payload.getUsePrivateIPAddressForEngine() )
        .setAddress( payload.getAddress() )
        .setPath( payload.getPath() )
        .setRegion( payload.getRegion() )
        .setName( payload.getName() )
        .setPort( DiscoveryType.AWS.equals( discoveryType ) ? discoveryType.getDefaultPort() : 
            payload.getPort() )
            .setProtocol( Objects.nonNull( payload.getProtocol() ) ? 
                    payload.getProtocol() : discoveryType.getDefaultProtocol() )
                    .setCredentials( Objects.nonNull( payload.getCredentials() ) ? 
                            payload.getCredentials().getUserName() : null,
                            Objects.nonNull( payload.getCredentials() ) ? 
                                    payload.getCredentials().getPassword() : null )
                                    .setExchangeHostname( payload.getExchangeHostname() )
                                    .setExchangeCredentials( Objects.nonNull( payload.getExchangeCredentials() ) ? 
                                            payload.getExchangeCredentials().getUserName() : null,
                                            Objects.nonNull( payload.getExchangeCredentials() ) ? 
                                                    payload.getExchangeCredentials().getPassword() : null )
                                                    .setAwsArn( payload.getAwsArn() )
                                                    .setAwsSessionName( payload.getAwsSessionName() );

        return builder.create();
    }

    /**
     * The end point for deleting discovered nodes.
     * @param nodeID String
     * @return HTTP Response
     * @throws DiscoveryAssetServiceException
     */
    @RequestMapping( value = "/discoveryAsset/{nodeID}", 
                     method = RequestMethod.DELETE, 
                     produces = "application/json" )
    public @ResponseBody ResponseEntity<Map<String, Object>> removeDiscoveredAsset( @PathVariable( "nodeID" )
                                                                                    String nodeID )
            throws DiscoveryAssetServiceException
    {
        Map<String, Object> map = new HashMap<>();
        List<NodeID> nodeIDs = new ArrayList<NodeID>();
        boolean success = false;

        try
        {
            // A non-numeric path segment fails in parseLong; NumberFormatException is a subclass
            // of IllegalArgumentException, so the first catch takes it and the second sees only
            // other argument errors. Either way success stays false.
            nodeIDs.add( new NodeID( Long.parseLong( nodeID ) ) );
            success = m_discoveryAssetService.deleteDiscoveredAssetsByNodeIDs( nodeIDs );
        }
        catch( NumberFormatException nfe )
        {
            // this catch block needs to catch NumberFormatException
            // because the user can mess with this number and add letters or special characters to it
            LoggerConstants.DEFAULT_LOGGER.error( "Error with parsing node ID into a number.", nfe );
        }
        catch( IllegalArgumentException iae )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Argument is not valid. NodeID = " + nodeID, iae );
        }

        // Any failure, including an unparsable ID, is reported as 500 with status error, so the
        // client cannot tell a bad ID from a failed delete.
        if( success )
        {
            map.put( "status", "success" );
            return new ResponseEntity<>( map, HttpStatus.OK );
        }
        else
        {
            map.put( "status", "error" );
            return new ResponseEntity<>( map, HttpStatus.INTERNAL_SERVER_ERROR );
        }
    }

    /**
     * The end point for deleting discovered nodes or assets from the listing on the Discover Assets Page.
     *
     * @param nodeIDs String
     * @return HTTP Response
     * @throws DiscoveryAssetServiceException
     */
    @RequestMapping( value = "/discoveryAsset/delete/assets",
            method = RequestMethod.POST,
            produces = "application/json" )
    public @ResponseBody ResponseEntity<Map<String, Object>> removeDiscoveredAssets( @RequestParam( "nodeIDs" ) String nodeIDs )
            throws DiscoveryAssetServiceException
    {
        Map<String, Object> map = new HashMap<>();
        List<NodeID> IDs = new ArrayList<NodeID>();
        boolean success = false;

        // A comma selects list parsing; otherwise the whole string is parsed as one ID.
        if( nodeIDs.contains( "," ) )
        {
            // The regex splits on commas and any whitespace around them. Example: 1, 2 ,x gives 1,
            // 2 and x; x is logged and skipped, and 1 and 2 are deleted. split drops trailing
            // empty pieces, so 5, yields only 5, while a leading comma yields an empty piece that
            // fails to parse and is logged.
            List<String> list = Arrays.asList( nodeIDs.split( "\\s*,\\s*" ) );
            for( String nodeID : list )
            {
                try
                {
                    IDs.add( new NodeID( Long.parseLong( nodeID ) ) );
                }
                catch( NumberFormatException nfe )
                {
                    // this catch block needs to catch NumberFormatException
                    // because the user can mess with this number and add letters or special characters to it
                    LoggerConstants.DEFAULT_LOGGER.error( "Error with parsing node ID into a number.", nfe );
                }
                catch( IllegalArgumentException iae )
                {
                    LoggerConstants.DEFAULT_LOGGER.error( "Argument is not valid. NodeID = " + nodeID, iae );
                }
            }
            // Deletes whatever IDs parsed, even if some were rejected; the service result alone
            // sets success, so a partly parsed list can still return 200.
            success = m_discoveryAssetService.deleteDiscoveredAssetsByNodeIDs( IDs );
        }
        else
        {
            try
            {
                // No whitespace is trimmed in this branch, so parseLong rejects a value such as a
                // space followed by 5.
                IDs.add( new NodeID( Long.parseLong( nodeIDs ) ) );
                success = m_discoveryAssetService.deleteDiscoveredAssetsByNodeIDs( IDs );
            }
            catch( NumberFormatException nfe )
            {
                // this catch block needs to catch NumberFormatException
                // because the user can mess with this number and add letters or special characters to it
                LoggerConstants.DEFAULT_LOGGER.error( "Error with parsing node ID into a number.", nfe );
            }
            catch( IllegalArgumentException iae )
            {
                LoggerConstants.DEFAULT_LOGGER.error( "Argument is not valid. NodeID = " + nodeIDs, iae );
            }
        }

        if( success )
        {
            map.put( "status", "success" );
            return new ResponseEntity<>( map, HttpStatus.OK );
        }
        else
        {
            map.put( "status", "error" );
            return new ResponseEntity<>( map, HttpStatus.INTERNAL_SERVER_ERROR );
        }
    }

    /**
     * Restricted by the privilege annotation to users with GLOBAL_MANAGE_SITES; returns one page
     * of unmanaged assets as UnmanagedAssetDTO.
     */
    @RequestMapping( value = "/discoveryAsset",
            method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = "application/json" )
    @RequiresPrivilege( Privilege.GLOBAL_MANAGE_SITES )
    public @ResponseBody ResponseEntity<Page<UnmanagedAssetDTO>> getDiscoveredAssets( @RequestParam( "dir" ) String dir,
                                                                                      @RequestParam( "results" ) int results,
                                                                                      @RequestParam( "startIndex" ) int startIndex,
                                                                                      @RequestParam( "sort" ) String sort,
                                                                                      @RequestParam( value = "allWords", required = false ) String allWords,
                                                                                      @RequestParam( value = "phrase", required = false ) String phrase )
            throws DiscoveryAssetServiceException, InvalidAddressException, LicenseException
    {
        Map<String, Object> map = new HashMap<>();
        UserPreferences userPreferences = new UserPreferences();
        // Uses the AssetPageCriteria overload of buildPageCriteria, which resolves the
        // UNMANAGED_ASSETS column sort and synchronizes preferences itself.
        AssetPageCriteria pageCriteria = buildPageCriteria( PageType.UNMANAGED_ASSETS, dir, results, startIndex,
                sort, AssetColumnSort.UNMANAGED_ASSETS.getTableName(), userPreferences );
        // allWords and phrase are parsed into full-text criteria; a null result means no text
        // search was requested.
        FTSearchCriteria ftsc = SearchUtils.parseSearch( allWords, phrase );
        Page<UnmanagedAssetDTO> assetsPage = null;

        try
        {
            Pair<Long, Collection<DiscoveryAsset>> data = null;
            if( ftsc == null )
            {
                // The cast selects the SearchCriteria overload for the null argument, rather than
                // the FTSearchCriteria overload used below.
                data = m_discoveryAssetService.getDiscoveredAssets( (SearchCriteria) null, pageCriteria );
            }
            else
            {
                data = m_discoveryAssetService.getDiscoveredAssets( ftsc, pageCriteria );
            }

            assetsPage = getDiscoveredAssetsPageDTO( pageCriteria, data );
            return new ResponseEntity<>( assetsPage, HttpStatus.OK );
        }
        catch( LicenseException le )
        {
            map.put( "status", "error" );
            // License failures return 403 with a null body, since assetsPage is still null at this
            // point.
            return new ResponseEntity<>( assetsPage, HttpStatus.FORBIDDEN );
        }
    }

    /**
     * Exports every unmanaged asset; the offset cookie is parsed first and its zone is passed down
     * for formatting discovery dates.
     */
    @RequestMapping( value = "/discoveryAsset/csv", method = { RequestMethod.GET, RequestMethod.HEAD } )
    public void getDiscoveredAssetsCSV( HttpServletResponse response,
                                        Locale locale, // NOPMD
        @RequestParam( "table-id" )
        String tableID,
        @CookieValue( "time-zone-offset" )
        String timeZoneOffset )
    {
        try
        {
            AssetPageCriteria regularPageCriteria = new AssetPageCriteria( PageType.UNMANAGED_ASSETS, -1, -1 );
            final int offset = Integer.parseInt( timeZoneOffset );
            // Null search criteria export all unmanaged assets, with no text filter.
            writeDiscoveryAssetsCSV( response, locale, tableID, regularPageCriteria, null, TimeUtils.getTimeZone( offset ) );
        }
        catch( RuntimeErrorException exc )
        {
            // The RuntimeException that writeDiscoveryAssetsCSV throws on I/O failure is not a
            // RuntimeErrorException, so it is not caught here and reaches the framework.
            LoggerConstants.DEFAULT_LOGGER.error( "Error retrieving data from database. Session expired.", exc );
        }
        catch( NumberFormatException e )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error with timezone offset.", e );
        }
        catch( LicenseException lex )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error retrieving data. No license.", lex );
        }
    }

    @RequestMapping( value = "/discoveryAsset/collectionMethod",
            method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = "application/json" )
    public @ResponseBody ResponseEntity<Map<String, Object>> getDHCPDiscoveryCollectionMethods()
    {
        // A fixed mapping: each of the two sources has exactly one collection method of the same
        // name, and the status is always success.
        Map<String, Object> map = new HashMap<>();
        List<DiscoveryCollectionMethod> microsoftCollectionMethodList = new ArrayList<>( 1 );
        // The initial capacity of 1 matches the single element added.
        microsoftCollectionMethodList.addAll( com.belbeno.lang.Collections.listOf( DiscoveryCollectionMethod.MICROSOFT_DHCP ) );

        List<DiscoveryCollectionMethod> trinzicCollectionMethodList = new ArrayList<>( 1 );
        trinzicCollectionMethodList.addAll( com.belbeno.lang.Collections.listOf( DiscoveryCollectionMethod.INFOBLOX_TRINZIC ) );

        final Map<DiscoverySource, List<DiscoveryCollectionMethod>> collectionMethodsBySource = new HashMap<>();
        collectionMethodsBySource.put( DiscoverySource.MICROSOFT_DHCP, microsoftCollectionMethodList );
        collectionMethodsBySource.put( DiscoverySource.INFOBLOX_TRINZIC, trinzicCollectionMethodList );

        map.put( "status", "success" );
        map.put( "collectionMethodsBySource", collectionMethodsBySource );

        return new ResponseEntity<>( map, HttpStatus.OK );
    }

    @RequestMapping( value = "/discoveryAsset/eventSource",
            method = { RequestMethod.GET, RequestMethod.HEAD },
            produces = "application/json" )
    public @ResponseBody ResponseEntity<Map<String, Object>> getDHCPDiscoveryEventSources()
    {
        Map<String, Object> map = new HashMap<>();
        // Lists every DiscoverySource in enum order; the capacity of 1 is only a starting size and
        // the list grows as needed.
        List<DiscoverySource> eventSourceList = new ArrayList<>( 1 );
        eventSourceList.addAll( com.belbeno.lang.Collections.listOf( DiscoverySource.values() ) );

        map.put( "status", "success" );
        map.put( "eventSourceList", eventSourceList );

        return new ResponseEntity<>( map, HttpStatus.OK );
    }
    
    /**
     * Writes the BAD REQUEST status and the error message to the HttpServletResponse
     *
     * @param exception the exception to handle, should always be of type
     *                  DiscoveryAssetControllerException
     * @param request   the HttpServletRequest which processes the request
     * @param response  the HttpServletResponse to write to
     * @throws IOException the exception
     */
    @ResponseStatus( value = HttpStatus.BAD_REQUEST )
    @ExceptionHandler( value = DiscoveryAssetControllerException.class )
    public void handleDiscoveryAssetControllerException( DiscoveryAssetControllerException exception,
                                                         HttpServletRequest request,
                                                         HttpServletResponse response )
            throws IOException
    {
        // The exception message is a message key, resolved for the request locale; the annotation
        // sets the 400 status. getMessage without a default throws NoSuchMessageException for an
        // unknown key.
        final Locale locale = request.getLocale();
        final String msg = m_messageSource.getMessage( exception.getMessage(), null, locale );
        // The resolved text is written as a plain body through the response writer.
        response.getWriter().write( msg );
    }
    
    private Page<UnmanagedAssetDTO> getDiscoveredAssetsPageDTO( PageCriteria pageCriteria,
                                                                Pair<Long, Collection<DiscoveryAsset>> data )
    {
        // In the pair, A is the total match count and B the page's assets; the long total is
        // narrowed with intValue, so the page total is exact only up to Integer.MAX_VALUE.
        int totalCount = data.getA().intValue();
        Collection<UnmanagedAssetDTO> unmanagedAssetDTOs = new ArrayList<>();
        for( DiscoveryAsset da : data.getB() )
        {
            unmanagedAssetDTOs.add( new UnmanagedAssetDTO( da ) );
        }
        // Built with the Page constructor instead of Page.buildPage; the sort column is mapped
        // with AssetColumnMappings, not DiscoveryAssetColumnMappings, since this page belongs to
        // the asset table.
        Page<UnmanagedAssetDTO> assetPage = new Page<>( totalCount, unmanagedAssetDTOs, pageCriteria );
        assetPage.setSortColumn( fromBackEndToFrontEnd( assetPage.getSortColumn(), AssetColumnMappings.values() ) );

        return assetPage;
    }

    private void writeDiscoveryAssetData( Collection<DiscoveryAsset> discoveryAssets, //NOPMD
                                          ServletOutputStream outputStream, //NOPMD
                                          Locale locale, //NOPMD
                                          final TimeZone timeZone ) //NOPMD
            throws IOException
    {
        // Null arguments throw NullPointerException with a message before anything is written.
        if( discoveryAssets == null )
        {
            throw new NullPointerException( "The discovery asset data cannot be null." );
        }
        if( outputStream == null )
        {
            throw new NullPointerException( "The output stream to write the asset data cannot be null." );
        }

        // A SHORT, date-only format for the locale, so only the discovery date appears, not the
        // time of day.
        DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.SHORT, locale );

        try (CSVWriter csvWriter = new CSVWriter( new OutputStreamWriter( outputStream ) ))
        {
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.IPADDRESS
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.HOST
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.DISCOVERY_MAC.
                    getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.DISCOVERY_SOURCE_TYPE
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.DISCOVERY_SOURCE_NAME
                    .getExportColumnKey(), null, locale ) );
            csvWriter.cell( m_messageSource.getMessage( DiscoveryAssetColumnMappings.DISCOVERY_DATE
                    .getExportColumnKey(), null, locale ) );
            csvWriter.endRow();

            for( DiscoveryAsset a : discoveryAssets )
            {
                // Six columns: IP address, then the HOST column filled from getName, MAC, source
                // type, source name and discovery date; null values become empty cells.
                csvWriter.cell( a.getIPAddress() == null ? "" : a.getIPAddress().toString() );
                csvWriter.cell( a.getName() == null ? "" : a.getName() );
                csvWriter.cell( a.getMACAddress() == null ? "" : a.getMACAddress() );
                csvWriter.cell( a.getSourceType() == null ? "" : a.getSourceType() );
                csvWriter.cell( a.getSourceName() == null ? "" : a.getSourceName() );

                // subtract the daylight saving offset of the given time zone from the discovery time
                dateFormat.setTimeZone( timeZone );
                // Same daylight-saving subtraction as the event exports; because only the date is
                // printed, it changes the output only when it crosses midnight. Example: an asset
                // found at 00:30 in a zone with one hour of DST savings is listed under the
                // previous day.
                final Long daylightOffset = a.getDiscoveryTime() - dateFormat.getTimeZone().getDSTSavings();
                csvWriter.cell( dateFormat.format( new Date( daylightOffset ) ) );

                csvWriter.endRow();
            }
        }
    }

    private void writeDiscoveryAssetsCSV( HttpServletResponse response,
                                          Locale locale, // NOPMD
        String tableID,
        AssetPageCriteria pageCriteria,
        SearchCriteria searchCriteria,
        final TimeZone timeZone )
    {
        // requireNonNull throws NullPointerException carrying the message for an unknown table,
        // outside the try.
        IColumnSort column = findColumnSort( tableID, AssetColumnSort.values() );
        Objects.requireNonNull( column, "The table " + tableID + " does not contain a valid column sort." );

        try
        {
            // Load-all is forced here, whatever bounds the caller built.
            pageCriteria.setLoadAll( true );

            synchronizeUserPreferences( pageCriteria, column, null );

            final String title = "DiscoveryAssetsExport.csv";
            // The response is prepared for the titled CSV download before the data is fetched.
            prepareResponseForCSV( response, locale, title );

            // Only the asset collection (B) is exported; the count in A is not used here.
            final Collection<DiscoveryAsset> assets = m_discoveryAssetService.getDiscoveredAssets( searchCriteria, pageCriteria ).getB();
            writeDiscoveryAssetData( assets, response.getOutputStream(), locale, timeZone );
        }
        catch( IOException exc )
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error writing the CSV format file to the response", exc );
            // I/O errors are rethrown unchecked with the localized sessionHasExpired.error text.
            throw new RuntimeException( m_messageSource.getMessage( "sessionHasExpired.error", null, locale ) );
        }
    }

    private AssetPageCriteria buildPageCriteria( PageType pageType, String dir, int results, int startIndex,
                                                 String sort, String tableName, UserPreferences userPreferences )
    {
        // Here only a dir of -1 means load-all. Example: results 25, startIndex 0 and dir -1 give
        // (-1, -1); results -1 with dir asc keeps startIndex and passes -1 as the page size.
        boolean loadAll = "-1".equals( dir );
        AssetPageCriteria pageCriteria = new AssetPageCriteria( pageType, loadAll ? -1 : results,
                loadAll ? -1 : startIndex );

        if( results != -1 )
        {
            boolean ascending = true;
            if( "DESC".equalsIgnoreCase( dir ) || "yui-dt-desc".equalsIgnoreCase( dir ) )
            {
                ascending = false;
            }

            // The sort name is mapped to its column through DiscoveryAssetRowMapper.
            String column = new DiscoveryAssetRowMapper().getColumnMapping( sort );
            // Sort names are mapped through DiscoveryAssetRowMapper rather than the column
            // mappings used by the discovery-table builders.
            userPreferences.addNewColumnPreference( column, ascending, true );
            userPreferences.setRowsPerPage( results );
        }
        // Column preferences are set on the criteria here, in addition to the
        // synchronizeUserPreferences call below.
        pageCriteria.setColumnPreferences( userPreferences.getColumnIterator() );

        // An unknown table name throws IllegalArgumentException.
        AssetColumnSort assetColumnSort = AssetColumnSort.getColumnSort( tableName );
        if( assetColumnSort == null )
        {
            throw new IllegalArgumentException( "The table " + tableName + " does not contain a valid column sort." );
        }
        synchronizeUserPreferences( pageCriteria, assetColumnSort, userPreferences );
        return pageCriteria;
    }

    /**
     * This method will perform a lookup of discovery configs to check if the supplied ID
     * is a valid AWS discovery configuration. If this is the case, the response map will be
     * updated to indicate success in performing the check and the method will return true
     *
     * @param configID      the id provided in the request
     * @param responseMap   the json response map
     * @return              true if the discovery config id corresponds to an AWS config
     *
     * @throws DiscoveryConfigServiceException if there's any problem retrieving the configs
     */
    private boolean ignoreAWSConnectionCheck( int configID, Map<String, Object> responseMap )
            throws DiscoveryConfigServiceException
    {
        // The config is looked up within the current silo.
        ConfigID discoveryConfigID = new ConfigID( m_siloIDProvider.getID(), configID );
        DiscoveryConfig config = m_discoveryConfigService.getDiscoveryConfig( discoveryConfigID );

        // Only AWS connections skip the address check; the map gets the same keys a normal check
        // writes, so the client sees an ordinary unique answer.
        if( config.getType() == DiscoveryType.AWS )
        {
            // determined successfully that we need to ignore this connection
            String error = "";
            responseMap.put( "error", error );
            responseMap.put( "isUnique", true );
            return true;
        }

        // false leaves the map untouched for the regular check.
        return false;
    }

    /**
     * Exception whose message is a message key resolved by the exception handler.
     */
    public class DiscoveryAssetControllerException extends Exception
    {
        /**
         * Constructed with a message key such as discovery.query.config.error, not display text;
         * handleDiscoveryAssetControllerException resolves it. As a non-static inner class, each
         * instance needs an enclosing controller instance, so it can only be created from the
         * controller's instance methods.
         */
        DiscoveryAssetControllerException( String messageKey )
        {
            super( messageKey );
        }
    }
}
