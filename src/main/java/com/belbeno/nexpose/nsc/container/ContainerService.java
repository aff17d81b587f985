/*
 * Gathers the asset, scan, site, tag, user, vulnerability, silo and security collaborators that
 * IContainerService exposes, so other code can reach them through one object. Each one is stored
 * by a fluent setter, which passes it through Contracts.nonNullValue with a descriptive label and
 * returns this, and is read back unchanged by the matching getter. Setup can chain the setters in
 * any order. The admin data source is the exception: it is not stored but fetched from DBManager
 * on each request.
 */
package com.belbeno.nexpose.nsc.container;

import com.belbeno.asset.assessor.IAssessorFactProducer;
import com.belbeno.asset.service.IAssetFactService;
import com.belbeno.asset.service.IAssetService;
import com.belbeno.contracts.Contracts;
import com.belbeno.eso.api.ISPISiloService;
import com.belbeno.eso.api.ISPIUserService;
import com.belbeno.eso.nexpose.spi.IHostPropertiesProvider;
import com.belbeno.eso.nexpose.spi.ISPIAssetService;
import com.belbeno.eso.nexpose.spi.ISPIDiscoveryService;
import com.belbeno.eso.nexpose.spi.ISPIScanService;
import com.belbeno.eso.nexpose.spi.ISPISiteService;
import com.belbeno.eso.nexpose.spi.ISPITagService;
import com.belbeno.eso.nexpose.spi.ISPIVulnerabilityService;
import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.user.IUserIDProvider;
import com.belbeno.nex.container.IContainerService;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.nsc.spi.impl.AssetFilterService;
import com.belbeno.nexpose.spi.IAssetFilterService;
import com.belbeno.nexpose.spi.ISiteSummaryService;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;

/**
 * Fields are plain and unsynchronized, so finish all setter calls before handing the instance to
 * other threads; the Java memory model gives no visibility guarantee for writes made after that.
 */
public class ContainerService implements IContainerService {
    /**
     * Every field starts null and stays null until its setter runs; getters do no check, so a
     * getter called before wiring returns null.
     */
    private IAssessorFactProducer m_assetManagerAssessorFactProducer;
    private IAssetService m_assetManagerService;
    private IAssetFactService m_assetManagerFactService;
    private ISPIAssetService m_assetService;
    private IAssetFilterService m_assetFilterService;
    private ISPIDiscoveryService m_discoveryService;
    private ISPIScanService m_scanService;
    private ISPISiloService m_siloService;
    private ISPISiteService m_siteService;
    private ISiteSummaryService m_siteSummaryService;
    private ISPITagService m_tagService;
    private ISPIUserService m_userService;
    private ISPIVulnerabilityService m_vulnerabilityService;
    private IHostPropertiesProvider m_hostPropertiesProvider;
    private AuthenticationManager m_authenticationManager;
    private AuthenticationProvider m_authenticationProvider;
    private ILocaleProvider m_localeProvider;
    private ISiloIDProvider m_siloIDProvider;
    private IUserIDProvider m_userIDProvider;

    /**
     * Returning this lets wiring be chained, for example new
     * ContainerService().setScanService(s).setTagService(t).
     */
    public ContainerService setAssetManagerAssessorFactProducer(IAssessorFactProducer fact) {
        m_assetManagerAssessorFactProducer = Contracts.nonNullValue(fact, "assessor fact producer");
        return this;
    }

    public ContainerService setAssetManagerService(IAssetService service) {
        // Shares the "asset service" label with setAssetService, so a message carrying that label
        // does not tell which of the two setters received the value.
        m_assetManagerService = Contracts.nonNullValue(service, "asset service");
        return this;
    }

    public ContainerService setAssetManagerFactService(IAssetFactService service) {
        m_assetManagerFactService= Contracts.nonNullValue(service, "asset fact service");
        return this;
    }

    /**
     * The ISPIAssetService stored here is separate from the IAssetService stored by
     * setAssetManagerService; getAssetService and getAssetManagerService return different fields.
     */
    public ContainerService setAssetService(ISPIAssetService assetService){
        m_assetService = Contracts.nonNullValue(assetService, "asset service");
        return this;
    }

    /**
     * The parameter is the concrete AssetFilterService while the field and getter use
     * IAssetFilterService, so only that class or a subclass can be wired in, though readers see
     * the interface.
     */
    public ContainerService setAssetFilterService(AssetFilterService assetService){
        m_assetFilterService = Contracts.nonNullValue(assetService, "asset filter service");
        return this;
    }

    public ContainerService setDiscoveryService(ISPIDiscoveryService discoveryService) {
        m_discoveryService = Contracts.nonNullValue(discoveryService, "discovery service");
        return this;
    }

    public ContainerService setScanService(ISPIScanService scanService) {
        m_scanService = Contracts.nonNullValue(scanService, "scan service");
        return this;
    }

    /**
     * The silo service and the silo ID provider set further down are separate fields; setting one
     * does not fill in the other.
     */
    public ContainerService setSiloService(ISPISiloService siloService) {
        m_siloService = Contracts.nonNullValue(siloService, "silo service");
        return this;
    }

    public ContainerService setSiteService(ISPISiteService siteService) {
        m_siteService = Contracts.nonNullValue(siteService, "site service");
        return this;
    }

    public ContainerService setSiteSummaryService(ISiteSummaryService siteSummaryService) {
        m_siteSummaryService = Contracts.nonNullValue(siteSummaryService, "site summary service");
        return this;
    }

    public ContainerService setTagService(ISPITagService tagService) {
        m_tagService = Contracts.nonNullValue(tagService, "tag service");
        return this;
    }

    public ContainerService setUserService(ISPIUserService userService) {
        m_userService = Contracts.nonNullValue(userService, "user service");
        return this;
    }

    public ContainerService setVulnerabilityService(ISPIVulnerabilityService vulnerabilityService) {
        m_vulnerabilityService = Contracts.nonNullValue(vulnerabilityService, "vulnerability service");
        return this;
    }

    public ContainerService setHostPropertiesProvider(IHostPropertiesProvider hostPropertiesProvider) {
        m_hostPropertiesProvider = Contracts.nonNullValue(hostPropertiesProvider, "host properties provider");
        return this;
    }

    /**
     * The authentication manager and provider are stored independently and neither is built from
     * the other, so both must be set if callers use both getters.
     */
    public ContainerService setAuthenticationManager(AuthenticationManager manager) {
        m_authenticationManager = Contracts.nonNullValue(manager, "authentication manager");
        return this;
    }

    public ContainerService setAuthenticationProvider(AuthenticationProvider provider) {
        m_authenticationProvider = Contracts.nonNullValue(provider, "authentication provider");
        return this;
    }

    public ContainerService setLocaleProvider(ILocaleProvider localeProvider) {
        m_localeProvider = Contracts.nonNullValue(localeProvider, "locale provider");
        return this;
    }

    public ContainerService setSiloIDProvider(ISiloIDProvider siloIDProvider) {
        m_siloIDProvider = Contracts.nonNullValue(siloIDProvider, "silo ID provider");
        return this;
    }

    public ContainerService setUserIDProvider(IUserIDProvider userIDProvider) {
        m_userIDProvider = Contracts.nonNullValue(userIDProvider, "user ID provider");
        return this;
    }

    @Override
    public DataSource getAdminDataSource() throws SQLException {
        return DBManager.getAdminDataSource();
    }

    @Override
    public IAssessorFactProducer getAssetManagerAssessorFactProducer() {
        // Getters return the stored reference as it is, with no null check and no copy.
        return m_assetManagerAssessorFactProducer;
    }

    @Override
    public IAssetService getAssetManagerService() {
        return m_assetManagerService;
    }

    @Override
    public IAssetFactService getAssetManagerFactService() {
        return m_assetManagerFactService;
    }

    @Override
    public ISPIAssetService getAssetService() {
        return m_assetService;
    }

    @Override
    public IAssetFilterService getAssetFilterService() {
        return m_assetFilterService;
    }

    @Override
    public ISPIDiscoveryService getDiscoveryService() {
        return m_discoveryService;
    }

    @Override
    public ISPIScanService getScanService() {
        return m_scanService;
    }

    @Override
    public ISPISiloService getSiloService() {
        return m_siloService;
    }

    @Override
    public ISPISiteService getSiteService() {
        return m_siteService;
    }

    @Override
    public ISiteSummaryService getSiteSummaryService() {
        return m_siteSummaryService;
    }

    @Override
    public ISPITagService getTagService() {
        return m_tagService;
    }

    @Override
    public ISPIUserService getUserService() {
        return m_userService;
    }

    @Override
    public ISPIVulnerabilityService getVulnerabilityService() {
        return m_vulnerabilityService;
    }

    @Override
    public IHostPropertiesProvider getHostPropertiesProvider() {
        return m_hostPropertiesProvider;
    }

    @Override
    public AuthenticationManager getAuthenticationManager() {
        return m_authenticationManager;
    }

    @Override
    public AuthenticationProvider getAuthenticationProvider() {
        return m_authenticationProvider;
    }

    @Override
    public ILocaleProvider getLocaleProvider() {
        return m_localeProvider;
    }

    @Override
    public ISiloIDProvider getSiloIDProvider() {
        return m_siloIDProvider;
    }

    @Override
    public IUserIDProvider getUserIDProvider() {
        // Together with the setters above this completes one setter and getter pair for each of
        // the nineteen fields.
        return m_userIDProvider;
    }
}
