/*
 * Serves the console's administration screens over Spring MVC. The handlers mapped to .jsp paths
 * fill request attributes and return a view name. The other handlers answer AJAX and REST calls
 * with XML strings, AjaxObject wrappers, DTOs, or pages of certificates and roles. Collaborators
 * arrive through the setters, each of which rejects null, and every handler shares them as fixed
 * state; the current silo comes from the silo ID provider and the acting user from the request
 * user provider. Changes go through the administration, user and role services, while console-wide
 * configuration, licensing and update data is read through the static NSC facade. Many XML
 * handlers turn their own failures into an error body and status, and the exception handler near
 * the end maps escaping administration and key store exceptions to a localized message and a
 * status derived from the error category.
 */
package com.belbeno.nexpose.nsc.controller;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static com.belbeno.nex.system.rbac.privilege.Privilege.GLOBAL_ALL_PRIVILEGE;
import static java.util.Objects.requireNonNull;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.belbeno.credential.cert.X509NameTokenizer;
import com.belbeno.editions.IFeatureSet;
import com.belbeno.editions.LicensedOption;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.license.IProductActivator;
import com.belbeno.license.LicenseException;
import com.belbeno.license.LicenseStatus;
import com.belbeno.license.ProductKeyException;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.nsc.user.UserExistsException;
import com.belbeno.nex.security.ManagedCertificateKeyStore;
import com.belbeno.nex.system.error.IErrorCode;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nex.system.rbac.privilege.Privileges;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.rbac.role.RoleName;
import com.belbeno.nex.system.silo.SiloAccessConfig;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.admin.AdministrationService;
import com.belbeno.nexpose.admin.AdministrationServiceException;
import com.belbeno.nexpose.admin.GlobalDistribution;
import com.belbeno.nexpose.admin.GlobalSettings;
import com.belbeno.nexpose.admin.GlobalSettingsExporter;
import com.belbeno.nexpose.admin.GlobalSettingsImporter;
import com.belbeno.nexpose.admin.ScanKeyStoreFileRepositoryException;
import com.belbeno.nexpose.admin.SharedSecret;
import com.belbeno.nexpose.admin.UserConfig;
import com.belbeno.nexpose.admin.UserConfigImporter;
import com.belbeno.nexpose.auth.AuthenticatorService;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.editions.SiloFeatureSet;
import com.belbeno.nexpose.exception.IErrorCodeException;
import com.belbeno.nexpose.license.NexposeLicenseManager;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.migration.DBMigrationService;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.NSCCertificateManager;
import com.belbeno.nexpose.nsc.NSCConfig;
import com.belbeno.nexpose.nsc.NSCConfigExporter;
import com.belbeno.nexpose.nsc.controller.dto.CertificateDTO;
import com.belbeno.nexpose.nsc.controller.dto.RetentionPolicyDTO;
import com.belbeno.nexpose.nsc.controller.dto.SharedSecretDTO;
import com.belbeno.nexpose.nsc.http.dyntable.AuthenticatorSynopsisExporter;
import com.belbeno.nexpose.nsc.http.dyntable.BackupListingExporter;
import com.belbeno.nexpose.nsc.http.dyntable.RoleInfoExporter;
import com.belbeno.nexpose.nsc.http.dyntable.SiloSynopsisExporter;
import com.belbeno.nexpose.nsc.http.dyntable.UserAdminSynopsisExporter;
import com.belbeno.nexpose.nsc.oem.OEMConfigProvider;
import com.belbeno.nexpose.nsc.tomcat.ajax.AjaxObject;
import com.belbeno.nexpose.product.info.IProductInfoProvider;
import com.belbeno.nexpose.risk.service.RiskServiceException;
import com.belbeno.nexpose.roles.RoleService;
import com.belbeno.nexpose.site.CrossSiteUnmergeService;
import com.belbeno.nexpose.tenant.UserServiceException;
import com.belbeno.nexpose.tenant.service.UserConfigAssembler;
import com.belbeno.nexpose.vmware.nsx.NSXService;
import com.belbeno.nexpose.vmware.nsx.NSXServiceException;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.bouncycastle.asn1.x509.X509Name;
import org.springframework.context.NoSuchMessageException;
import org.springframework.data.rest.webmvc.ResourceNotFoundException;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.xml.sax.SAXException;

@PrivateAPI
public class AdministrationController extends BaseTableController
{

    /**
     * Each collaborator below is assigned only by its setter, so handlers rely on every setter
     * having run before the first request reaches them.
     */
    private ISiloIDProvider m_siloIDProvider;
    private AdministrationService m_administrationService;
    private IRequestUserProvider m_userProvider;
    private CrossSiteUnmergeService m_crossSiteUnmergeService;
    /**
     * Only element 0 is read, by forwardNSCConfiguration, to show the web certificate's common
     * name and expiry date, so that page needs the array to hold at least one certificate.
     */
    private X509Certificate[] m_webCertificates;
    private AuthenticatorService m_authenticatorService;
    private RoleService m_roleService;
    private OEMConfigProvider m_oemConfigProvider;
    private NSXService m_nsxService;
    private DBMigrationService m_dbMigrationService;
    private IProductInfoProvider m_productInfoProvider;

    /**
     * @param administrationService the Administration service
     */
    public void setAdministrationService( AdministrationService administrationService )
    {
        // requireNonNull makes a wiring mistake fail when the controller is configured, with the
        // given message, instead of as a NullPointerException inside a later request.
        this.m_administrationService = requireNonNull( administrationService, "The administration service parameter cannot be null" );
    }

    public void setSiloIDProvider( ISiloIDProvider siloIDProvider )
    {
        this.m_siloIDProvider = requireNonNull( siloIDProvider, "The siloID provider parameter cannot be null" );
    }

    /**
     * @param crossSiteUnmergeService the cross site unmerge task
     */
    public void setCrossSiteUnmergeService( CrossSiteUnmergeService crossSiteUnmergeService )
    {
        this.m_crossSiteUnmergeService = requireNonNull( crossSiteUnmergeService, "The cross site unmerge task cannot be null" );
    }

    /**
     * @param userProvider a request user provider
     */
    public void setRequestUserProvider( IRequestUserProvider userProvider )
    {
        this.m_userProvider = requireNonNull( userProvider, "The request user provider parameter cannot be null" );
    }

    /**
     * @param certs the web certificates
     */
    public void setWebCertificates( X509Certificate[] certs )
    {
        // The array reference is stored as given; requireNonNull checks only the array itself, not
        // its elements.
        this.m_webCertificates = requireNonNull( certs, "The web certificates parameter cannot be null" );
    }

    /**
     * @param authenticatorService the authenticator service
     */
    public void setAuthenticatorService( AuthenticatorService authenticatorService )
    {
        this.m_authenticatorService = requireNonNull( authenticatorService, "The auth service parameter cannot be null" );
    }

    /**
     * @param roleService the role service
     */
    public void setRoleService( RoleService roleService )
    {
        this.m_roleService = requireNonNull( roleService, "The role service parameter cannot be null" );
    }

    /**
     * @param oemConfigProvider the oem configuration provider
     */
    public void setOemConfigProvider( OEMConfigProvider oemConfigProvider )
    {
        this.m_oemConfigProvider = requireNonNull( oemConfigProvider, "The OEMConfig provider must not be null." );
    }

    /**
     * @param nsxService the NSX service
     */
    public void setNsxService( NSXService nsxService )
    {
        this.m_nsxService = requireNonNull( nsxService, "The nsxService parameter cannot be null" );
    }

    public void setDbMigrationService( final DBMigrationService dbMigrationService )
    {
        this.m_dbMigrationService = requireNonNull( dbMigrationService, "The migration service cannot be null." );
    }

    public void setProductInfoProvider( final IProductInfoProvider productInfoProvider )
    {
        this.m_productInfoProvider = requireNonNull( productInfoProvider, "The product info provider cannot be null." );
    }

    //-------------------------------------------
    //  Administration Site Pages
    //-------------------------------------------

    @OverrideTypeRequestMapping
    @RequestMapping(value="/admin/index.jsp", method={RequestMethod.GET, RequestMethod.HEAD})
    public String forwardIndex( HttpServletRequest request )
    {

        // Without virtual scanning in the console feature set, the NSX service is never consulted
        // and the view gets no requireOvfUpdate attribute at all.
        if ( ! FeatureSet.getFeatureSet().isVirtualScanningSupported() )
        {
            request.setAttribute( "hasNSXConfiguration", false );
        }
        else
        {
            try
            {
                // If getNSXConfig succeeds but requireOvfDownload then throws, the catch
                // overwrites hasNSXConfiguration with false, so either failure makes the page show
                // NSX as unconfigured.
                request.setAttribute( "hasNSXConfiguration", m_nsxService.getNSXConfig() != null );
                request.setAttribute( "requireOvfUpdate", m_nsxService.requireOvfDownload() );
            }
            catch ( PrivilegeException | NSXServiceException e )
            {
                request.setAttribute( "hasNSXConfiguration", false );
            }
        }

        // The pgMigrationVersion attribute is a fixed literal passed to the view, not a value read
        // from the migration service.
        request.setAttribute( "requireMigrationAttention", m_dbMigrationService.isMigrationAttentionRequired() );
        request.setAttribute( "pgMigrationVersion", "9.4.1" );
        // For the matching vendor or product ID the flag is forced to false. Otherwise auto-update
        // counts as disabled whenever any manual approval ID exists: an empty list gives false,
        // and a list with one entry gives true. forwardNSCConfiguration repeats the same rule, so
        // both pages must change together.
        if ( "symantec".equalsIgnoreCase( m_oemConfigProvider.getOEMConfig().getVendorID() ) ||
                "CCSVM".equalsIgnoreCase( m_oemConfigProvider.getOEMConfig().getProductID() ) )
            request.setAttribute( "isAutoUpdateDisabled", false );
        else
            request.setAttribute( "isAutoUpdateDisabled", !NSC.getUpdateConfig().getManualApprovalIDs().isEmpty() );

        return "admin/index";
    }

    @OverrideTypeRequestMapping
    @RequestMapping(value="/admin/globalBlackouts.jsp", method={RequestMethod.GET, RequestMethod.HEAD})
    public String forwardGlobalBlackouts( HttpServletRequest request )
    {
        return "admin/globalBlackouts";
    }

    @RequestMapping(value = "/user/configuration", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = "text/xml" )
    public @ResponseBody AjaxObject getUserConfig(
            HttpServletResponse response,
            @RequestParam(value = "userid", required = false) Integer userid
            )
    {
        response.setContentType("text/xml");

        SiloID siloID = m_siloIDProvider.getID( );
        AppUser user = null;
        SiloAccessConfig siloAccessConfig = null;

        try
        {

            // A missing, zero or negative userid skips the lookup, so user and siloAccessConfig
            // stay null and the user service is asked for a configuration with no account.
            if ( userid != null && userid > 0 )
            {
                // Retrieve the user matching the specified id from the server.
                user = m_userService.getSiloUser( new UserID( userid ) );
                List<SiloAccessConfig> siloAccessConfigs = m_userService.getSiloAccessConfigs( user );

                // Finds the config access config matching the current silo id from the user account
                for ( SiloAccessConfig config : siloAccessConfigs )
                {
                    // The loop never breaks early, so if several access configs matched the
                    // current silo the last one would win; with no match, siloAccessConfig stays
                    // null.
                    if ( config.getSiloID( ).equals( siloID ) )
                    {
                        siloAccessConfig = config;
                    }
                }
            }

            String output = this.m_userService.getUserConfiguration( user, siloAccessConfig );
            return new AjaxObject( output );
        }
        catch ( Throwable t )
        {
            // Any Throwable, including errors, becomes an AjaxObject with success false, carrying
            // the localized message or the toString text when that message is null; nothing is
            // logged on this path.
            String message = t.getLocalizedMessage();

            if ( message == null )
            {
                message = t.toString();
            }

            AjaxObject ajaxObject = new AjaxObject( message );
            ajaxObject.setSuccess( false );
            return ajaxObject;
        }
    }

    @RequestMapping(value = "/silos", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = "text/xml" )
    public @ResponseBody String getSilos(
            HttpServletResponse response,
            @RequestParam(value = "tableID", required = false) String tableID
            )
    {
        response.setContentType("text/xml");
        // The exporter receives the calling user's numeric ID together with the user service, and
        // its XML text is returned unchanged as the response body.
        int userid = this.m_userProvider.getUser( ).getUserID( );
        SiloSynopsisExporter exporter = new SiloSynopsisExporter( );
        return exporter.export( tableID ,userid, this.m_userService );
    }

    @RequestMapping(value = "/user/disableUsers", method = RequestMethod.POST)
    public @ResponseBody void disableUsers(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestBody ArrayList<String> userIds
            ) throws UserServiceException, UserExistsException
    {
        // Both endpoints share disableOrEnableUsers, and the boolean picks the direction; a
        // missing or empty list changes nothing and answers with an empty body.
        disableOrEnableUsers( userIds, true );
    }

    @RequestMapping(value = "/user/enableUsers", method = RequestMethod.POST)
    public @ResponseBody void enableUsers(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestBody ArrayList<String> userIds
            ) throws UserServiceException, UserExistsException
    {
        disableOrEnableUsers( userIds, false );
    }

    @RequestMapping(value = "/user/configuration", method = RequestMethod.POST, produces = "text/xml" )
    public @ResponseBody AjaxObject saveUserConfig(
            HttpServletRequest request,
            HttpServletResponse response
            )
    {
        response.setContentType("text/xml");
        // Authenticators are loaded before the try and handed to toAppUser later, so a failure
        // here propagates to Spring instead of becoming a failed AjaxObject.
        Collection authenticators = this.m_authenticatorService.getAuthenticators( );

        UserConfig userConfig;
        boolean userCreate;
        SiloID currentSiloID;

        try
        {
            // Builds and validates the user account settings from the request.
            UserConfigImporter userConfigImporter = new UserConfigImporter( );
            // The body is decoded as UTF-8 whatever charset the client declares, and a parse
            // failure lands in the catch below as a failed AjaxObject.
            userConfigImporter.parse( new InputStreamReader( request.getInputStream( ), "UTF-8" ) );

            userConfig = userConfigImporter.getUserConfig( );

            // A user ID of -1 in the submitted form marks a new account; any other value updates
            // an existing one.
            userCreate = ( userConfig.getUserID( ) == -1 );
            currentSiloID = m_siloIDProvider.getID() ;
            // The role comes from the submitted configuration. When a custom role is requested, it
            // is renamed, given a fresh description and stored as a new role before being assigned
            // to the account.
            Role role = m_roleService.extractRole( userConfig );

            // Create custom role if specified
            if ( userConfig.isSaveCustomRole( ) )
            {
                // Set the custom role with a new role ID
                role.setName( new RoleName( userConfig.getCustomRoleName( ) ) );
                role.setFullName( userConfig.getCustomRoleName( ) );
                // Clearing the ID means the saved custom role does not carry the ID of the role it
                // was extracted from.
                role.setID( null );
                // The description embeds the current date as year-month-day, formatted in the
                // JVM's default time zone.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                role.setDescription( "Custom role created on " + dateFormatter.format( new Date() ) );

                // Save the custom role to the role table
                m_roleService.createRole( role );
            }

            // Get the role name for this user
            userConfig.setRoleName( role.getRoleName( ) );

            // Access to the current silo is built from the submitted settings; a user-defined
            // custom role then replaces whatever role that conversion assigned.
            SiloAccessConfig siloAccessConfig = UserConfigAssembler.convertSiloAccess( userConfig, currentSiloID );

            // Set the role specified on the UI to the user
            if ( role.isUserDefinedCustom( ) )
                siloAccessConfig.setRole( role ) ;

            boolean isSuper;
            // An IllegalArgumentException from the super-user check is rethrown as
            // ResourceNotFoundException. The outer catch then turns it into a failed AjaxObject
            // like any other error, so no 404 status reaches the client.
            try
            {
                isSuper = m_userService.isSuperUser( userConfig );
            }
            catch ( IllegalArgumentException e )
            {
                throw new ResourceNotFoundException( e.getMessage( ) );
            }

            AppUser user = userConfig.toAppUser( currentSiloID, authenticators, isSuper) ;
            // The saved account's default silo is always the silo of the request that saved it,
            // whether the account is created or updated.
            user.setDefaultSiloID( currentSiloID );



            // Each branch passes exactly one access config, the one for the current silo, and
            // picks the password-reset variant when the form set the reset flag.
            if ( userCreate )
            {
                UserID id;
                if ( userConfig.isPasswordResetRequired() )
                    id = this.m_userService.createUserWithPasswordReset( user, userConfig.getPassword( ), Arrays.asList( siloAccessConfig ) );
                else
                    id = this.m_userService.createUser( user, userConfig.getPassword( ), Arrays.asList( siloAccessConfig ) );

                // The new ID is copied back into both the config and the AppUser, so the
                // two-factor update and the success log below refer to the created account.
                userConfig.setUserID( (Integer) id.getID( ) );
                user.setID( id );
            }
            else
            {
                if ( userConfig.isPasswordResetRequired() )
                    this.m_userService.updateUserWithPasswordReset( user, userConfig.getPassword( ), Arrays.asList( siloAccessConfig ) );
                else
                    this.m_userService.updateUser( user, userConfig.getPassword( ), Arrays.asList( siloAccessConfig ) );
            }
            // Two-factor settings are updated after both the create and update paths, with the
            // token from the form and null as the second argument.
            this.m_userService.updateTwoFactor( user, null, userConfig.getToken() );
        }
        catch ( Throwable t )
        {
            String message = t.getLocalizedMessage( );

            if ( message == null )
            {
                message = t.toString();
            }

            // The error log is tagged with the acting user's name and ID and the current silo, not
            // with the account being edited, which may not exist yet when creation failed.
            String logMsg = LogUtils.format( message, LogUtils.forUser( this.m_userProvider.getUser( ).getUserName( ),
                                                                        this.m_userProvider.getUser( ).getUserID( ),
                                                                        this.m_siloIDProvider.getID( ).toString( ) ) );

            DEFAULT_LOGGER.error(logMsg, t );

            AjaxObject ajaxObject = new AjaxObject( message );
            ajaxObject.setSuccess( false );
            return ajaxObject;
        }

        // Reached only when the whole try block completed; the success log names the edited
        // account and its silo together with LogUtils.performedBy().
        String userCreateStmt = userCreate ? "User created." : "User modified.";
        DEFAULT_LOGGER.info( LogUtils.format( userCreateStmt, LogUtils.forUser( userConfig, currentSiloID ) , LogUtils.performedBy( ) ) );
        return new AjaxObject( "<SaveConfig success=\"1\"/>" );
    }


    //-------------------------------------------
    //  Additional methods
    //-------------------------------------------

    @RequestMapping(value = "/authenticator", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = "text/xml" )
    public @ResponseBody String getAuthenticator(
            HttpServletResponse response,
            @RequestParam(value = "tableID", required = false) String tableID
            ) throws IOException
    {
        // Unlike the silo listing, the authenticator exporter is given only the table ID, with no
        // user or service.
        response.setContentType( "text/xml" );
        AuthenticatorSynopsisExporter authenticatorSynopsisExporter = new AuthenticatorSynopsisExporter( );
        return authenticatorSynopsisExporter.export( tableID );
    }

    @RequestMapping(value = "/admin/certificate", method = RequestMethod.PUT, produces = "text/xml" )
    @RequiresPrivilege( value = GLOBAL_ALL_PRIVILEGE )
    public @ResponseBody String importCertificate(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestBody String certificate,
            Locale locale
            )
    {
        try
        {
            // The success XML is returned only if the service import returns without throwing.
            this.m_administrationService.importCertificate( certificate );
            DEFAULT_LOGGER.info("Successfully imported signed certificate." );
            return  "<importCert success=\"1\"/>" ;
        }
        catch ( Throwable t )
        {
            // Exceptions that carry an error code get the status mapped from that code's category
            // for this request; every other failure is answered with 500.
            if ( t instanceof IErrorCodeException )
            {
                IErrorCode errorCode = ((IErrorCodeException) t).getErrorCode();
                int statusCode = getHTTPStatusCode( errorCode.getCategory(), request );
                response.setStatus( statusCode );
            }
            else
                response.setStatus( 500 );

            DEFAULT_LOGGER.error("Failed to import certificate to web keystore." , t);
            try
            {
                // The exception message is tried as a message bundle key, so a message that is a
                // key comes back localized; otherwise the raw message is returned as the body.
                return m_messageSource.getMessage( t.getMessage() , null, locale );
            }
            catch ( NoSuchMessageException  ex )
            {
                return t.getMessage();
            }
        }

    }

    @RequestMapping(value = "/admin/certificate/CSR", method = RequestMethod.POST, produces = "text/xml" )
    @RequiresPrivilege( value = GLOBAL_ALL_PRIVILEGE )
    public @ResponseBody String createCSR(
            HttpServletRequest request,
            HttpServletResponse response,
            Locale locale
            ) throws IOException, SecurityException, IllegalArgumentException
    {
        // The writer and the PrintStream handed to the service both write into this one buffer,
        // which becomes the response body.
        ByteArrayOutputStream output = new ByteArrayOutputStream( );
        BufferedFormattedWriter bw = new BufferedFormattedWriter( output );

        User user = this.m_userProvider.getUser( );
        DEFAULT_LOGGER.info( LogUtils.format("Creating new CSR." , LogUtils.forUser( user.getUserName( ), (int) user.getID( ).getID( ), (String) this.m_siloIDProvider.getID( ).getID() ) ) );

        try
        {
            // Flushing the opening tag before the service writes keeps it ahead of the CSR text in
            // the shared buffer, and the closing tag is flushed the same way afterwards. The body
            // is therefore <CSR>, then whatever createCSR printed, then </CSR>.
            bw.write( "<CSR>" );
            bw.flush( );

            // Auto-flush is on so the service's output reaches the buffer as it is written, before
            // the closing tag is appended.
            PrintStream printStream = new PrintStream( output, true);
            this.m_administrationService.createCSR( printStream );

            bw.write( "</CSR>" );
            bw.flush( );
            bw.close( );

            return output.toString( );
        }
        catch ( Throwable t )
        {
            if ( t instanceof IErrorCodeException )
            {

                IErrorCode errorCode = ( ( IErrorCodeException ) t ).getErrorCode( );
                int statusCode = BaseTableController.getHTTPStatusCode( errorCode.getCategory( ), request );
                response.setStatus( statusCode );
            }
            else
            {
                response.setStatus( 500 );
            }

            // Failures are logged at info level here, while the import handler logs its failures
            // at error level.
            DEFAULT_LOGGER.info(t.getMessage() , t) ;

            try
            {
                return m_messageSource.getMessage( t.getMessage() , null, locale );
            }

            catch ( NoSuchMessageException ex )
            {
                return t.getMessage();
            }

        }
    }

    @RequestMapping(value = "/admin/certificate", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = "text/xml" )
    @RequiresPrivilege( value = GLOBAL_ALL_PRIVILEGE )
    public @ResponseBody String getCertificateDetails(
            HttpServletResponse response,
            Locale locale
            ) throws IOException
    {
        X509Certificate[] certs;
        try
        {
            // Certificates are read from the certificate manager on each call, not from the
            // m_webCertificates field set at wiring time.
            certs = NSCCertificateManager.getWebCertificates(  );
        }
        catch ( KeyStoreException | NoSuchAlgorithmException | CertificateException  e )
        {
            DEFAULT_LOGGER.info( "Error while getting certificate details." , e );
            response.setStatus( 500 );
            return m_messageSource.getMessage( "AdminHandler.errorGettingCert", null, locale ) + " " + e.getMessage( );
        }

        return this.m_administrationService.getCertificateDetailsXML( certs );
    }

    @RequestMapping(value = "/admin/certificate", method = RequestMethod.POST, produces = "text/xml" )
    @RequiresPrivilege( value = GLOBAL_ALL_PRIVILEGE )
    public @ResponseBody String createCertificate(
            HttpServletRequest request,
            HttpServletResponse response,
            Locale locale,
            @RequestParam( value = "validity") Integer validity,
            @RequestParam( value = "keySize") Integer keySize
            )
    {
        // validity and keySize are required request parameters, so Spring rejects a request
        // lacking either before the body runs. The DN attributes are instead read straight from
        // the request and checked by hand.
        Properties dn = new Properties( );
        String commonName = null;

        // Common name is the only required DN attribute. A missing or empty cn answers 400 with a
        // localized message, or with the built-in English text when the bundle has no entry.
        if ( ( commonName = request.getParameter( "cn" ) ) == null || commonName.length() == 0 )
        {
            String errorMessage = m_messageSource.getMessage( "AdminHandler.invalidCommonName", null, "Error while creating new certificate. Invalid or empty Common Name." , locale );
            DEFAULT_LOGGER.error( errorMessage );
            response.setStatus( 400 );
            return errorMessage;
        }
        else
        {
            dn.setProperty( "CN", commonName );
        }

        // Each optional attribute is added only when its parameter is present and non-empty, so an
        // absent field never appears in the DN as an empty value.
        String location = null;
        if( ( location = request.getParameter( "loc" ) ) != null && location.length() > 0 )
            dn.setProperty( "L", location );

        String state = null;
        if( ( state = request.getParameter( "st" ) ) != null && state.length() > 0 )
            dn.setProperty( "ST", state );

        String organization = null;
        if( ( organization = request.getParameter( "og" ) ) != null && organization.length() > 0 )
            dn.setProperty( "O", organization );

        String organizationalUnit = null;
        if( ( organizationalUnit = request.getParameter( "ou" ) ) != null && organizationalUnit.length() > 0 )
            dn.setProperty( "OU", organizationalUnit );

        String country = null;
        if( ( country = request.getParameter( "co" ) ) != null && country.length() > 0 )
            dn.setProperty( "C", country );

        // The tokenizer picks the separator after seeing the collected properties. The separator
        // is placed only between attributes, never after the last one.
        char separator = X509NameTokenizer.getBestNameToken( dn );
        StringBuilder dnString = new StringBuilder( 512 );
        // Properties is a hash table, so enumeration order is not the order in which attributes
        // were set. With only cn=host and og=Example, the DN is CN=host and O=Example joined by
        // the separator, in either order.
        for ( Enumeration<?> attributeName = dn.propertyNames( ); attributeName.hasMoreElements( ); )
        {
            String key = ( String ) attributeName.nextElement( );
            dnString.append( key ).append( "=" ).append( dn.getProperty( key ) );
            if ( attributeName.hasMoreElements( ) )
            {
                dnString.append( separator );
            }
        }

        // A missing or empty hashAlg parameter falls back to SHA512withRSA.
        String hashAlg = request.getParameter( "hashAlg" );
        if( Strings.isNullOrEmpty(hashAlg) ){
            hashAlg = "SHA512withRSA";
        }

        String subjectDN = dnString.toString();

        User user = m_userProvider.getUser( );
        // The subject DN is passed as an extra logging argument for the {} placeholder in the
        // message text.
        DEFAULT_LOGGER.info( LogUtils.format( "Creating new certificate for DN {}.",  LogUtils.forUser( user.getUserName( ), (int) user.getID( ).getID( ), (String) m_siloIDProvider.getID( ).getID() ) ), subjectDN );

        try
        {
            // The whole DN string, key size, hash algorithm and validity go to the certificate
            // manager in one call; the success XML is returned only if it does not throw.
            NSCCertificateManager.createWebCertificate( subjectDN, keySize, hashAlg, validity );
            return "<createNewCert success=\"1\"/>";
        }
        catch ( Throwable t )
        {
            // Any creation failure answers 500 with the same localized prefix used for read
            // failures, followed by the exception text.
            DEFAULT_LOGGER.error("Error while creating new web keystore." , t);
            response.setStatus( 500 );
            return m_messageSource.getMessage( "AdminHandler.errorGettingCert", null, locale ) + " " +  t.getMessage( );
        }
    }


    @RequestMapping(value="/admin/license", method = RequestMethod.POST, produces = "text/xml" )
    @RequiresPrivilege( value = GLOBAL_ALL_PRIVILEGE )
    public @ResponseBody String activateLicense(
            HttpServletResponse response,
            @RequestParam( value = "productKey" ) String productKey,
            Locale locale
            )
    {

        response.setContentType("text/xml");
        // With no activator available, activation is refused with 500 and a localized message
        // before the product key is looked at.
        IProductActivator nscActivator = NSC.getNSCActivator();

        if ( nscActivator == null )
        {
            String errorMessage = m_messageSource.getMessage( "AdminHandler.cannotActivate", null, "Cannot activate at this time." , locale );
            response.setStatus( 500 );
            return errorMessage;
        }

        try
        {
            nscActivator.activate( productKey );
            return "<ActivateProduct success=\"1\"/>";
        }
        catch ( ProductKeyException e )
        {
            // A rejected product key answers 400 with a localized explanation; other licensing
            // failures fall to the next catch and answer 500.
            String errorMessage = m_messageSource.getMessage( "AdminHandler.invalidLicenseCode", null, "The product key you have entered is invalid. Valid product keys are 16 alpha-numeric characters and may contain hyphens.", locale );
            response.setStatus( 400 );
            return errorMessage;

        }
        catch ( LicenseException e )
        {
            String errorMessage;
            try
            {
                // The exception message is tried as a bundle key first, and the generic
                // cannot-activate text is used when no such key exists.
                errorMessage = m_messageSource.getMessage( e.getMessage(), null, locale );
            }
            catch ( NoSuchMessageException  ex )
            {
                errorMessage = m_messageSource.getMessage( "AdminHandler.cannotActivate", null, "Cannot activate at this time.", locale );
            }

            boolean isConnectivityIssue = false;
            // Walks the whole cause chain, not just the direct cause. A LicenseException caused by
            // an IOException caused by an UnknownHostException matches on the second step, and the
            // text switches to the connection and proxy hint.
            Throwable t = e.getCause();
            while ( t != null )
            {
                if ( ( t instanceof UnknownHostException )
                     || ( t instanceof NoRouteToHostException ) || ( t instanceof SocketTimeoutException ) )
                {
                    isConnectivityIssue = true;
                    break;
                }
                t = t.getCause();
            }
            if ( isConnectivityIssue )
            {
                errorMessage = m_messageSource.getMessage( "AdminHandler.proxyError", null, "License activation could not occur due to connection problems. Please check your network connection or proxy settings.", locale );
            }

            // The final user-facing text is logged with the exception before the 500 response is
            // returned.
            DEFAULT_LOGGER.error( "Error while attempting to activate: {}", errorMessage, e );
            response.setStatus( 500 );
            return errorMessage;
        }
    }

    //-------------------------------------------
    //  nsc.config
    //-------------------------------------------


    @RequestMapping(value = "/admin/config/nsc", method = RequestMethod.POST, produces = "text/xml" )
    @RequiresPrivilege( value = GLOBAL_ALL_PRIVILEGE )
    public @ResponseBody String saveNSCConfig(
            HttpServletRequest request,
            HttpServletResponse response
            ) throws IOException
    {
        try
        {
            // The body is parsed into a complete configuration; any parse or apply failure is
            // turned into an XML error body by getXMLError instead of propagating.
            NSCConfig config = NSC.importConfig( request.getInputStream( ) );

            // The debug log renders the parsed config together with the server certificate, the
            // same pairing that getNSCConfig uses for export.
            DEFAULT_LOGGER.debug( "Saving NSC config => {}", NSCConfigExporter.getExportString( config, NSC.getServerCertificate( ) ) );

            // Turning exposure analytics off also clears the dashboard-tour-viewed flag, so the
            // applied config holds it as false.
            if ( !config.isExposureAnalyticsEnabled( ) )
            {
                config.setDashboardTourViewed( false );
            }
            NSC.applyConfig( config );
            return "<SaveConfig success=\"1\"/>";
        }
        catch ( Throwable t )
        {
            return getXMLError( t );
        }
    }

    @RequestMapping(value = "/admin/config/nsc", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = "text/xml" )
    @RequiresPrivilege( value = GLOBAL_ALL_PRIVILEGE )
    public @ResponseBody String getNSCConfig(
            HttpServletResponse response
            ) throws IOException
    {
        // The exporter is built with a null first argument and the server certificate. The live
        // config is exported with the false flag, the current DBMS version and the global SMTP
        // distribution.
        NSCConfigExporter exporter = new NSCConfigExporter( null, NSC.getServerCertificate() );
        return exporter.export( NSC.getConfig(), false, this.m_administrationService.getCurrentDBMSVersion(), this.m_administrationService.getGlobalDistribution( GlobalDistribution.GLOBAL_SMTP_ID ) );
    }

    //-------------------------------------------
    //  Custom User Roles
    //-------------------------------------------

    @RequiresPrivilege( value = GLOBAL_ALL_PRIVILEGE )
    @RequestMapping(value = "/roles", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/xml", "text/xml"} )
    public void getRoles(
            HttpServletResponse response,
            Locale locale,
            @RequestParam( "tableID" ) String tableID
            ) throws IOException
    {
        // The role table is written straight to the response writer. The method returns nothing,
        // so there is no view name or converted return value.
        response.setContentType( "text/xml" );
        BufferedFormattedWriter bw = new BufferedFormattedWriter( response.getWriter( ) );
        RoleInfoExporter roleInfo = new RoleInfoExporter( );
        roleInfo.exportRoles( bw, tableID, locale );
    }

    //-------------------------------------------
    //  Global Settings
    //-------------------------------------------

    @RequestMapping(value = "/admin/global-settings", method = {RequestMethod.GET, RequestMethod.HEAD})
    public void getGlobalSettings(
            HttpServletRequest request,
            HttpServletResponse response
            ) throws IOException
    {
        response.setContentType( "text/xml" );
        // The settings XML is streamed to the response output stream rather than returned as a
        // string.
        GlobalSettingsExporter.export( this.m_administrationService.getGlobalSettings(), new BufferedFormattedWriter( response.getOutputStream( ) ) );
    }

    @RequestMapping(value = "/admin/global-settings", method = RequestMethod.POST)
    public @ResponseBody AjaxObject saveGlobalSettings(
            HttpServletRequest request,
            HttpServletResponse response
            ) throws RiskServiceException, SAXException, IOException
    {
        // Parse errors propagate as SAXException or IOException instead of being turned into an
        // error reply.
        GlobalSettingsImporter importer = new GlobalSettingsImporter( );
        importer.parse( request.getInputStream( ) );

        GlobalSettings gs = importer.getGlobalSettings( );

        // The parsed settings are exported again only to produce the debug log text before they
        // are saved.
        DEFAULT_LOGGER.debug( "Saving global settings config => {}", GlobalSettingsExporter.getExportString( gs ) );

        this.m_administrationService.saveGlobalSettings( gs );

        // The AjaxObject typed SaveConfig with success true is built only after saveGlobalSettings
        // returns without throwing.
        AjaxObject ajaxObject = new AjaxObject( );
        ajaxObject.setResponseType( "SaveConfig" );
        ajaxObject.setSuccess( true );
        return ajaxObject;
    }

    @OverrideTypeRequestMapping
    @RequestMapping(value = "/admin/global-settings.jsp", method = {RequestMethod.GET, RequestMethod.HEAD})
    public String forwardGlobalSettings( HttpServletRequest request )
    {
        // The page gets the unmerge task's running state as it is when the page is rendered.
        request.setAttribute( "crossSiteUnmergeTaskRunning", this.m_crossSiteUnmergeService.isRunning( ) );
        return "/admin/global-settings";
    }

    //-------------------------------------------
    //  Calendar
    //-------------------------------------------

    @OverrideTypeRequestMapping
    @RequestMapping(value = "/calendar.jsp", method = {RequestMethod.GET, RequestMethod.HEAD})
    public String forwardScheduleCalendar( HttpServletRequest request )
    {
        // Time zone IDs use underscores, and the view receives them with spaces, e.g.
        // America/New_York becomes America/New York.
        request.setAttribute( "consoleTimezone", TimeZone.getDefault().getID( ).replaceAll( "_", " " ) );
        return "/admin/global/calendar";
    }

    //-------------------------------------------
    //  Certificate
    //-------------------------------------------

    @OverrideTypeRequestMapping
    @RequestMapping(value = "/admin/certificates.jsp", method = {RequestMethod.GET, RequestMethod.HEAD})
    public String forwardCertificates( HttpServletRequest request , Locale locale )
    {
        // The generic unexpected-error text is resolved here for the caller's locale and handed to
        // the view.
        request.setAttribute( "errorMsg", m_messageSource.getMessage( "unexpected.error", null, locale ) );
        return "/admin/certificates";
    }

    //-------------------------------------------
    //  User Admin
    //-------------------------------------------

    @OverrideTypeRequestMapping
    @RequestMapping(value = "/admin/users.jsp", method = {RequestMethod.GET, RequestMethod.HEAD})
    public String forwardUserListing( HttpServletRequest request )
    {
        return "/admin/users";
    }

    @RequestMapping(value = "/admin/users", method = {RequestMethod.GET, RequestMethod.HEAD})
    public void getUserListing(
            HttpServletRequest request,
            HttpServletResponse response,
            Locale locale,
            @RequestParam( "tableID" ) String tableID
            ) throws IOException , SQLException, UserServiceException
    {
        response.setContentType( "text/xml" );
        // A new exporter is created per request with the caller's locale, and it writes the user
        // table straight to the response writer.
        UserAdminSynopsisExporter exporter = new UserAdminSynopsisExporter( locale );
        exporter.export( new BufferedFormattedWriter( response.getWriter( ) ), tableID );
    }

    @OverrideTypeRequestMapping
    @RequestMapping(value = "/admin/user/config.jsp", method = {RequestMethod.GET, RequestMethod.HEAD})
    public String forwardUserConfig(
            HttpServletRequest request,
            Locale locale,
            @RequestParam(value = "userid", required = false) Integer userid
            )
    {
        String userName = "";
        boolean newUser = true;

        // A null or -1 userid opens the form for a new user; any other value is treated as editing
        // an existing account.
        if( userid != null && userid.intValue() != -1)
        {
            newUser = false;
            User user = m_userProvider.getUser();

            // The caller's own account is always named. Another account's login name is looked up
            // only for an admin caller, so userName stays empty when the caller is not an admin or
            // the lookup finds nothing.
            if (user.getUserID() == userid)
            {
                userName = user.getUserName( );
            }
            else if ( user.isAdmin() )
            {
                // valid only if admin is logged in
                AppUser appUser = m_userService.getSiloUser( new UserID( userid ) );
                if( appUser != null )
                {
                    userName = appUser.getLoginName( );
                }
            }
            // userName is set only when editing, while newUser is set on every request.
            request.setAttribute( "userName", userName );
        }
        request.setAttribute( "newUser", newUser );

        // Maps each role ID to the form element IDs of its privileges, each shaped as uc_role_,
        // the privilege type ID, an underscore and the privilege ID. A type with ID site and a
        // privilege with ID view would give uc_role_site_view.
        JSONObject privilegeMap = new JSONObject( );

        for ( Role role : this.m_roleService.getRoles( ) )
        {
            List<String> privileges = new ArrayList<String>( );
            for ( Privileges type : role.getPrivileges( ) )
            {
                for ( Privilege privilege : type.getPrivileges( ) )
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("uc_role_");
                    sb.append(type.getType().getID() ) ;
                    sb.append("_");
                    sb.append(privilege.getID()) ;
                    privileges.add( sb.toString() );
                }
            }
            // A role with no privileges still gets an entry, mapped to an empty list.
            privilegeMap.put( role.getID(), privileges );
        }

        request.setAttribute( "rolePrivilegeMap", privilegeMap );
        request.setAttribute( "productName", m_oemConfigProvider.getOEMConfig().getProductName() );

        return "/admin/user-config";
    }

    @RequestMapping( value = "/certificates/builtin", method = RequestMethod.POST )
    public @ResponseBody Page<CertificateDTO> getBuiltInCertificates(
            @RequestParam( "table-id" ) String tableId
            ) throws AdministrationServiceException
    {

        List<CertificateDTO> certDTOs = new ArrayList<CertificateDTO>( );

        // Load the built-in keystore
        ManagedCertificateKeyStore.initialize( );
        // Each alias's certificate is cast to X509Certificate, so the built-in store must hold
        // only X.509 entries for the loop to finish.
        KeyStore keyStore = ManagedCertificateKeyStore.getDefaultKeyStore();

        try
        {
            // KeyStore throws KeyStoreException from aliases or getCertificate when the store is
            // not loaded. That failure is logged with the silo and rethrown for the exception
            // handler below.
            Enumeration<String> aliases = keyStore.aliases( );
            while ( aliases.hasMoreElements( ) )
            {
                X509Certificate x509Cert = (X509Certificate) keyStore.getCertificate( aliases.nextElement( ) );
                certDTOs.add( new CertificateDTO( x509Cert ) );
            }
        }
        catch ( KeyStoreException e )
        {
            DEFAULT_LOGGER.error( LogUtils.format( "Certificates could not be read from the built-in keystore", LogUtils.forSilo( this.m_siloIDProvider.getID( ) ) ), e );
            throw new AdministrationServiceException( AdministrationServiceException.ErrorCode.COULD_NOT_GET_CERTIFICATES,
                                                      "Certificates could not be read from the built-in keystore" );
        }

        // All certificates go into one page whose total equals the list size. The criteria are
        // fixed at page size 10 and offset 0, and the table-id parameter does not change the
        // result.
        return new Page<CertificateDTO>( (long) certDTOs.size( ), certDTOs, new PageCriteria( 10, 0L ) );
    }

    @RequestMapping( value = "/certificates/custom", method = RequestMethod.POST )
    public @ResponseBody Page<CertificateDTO> getCustomCertificates(
            @RequestParam( "table-id" ) String tableId
            ) throws AdministrationServiceException
    {
        // Custom certificates are kept per silo, and only those of the current silo are listed.
        List<CertificateDTO> certDTOs = new ArrayList<CertificateDTO>( );

        // Get certificates
        Collection<X509Certificate> certs = m_administrationService.getCustomCertificates( m_siloIDProvider.getID( ) );

        // Build DTOs
        for ( X509Certificate cert : certs )
        {
            certDTOs.add( new CertificateDTO( cert ) );
        }


        // Same single-page shape as the built-in listing: the total is the list size and the
        // criteria are fixed.
        return new Page<CertificateDTO>( (long) certDTOs.size( ), certDTOs, new PageCriteria( 10, 0L ) );
    }

    @RequestMapping( value = "/certificates/add", method = RequestMethod.POST )
    public @ResponseBody List<String> addCertificates(
            HttpServletResponse response,
            @RequestParam( "pem" ) String pem
            ) throws AdministrationServiceException
    {
        // The PEM text goes whole to the service for the current silo, and the list of strings it
        // returns becomes the response body unchanged.
        List<String> result = m_administrationService.addCertificates( m_siloIDProvider.getID( ), pem );
        return result;
    }

    @RequestMapping( value = "/certificates/{fingerprint}", method = RequestMethod.DELETE )
    public @ResponseBody void removeCertificate(
            HttpServletResponse response,
            @PathVariable( "fingerprint" ) String fingerprint
            ) throws AdministrationServiceException , ScanKeyStoreFileRepositoryException
    {
        // Removal is scoped to the current silo and identified by the fingerprint path segment;
        // service failures reach the exception handler below.
        m_administrationService.removeCertificate( m_siloIDProvider.getID( ), fingerprint );
    }

    @RequestMapping( value = "/admin/retention-policy", method = { RequestMethod.GET, RequestMethod.HEAD } )
    public @ResponseBody RetentionPolicyDTO getRetentionPolicy(
            HttpServletRequest request,
            HttpServletResponse response,
            Locale locale
            )
    {
        RetentionPolicyDTO policy = new RetentionPolicyDTO( );
        // Only years, months and days are offered; the keys are the interval identifiers and the
        // values are labels localized for the caller.
        policy.setSupportedRetentionIntervals( ImmutableMap.<String, String>of( "years", this.m_messageSource.getMessage( "years", null, locale ),
                                                                               "months", this.m_messageSource.getMessage( "months", null, locale ),
                                                                               "days", this.m_messageSource.getMessage( "days", null, locale ) ) );

        // Each stored period is converted by periodToPolicy into the DTO's interval-and-value
        // form.
        policy.setScanRetentionPeriod( RetentionPolicyDTO.periodToPolicy( m_administrationService.getScanRetentionPeriod( ) ) );
        policy.setReportRetentionPeriod( RetentionPolicyDTO.periodToPolicy( m_administrationService.getReportRetentionPeriod( ) ) );
        policy.setAssetRetentionPeriod( RetentionPolicyDTO.periodToPolicy( m_administrationService.getAssetRetentionPeriod( ) ) );
        return policy;
    }

    @ResponseStatus(value = HttpStatus.OK)
    @RequestMapping( value = "/admin/retention-policy", method = RequestMethod.PUT )
    public void setRetentionPolicy( @RequestBody RetentionPolicyDTO retentionPolicy )
    {
        // A null body is rejected with NullPointerException before any period is touched.
        requireNonNull( retentionPolicy, "The retention policy cannot be null" );
        // The three periods are saved in the order report, scan, asset. If one conversion or save
        // throws, the periods before it are already changed and the ones after it keep their old
        // values.
        m_administrationService.setReportRetentionPeriod( RetentionPolicyDTO.policyToPeriod( retentionPolicy.getReportRetentionPeriodInterval( ),
                                                                                             retentionPolicy.getReportRetentionPeriodValue( ) ) );
        m_administrationService.setScanRetentionPeriod( RetentionPolicyDTO.policyToPeriod( retentionPolicy.getScanRetentionPeriodInterval( ),
                                                                                           retentionPolicy.getScanRetentionPeriodValue( ) ) );
        m_administrationService.setAssetRetentionPeriod( RetentionPolicyDTO.policyToPeriod( retentionPolicy.getAssetRetentionPeriodInterval( ),
                                                                                            retentionPolicy.getAssetRetentionPeriodValue( ) ) );
    }

    //-------------------------------------------
    //  Scanning
    //-------------------------------------------

    @OverrideTypeRequestMapping
    @RequestMapping(value = "/admin/engine/listing.jsp", method = {RequestMethod.GET, RequestMethod.HEAD})
    public String forwardEngineListing( HttpServletRequest request )
    {
        // The license check comes first, so a console without scan engine support gets a
        // PrivilegeException before the shared secret is read.
        if ( !FeatureSet.getFeatureSet( ).isScanEnginesSupported( ) )
        {
            throw new PrivilegeException( "Custom scan engines are not available for the current license option." );
        }
        final SharedSecret currentSharedSecret = m_administrationService.getCurrentSharedSecret( );
        // The attribute is set only for a non-null secret with a non-empty key string; otherwise
        // the page receives no currentSharedSecret at all.
        if( currentSharedSecret != null && !Strings.isNullOrEmpty( currentSharedSecret.getKeyString() ) )
        {
            request.setAttribute( "currentSharedSecret", currentSharedSecret.getKeyString( ) );
        }
        return "admin/engine-listing";
    }

    //-------------------------------------------
    //  Updates
    //-------------------------------------------

    @RequiresPrivilege( value = GLOBAL_ALL_PRIVILEGE )
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/admin/updates.jsp", method = {RequestMethod.GET, RequestMethod.HEAD})
    public String forwardUpdates(
            HttpServletRequest request,
            HttpServletResponse response
            ) throws IOException
    {
        // For the matching vendor or product ID, the updates page is not shown: the client is
        // redirected to the admin index, and null is returned once the redirect has been sent.
        if ( "symantec".equalsIgnoreCase( m_oemConfigProvider.getOEMConfig().getVendorID() ) ||
             "CCSVM".equalsIgnoreCase( m_oemConfigProvider.getOEMConfig().getProductID() ) )
        {
            response.sendRedirect( "/admin/index.jsp" );
            return null;
        }
        return "admin/updates";
    }

    //-------------------------------------------
    //  Global Shared Secret
    //-------------------------------------------

    @RequestMapping( value = "admin/global/shared-secret", method = RequestMethod.PUT )
    public @ResponseBody SharedSecretDTO getSharedSecret(
            @RequestParam( "time-to-live" ) int timeToLive
            )
    {
        // Answers with the shared secret the service returns for the requested time to live,
        // wrapped in a DTO.
        SharedSecret secret = this.m_administrationService.getSharedSecret( timeToLive );
        SharedSecretDTO dto = new SharedSecretDTO( secret );
        return dto;
    }

    @RequestMapping( value = "admin/global/remove-shared-secret", method = RequestMethod.DELETE )
    public void removeSharedSecret(
            @RequestParam( "key-string" ) String keyString,
            HttpServletRequest request,
            HttpServletResponse response
            )
    {
        // Only the key data is set on the built secret, with no time to live, before it is passed
        // to the service for removal.
        SharedSecret secret = (SharedSecret)(new SharedSecret.Builder())
                .withKeyData(keyString)
                .withNoTimeToLive()
                .build();
        this.m_administrationService.removeSharedSecret( secret );
    }

    //-------------------------------------------
    //  Backups and Restore
    //-------------------------------------------

    @RequestMapping( value= "/admin/backups", method = { RequestMethod.GET, RequestMethod.HEAD } )
    @RequiresPrivilege( value = GLOBAL_ALL_PRIVILEGE )
    public void backupListing(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam( "tableID" ) String tableID
            ) throws IOException
    {
        final BufferedFormattedWriter out = new BufferedFormattedWriter( response.getWriter() );

        final BackupListingExporter exporter = new BackupListingExporter();
        // Backups come from the administration service, and the exporter writes them for the given
        // table ID into the writer wrapping the response.
        final List backups = m_administrationService.getBackupListing();
        response.setContentType( "text/xml" );
        exporter.export( backups, out, tableID );
    }

    //-------------------------------------------
    //  Nexpose Security Console
    //-------------------------------------------

    @OverrideTypeRequestMapping
    @RequestMapping(value = {"/admin/global/nsc.jsp", "/admin/global/nsc.html"}, method = {RequestMethod.GET, RequestMethod.HEAD})
    public String forwardNSCConfiguration(
            HttpServletRequest request,
            HttpServletResponse response,
            Locale locale
            ) throws Exception
    {
        // Console version and edition come from the static NSC facade; the edition is set twice,
        // as nscEdition and again as licenseType.
        final FeatureSet nscFeatureSet = NSC.getFeatureSet();
        request.setAttribute( "nscVersion", NSC.getVersionString( ) );
        request.setAttribute( "nscEdition", nscFeatureSet.getEdition( ) );

        String lastContentUpdateID;

        // Every date in the update descriptors is formatted in FULL style and GMT, whatever the
        // server's own zone.
        DateFormat formatter = DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.FULL );
        formatter.setTimeZone( TimeZone.getTimeZone( "GMT" ) );

        //first look for dynamic content update, if nothing found try static update id
        if( ( ( lastContentUpdateID = m_productInfoProvider.getLastDynamicContentUpdateID( formatter ) ) == null ) || lastContentUpdateID.equals( "Unknown" ) )
        {
            // Null and the literal Unknown both count as no value. The static ID is tried only in
            // that case, and if it is also null or Unknown the localized Unknown text is shown
            // below.
            lastContentUpdateID = m_productInfoProvider.getLastContentUpdateID( formatter );
        }

        if( ( lastContentUpdateID != null ) && !lastContentUpdateID.equals( "Unknown" ) )
        {
            request.setAttribute( "nscLastContentUpdateID", lastContentUpdateID );
        }
        else
        {
            request.setAttribute( "nscLastContentUpdateID", m_messageSource.getMessage( "Unknown", null, locale ) );
        }

        // The core update ID follows the same null-or-Unknown rule but has no second source to
        // fall back on.
        String lastCoreUpdateID = m_productInfoProvider.getLastProductUpdateID( formatter );

        if( ( lastCoreUpdateID != null ) && !lastCoreUpdateID.equals( "Unknown" ) )
        {
            request.setAttribute( "nscLastCoreUpdateID", lastCoreUpdateID );
        }
        else
        {
            request.setAttribute( "nscLastCoreUpdateID", m_messageSource.getMessage( "Unknown", null, locale ) );
        }

        // Only OEM configurations pass a release notes URL; other consoles get an empty string.
        if ( m_oemConfigProvider.getOEMConfig().isOEM() )
        {
            request.setAttribute( "releaseNotesURL", m_productInfoProvider.getReleaseNotesURL() );
        }
        else
        {
            request.setAttribute( "releaseNotesURL", "" );
        }

        String certCN = null;
        // Only the first web certificate is examined. Its subject DN is parsed, and the CN value
        // is found by position in the parallel OID and value vectors. For CN=console,O=Example the
        // CN OID is at index 0, so value 0 gives console; without a CN, certificateCN is null.
        X509Name entityName = new X509Name( m_webCertificates[ 0 ].getSubjectDN( ).toString( ) );
        Vector values = entityName.getValues( );
        Vector oids = entityName.getOIDs( );
        if ( oids.indexOf( X509Name.CN ) != -1 )
        {
            certCN = values.elementAt( oids.indexOf( X509Name.CN ) ).toString( );
        }

        request.setAttribute( "certificateCN", certCN );
        // The expiry is passed as the Date returned by getNotAfter, unformatted.
        request.setAttribute( "certificateValidUntil", m_webCertificates[ 0 ].getNotAfter() );

        String lastUnappliedID = m_productInfoProvider.getLastUnappliedProductUpdateID( formatter );
        // The last unapplied update follows the same null-or-Unknown rule, with the localized
        // Unknown text as the fallback.
        if( ( lastUnappliedID != null ) && !lastUnappliedID.equals( "Unknown" ) )
        {
            request.setAttribute( "nscLastUnappliedUpdateDescriptor", lastUnappliedID );
        }
        else
        {
            request.setAttribute( "nscLastUnappliedUpdateDescriptor", m_messageSource.getMessage( "Unknown", null, locale ) );
        }

        NexposeLicenseManager licenseMgr = NSC.getLicenseManager();
        request.setAttribute( "productName", m_oemConfigProvider.getOEMConfig().getProductName() );
        request.setAttribute( "registrationMessage", m_oemConfigProvider.getOEMConfig().getRegistrationMessage() );
        // License details all come from the console-wide license manager returned by NSC.
        request.setAttribute( "daysUntilExpiration", licenseMgr.getDaysUntilExpiration() );
        // The OEM sales message is a MessageFormat pattern filled with the serial number as {0},
        // the product name as {1} and the vendor ID as {2}.
        request.setAttribute( "salesMessage", MessageFormat.format( m_oemConfigProvider.getOEMConfig().getSalesMessage(), NSC.getSerialNumber(), m_oemConfigProvider.getOEMConfig().getProductName(), m_oemConfigProvider.getOEMConfig().getVendorID() ) );
        request.setAttribute( "licenseType", nscFeatureSet.getEdition( ) );
        request.setAttribute( "licenseStatus", licenseMgr.getLicenseStatusWithoutPerpetual() );

        if ( licenseMgr != null )
        {
            request.setAttribute( "productMode", LicenseStatus.getDescription( licenseMgr.getLicenseStatus( ) ) );
        }
        request.setAttribute( "expirationDate", licenseMgr.getExpirationTimeFormatted() );
        request.setAttribute( "licensedScanEngines", String.valueOf( licenseMgr.getScanEngineLimit( ) ) );
        request.setAttribute( "licensedScanNodes", String.valueOf( licenseMgr.getNodeLimit( ) ) );
        // Hosted scan nodes are reported as the string 0 when hosted scan engines are not
        // licensed, without reading the node limit.
        if ( licenseMgr.isHostedScanEngineLicensed() )
        {
            request.setAttribute( "licensedHostedScanNodes", String.valueOf( licenseMgr.getHostedScanEngineNodeLimit() ) );
        }
        else
        {
            request.setAttribute( "licensedHostedScanNodes", "0" );
        }
        // Each named option maps to whether the license manager reports it as licensed. The names
        // are passed as plain strings, so they must match what isLicensedOption expects.
        Map<String, Boolean> licenseOptions = new HashMap<String, Boolean>();

        final List<String> licenseFeatures = Arrays
                .asList( "SCADA", "Discovery", "PCI", "WEBSCAN", "POLICYSCAN", "POLICYENGINEV2", "PERPETUAL", "FDCC", "USGCB", "CIS", "DISASTIGS", "APECUSTOMPOL", "EDITOR", "RICHDATAEXPORT", "CUSTOMREPORTING" );
        for ( String feature : licenseFeatures )
        {
            licenseOptions.put( feature, licenseMgr.isLicensedOption( feature ) );
        }

        request.setAttribute( "licensedOptionValues", licenseOptions );

        // Multi-tenancy and engine pooling come from the console feature set, while the remaining
        // flags come from the current silo's feature set.
        final IFeatureSet siloFeatureSet = SiloFeatureSet.getSiloFeatureSet( m_siloIDProvider.getID( ) );
        request.setAttribute( "multiTenancy", nscFeatureSet.isMultiTenantSupported( ) );
        request.setAttribute( "enginePooling", nscFeatureSet.isEnginePoolSupported( ) );
        request.setAttribute( "virtualization", siloFeatureSet.isLicensedOption( LicensedOption.VIRTUALIZATION ) );
        request.setAttribute( "virtualScanning", siloFeatureSet.isVirtualScanningSupported( ) );
        request.setAttribute( "mobile", siloFeatureSet.isLicensedOption( LicensedOption.MOBILE ) );
        request.setAttribute( "earlyAccess", siloFeatureSet.isLicensedOption( LicensedOption.EARLY_ACCESS ) );
        request.setAttribute( "adaptiveSecurity", siloFeatureSet.isLicensedOption( LicensedOption.ADAPTIVE_SECURITY ) );
        request.setAttribute( "exposureAnalytics", siloFeatureSet.isExposureAnalyticsSupported( ) );
        request.setAttribute( "remediationAnalytics", siloFeatureSet.isRemediationAnalyticsSupported( ) );
        request.setAttribute( "agents", siloFeatureSet.isAgentsSupported( ) );

        // Same auto-update rule as in forwardIndex.
        if ( "symantec".equalsIgnoreCase( m_oemConfigProvider.getOEMConfig().getVendorID() ) ||
                "CCSVM".equalsIgnoreCase( m_oemConfigProvider.getOEMConfig().getProductID() ) )
            request.setAttribute( "isAutoUpdateDisabled", false );
        else
            request.setAttribute( "isAutoUpdateDisabled", !NSC.getUpdateConfig().getManualApprovalIDs().isEmpty() );

        // The analytics flag is read from the live console configuration on every page load.
        request.setAttribute( "analyticsEnabled", NSC.getConfig( ).isAnalyticsEnabled( ) );
        return "admin/global/nsc";
    }

    @OverrideTypeRequestMapping
    @RequestMapping(value = "/admin/global/maintenance.jsp", method = {RequestMethod.GET, RequestMethod.HEAD})
    @RequiresPrivilege( value = GLOBAL_ALL_PRIVILEGE )
    public String forwardMaintenancePage(
            HttpServletRequest request,
            HttpServletResponse response
            ) throws Exception
    {
        return "admin/global/maintenance";
    }

    @ResponseStatus(value = HttpStatus.OK)
    @RequestMapping( value = "/admin/global/certificatechain", method = RequestMethod.POST )
    public void addCertificateChain(
            HttpServletResponse response,
            @RequestParam( "pem" ) String pem
            ) throws AdministrationServiceException
    {
        // The PEM chain goes whole to the service. Success answers 200 with no body, and an
        // AdministrationServiceException is handled by the exception handler below.
        m_administrationService.addCertificateChain( pem );
    }

    //-------------------------------------------
    //  User Management
    //-------------------------------------------

    @RequestMapping( value = "/user/{userID}", method = RequestMethod.DELETE )
    @RequiresPrivilege( value = GLOBAL_ALL_PRIVILEGE )
    public @ResponseBody String deleteUser(
            HttpServletRequest request,
            HttpServletResponse response,
            @PathVariable( "userID" ) int userId
            )
    {
        try
        {
            // A runtime failure is logged and its message returned as the body without a status
            // change, while a UserServiceException answers 409.
            m_userService.removeUser( new UserID( userId ) );
        }
        catch ( final RuntimeException ex )
        {
            DEFAULT_LOGGER.error( ex.getMessage( ), ex );
            return ex.getMessage( );
        }
        catch ( UserServiceException e )
        {
            response.setStatus( HttpStatus.CONFLICT.value( ) );
            // When deletion is refused because the user still owns tickets or reports, the fixed
            // token containsTicketsOrReports is returned. The ticket and report endpoints below
            // can then reassign or delete those before the delete is retried.
            if ( e.getErrorCode( ) == UserServiceException.ErrorCode.USER_DEL_FAILED_HAS_TICKETS ||
                    e.getErrorCode( ) == UserServiceException.ErrorCode.USER_DEL_FAILED_HAS_REPORTS ||
                    e.getErrorCode( ) == UserServiceException.ErrorCode.USER_DEL_FAILED_HAS_TICKETS_AND_REPORT  )
            {
                return "containsTicketsOrReports";
            }
            return e.getMessage( );
        }
        // Logged only after a successful removal, with the numeric ID used for both the name and
        // ID fields; success returns a null body.
        DEFAULT_LOGGER.info( LogUtils.format( "User deleted." , LogUtils.forUser( Integer.toString( userId ) , userId, m_siloIDProvider.getID( ).toString( ) ) ) );
        return null;
    }

    @RequestMapping( value = "/user/{userID}/tickets", method = RequestMethod.POST )
    @RequiresPrivilege( value = GLOBAL_ALL_PRIVILEGE )
    public void reassignUserTickets(
            HttpServletRequest request,
            HttpServletResponse response,
            @PathVariable( "userID" ) int oldUserId,
            @RequestParam( "reassignToUserID" ) int newUserId
            )
    {
        // Moves tickets from the path user to reassignToUserID; no check is made on either ID in
        // this method.
        m_userService.reassignUserTickets( new UserID( oldUserId ), new UserID( newUserId ) );
    }

    @RequestMapping( value = "/user/{userID}/reports", method = RequestMethod.POST )
    @RequiresPrivilege( value = GLOBAL_ALL_PRIVILEGE )
    public void reassignUserReports(
            HttpServletRequest request,
            HttpServletResponse response,
            @PathVariable( "userID" ) int oldUserId,
            @RequestParam( "reassignToUserID" ) int newUserId
            )
    {
        m_userService.reassignUserReports( new UserID( oldUserId ), new UserID( newUserId ) );
    }

    @RequestMapping( value = "/user/{userID}/tickets", method = RequestMethod.DELETE )
    @RequiresPrivilege( value = GLOBAL_ALL_PRIVILEGE )
    public void removeUserTickets(
            HttpServletRequest request,
            HttpServletResponse response,
            @PathVariable( "userID" ) int oldUserId
            )
    {
        // Deletes the user's tickets outright, the other way, besides reassignment, to clear a
        // delete refused for owned tickets.
        m_userService.removeUserTickets( new UserID( oldUserId ) );
    }

    @RequestMapping( value = "/user/{userID}/reports", method = RequestMethod.DELETE )
    @RequiresPrivilege( value = GLOBAL_ALL_PRIVILEGE )
    public void removeUserReports(
            HttpServletRequest request,
            HttpServletResponse response,
            @PathVariable( "userID" ) int oldUserId
            )
    {
        m_userService.removeUserReports( new UserID( oldUserId ) );
    }

    @RequestMapping( value = "/user/{userID}/lock", method = RequestMethod.DELETE )
    @RequiresPrivilege( value = GLOBAL_ALL_PRIVILEGE )
    public @ResponseBody String unlockUser(
            HttpServletRequest request,
            HttpServletResponse response,
            @PathVariable( "userID" ) int userId,
            Locale locale
            )
    {
        SiloID siloID = m_siloIDProvider.getID( );
        try
        {
            // On success the unlock is logged and a null body is returned; each failure answers
            // with an error status and text.
            this.m_userService.unlockAccount( new UserID( userId ) );
            DEFAULT_LOGGER.info( LogUtils.format( "User unlocked.", LogUtils.forUser( userId, siloID.toString( ) ) ) );
        }
        catch ( UserServiceException e )
        {
            DEFAULT_LOGGER.error( LogUtils.format( "Unable to unlock user account", LogUtils.forUser( userId, (String) siloID.getID( ) ) ), e );
            // Lacking permission to unlock answers 401 with a localized message filled with the
            // product name. Unlocking a disabled account answers 409 with fixed English text, and
            // any other error code answers 409 with the exception message.
            if ( e.getErrorCode( ) == UserServiceException.ErrorCode.NOT_AUTHORIZED_TO_UNLOCK )
            {
                response.setStatus( HttpStatus.UNAUTHORIZED.value( ) );
                return MessageFormat.format( m_messageSource.getMessage( "UserHandler.notAuthMsg", null, locale ),
                                             m_oemConfigProvider.getOEMConfig( ).getProductName( ) );
            }
            else if ( e.getErrorCode( ) == UserServiceException.ErrorCode.USER_DISABLED_NO_UNLOCK )
            {
                response.setStatus( HttpStatus.CONFLICT.value( ) );
                return "Cannot unlock an account that is disabled.";
            }
            response.setStatus( HttpStatus.CONFLICT.value( ) );
            return e.getMessage( );
        }
        return null;
    }

    //-------------------------------------------
    //  Discovery Configurations
    //-------------------------------------------

    /**
     * initialize the page the first time
     *
     * @return the page alias
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/admin/discovery-configs.jsp", method = {RequestMethod.GET,  RequestMethod.HEAD})
    @RequiresPrivilege( value = GLOBAL_ALL_PRIVILEGE )
    public String forwardDiscoveryConfigs()
    {
        return "admin/discovery-configs";
    }

    //-------------------------------------------
    //  Exception Handling
    //-------------------------------------------

    @ExceptionHandler({ AdministrationServiceException.class, ScanKeyStoreFileRepositoryException.class })
    public void handleAdministrationServiceException( Exception ex, HttpServletRequest request, HttpServletResponse response, Locale locale ) throws IOException
    {
        // Only exceptions that implement IErrorCodeException and actually carry an error code get
        // a status and a body here; for any other exception this handler writes nothing.
        if ( ex instanceof IErrorCodeException )
        {
            final IErrorCodeException adminException = ( IErrorCodeException ) ex;
            if ( adminException.hasErrorCode( ) )
            {
                final IErrorCode code = adminException.getErrorCode();
                // The error name is the message key, and the exception's arguments fill its
                // placeholders.
                final String msg = m_messageSource.getMessage( code.getErrorName( ), adminException.getArguments( ), locale );
                final int statusCode = getHTTPStatusCode( code.getCategory( ), request );
                response.setStatus( statusCode );
                response.getWriter( ).write( msg );
            }
        }
    }


    //-------------------------------------------
    //  User Settings
    //-------------------------------------------

    @OverrideTypeRequestMapping
    @RequestMapping(value = "/admin/user/settings.jsp", method = {RequestMethod.GET, RequestMethod.HEAD})
    public String forwardUserSettings(HttpServletRequest request)
    {
        return "admin/user-settings";
    }

    //-------------------------------------------
    //  Custom User Roles
    //-------------------------------------------

    @OverrideTypeRequestMapping
    @RequestMapping(value = "/admin/custom-user-role.jsp", method = {RequestMethod.GET, RequestMethod.HEAD})
    public String forwardCustomUserRole( HttpServletRequest request )
    {
        return "admin/custom-user-role";
    }

    @RequiresPrivilege( value = GLOBAL_ALL_PRIVILEGE )
    @RequestMapping( value = "/manage-user-roles", method = RequestMethod.POST )
    public @ResponseBody Page<Role> getCustomRoles(
            @RequestParam( value = "dir", required = false, defaultValue = "-1" ) String direction,
            @RequestParam( value = "results", required = false, defaultValue = "-1" ) int resultCount,
            @RequestParam( value = "startIndex", required = false, defaultValue = "-1" ) int startIndex,
            @RequestParam( value = "sort", required = false, defaultValue = "fullName" ) String sort
            )
    {
        // Omitted paging parameters arrive as -1, and sorting defaults to fullName. All of them go
        // to buildPageCriteria with the manage-custom-roles identifier.
        final PageCriteria criteria = buildPageCriteria( direction, resultCount, startIndex, sort, null, "manage-custom-roles" );
        return m_roleService.getCustomRoles( criteria );
    }

    /**
     * Disable or enable user(s)
     *
     * @param disable The flag to disable or enable user(s)
     */
    private void disableOrEnableUsers( ArrayList<String> param, boolean disable )
            throws UserServiceException, UserExistsException
    {
        // A null or empty list changes no account and writes no log entry.
        if ( param == null || param.isEmpty( ) )
        {
            return;
        }

        // Two passes are used. The first validates every ID and stops at the first bad one before
        // any account is touched; the second applies the change.
        ArrayList<AppUser> existingUsers = new ArrayList<AppUser>( );

        StringBuilder msgBuilder = disable ? new StringBuilder( "Disabling users: [" ) : new StringBuilder( "Enabling users: [" );

        // Ensure all ids are valid before any account is changed
        for ( String id : param )
        {

            // A non-numeric ID throws NumberFormatException from parseInt, while a negative ID or
            // an unknown user throws UserExistsException.
            Integer userid = Integer.parseInt( id );
            if ( userid < 0 )
            {
                throw new UserExistsException( "Invalid User ID." );
            }

            UserID userID = new UserID( userid );

            // Check if this user exists
            AppUser existingUser = this.m_userService.getSiloUser( userID );
            if ( existingUser == null )
            {
                throw new UserExistsException( "Invalid User ID." );
            }

            // Add the existing user to the list of users to disable
            existingUsers.add( existingUser );

            // Calling user cannot disable themselves.
            if ( m_userProvider.getUser( ).getID( ).equals( existingUser.getID( ) ) )
            {
                // This check runs in both directions, so a list that includes the calling user's
                // own account is refused whether enabling or disabling.
                throw new UserServiceException( "Cannot disable the user account of a logged in user." );
            }

            // Each accepted ID is appended with a trailing comma and space, and the replace call
            // further down turns the last comma into the closing bracket.
            msgBuilder.append( id ).append( ", " );
        }

        for ( AppUser existingUser : existingUsers )
        {
            try
            {
                // The flag is set on the loaded user, and the same disableUser call stores it in
                // both directions. A failure for one account is logged, and the loop goes on with
                // the rest.
                existingUser.setDisabled( disable );
                this.m_userService.disableUser( existingUser );
            }
            catch ( Throwable t )
            {
                String message = t.getLocalizedMessage( );
                if ( message == null )
                {
                    message = t.toString( );
                }

                DEFAULT_LOGGER.error( LogUtils.format( message, LogUtils.forUser( existingUser.getFullName( ), (int) existingUser.getID( ).getID( ), m_siloIDProvider.getID( ).toString( ) ) ), t );
            }
        }

        // Remove the last comma delimiter and terminate with ']'
        msgBuilder.replace( msgBuilder.length( ) - 2, msgBuilder.length( ) - 1, "]" );
        // The summary lists every requested ID, including any account whose update failed in the
        // loop above, along with the silo and the acting user.
        DEFAULT_LOGGER.info( LogUtils.format( msgBuilder.toString( ), LogUtils.forSilo( m_siloIDProvider.getID( ) ), "[Performed By: " + m_userProvider.getUser( ).getUserName( ) + "]" ) );
    }
}
