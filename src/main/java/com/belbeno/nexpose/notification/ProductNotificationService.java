/*
 * Builds the list of product notifications shown to the current console user from two sources:
 * status fields that the @Subscribe handlers update as cloud connectivity, disk space, console
 * update and warehouse export events arrive, and notifications held in
 * ProductNotificationRepository. getProductNotifications reads those fields together with license
 * state, silo feature set, user privileges and the user's notification preferences, then drops
 * notifications the user has dismissed. Dismissal of a recurring notification lasts a number of
 * hours set per notification. When the matching condition comes back, the event handlers expire
 * earlier dismissals so the notification is shown again. Every collaborator is assigned through a
 * chained setter and must be set before the query and dismissal methods run.
 */
package com.belbeno.nexpose.notification;

import com.google.common.eventbus.Subscribe;
import com.belbeno.contracts.Contracts;
import com.belbeno.editions.IFeatureSet;
import com.belbeno.lang.Properties;
import com.belbeno.license.LicenseStatus;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.multitenant.user.IUserIDProvider;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.warehouse.WarehouseExportEvent;
import com.belbeno.nex.nsc.warehouse.event.WarehouseEvent;
import com.belbeno.nex.system.event.CloudConnectivityEvent;
import com.belbeno.nex.system.event.ConsoleUpdateEvent;
import com.belbeno.nex.system.event.DiskspaceEvent;
import com.belbeno.nex.system.notification.NotificationCriticality;
import com.belbeno.nex.system.notification.ProductNotification;
import com.belbeno.nex.system.notification.ProductNotificationID;
import com.belbeno.nex.system.notification.ProductNotificationRepository;
import com.belbeno.nex.system.notification.RecurringProductNotification;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.silo.ISiloExecutor;
import com.belbeno.nex.system.silo.SiloService;
import com.belbeno.nex.system.user.ProductNotificationPreferences;
import com.belbeno.nexpose.config.discovery.DiscoveryConfigService;
import com.belbeno.nexpose.editions.SiloFeatureSet;
import com.belbeno.nexpose.events.EventHandler;
import com.belbeno.nexpose.license.NexposeLicenseManager;
import com.belbeno.nexpose.oem.IOEMConfigProvider;
import com.belbeno.nexpose.product.info.IProductInfoProvider;
import com.belbeno.nexpose.user.UserService;
import com.belbeno.nexpose.util.JVMVersionValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

public class ProductNotificationService extends EventHandler {

    /**
     * Property that disables all product notifications.
     */
    private static final String DISABLE_PRODUCT_NOTIFICATION = "com.belbeno.nsc.disable.product.notifications";
    /**
     * Relative link attached to the applying and applied content update notifications in
     * getUpdateNotifications.
     */
    private static final String CONTENT_UPDATES_URL = "/news/content.jsp";
    /** If true, then disk space on the NSC is low. */
    private boolean m_lowDiskSpace = false;
    /** If true, the disk space on the NSC is critically low. */
    private boolean m_criticallyLowDiskspace = false;
    /** If true, the connection with Rapid7's cloud services has been lost. */
    private boolean m_lostCloudConnectivity = false;
    /** If true, the last update of the engine has failed. */
    private boolean m_engineUpdateFailed = false;
    /**
     * Latest product-side update status (download, apply, completion, failure or check). It is
     * null until the first such event, and while null no product status notification is built.
     */
    private ConsoleUpdateEvent.UpdateStatus m_consoleProductUpdateStatus = null;
    /**
     * Latest content-side update status, kept apart from the product slot so a content update and
     * a product update can be reported at the same time.
     */
    private ConsoleUpdateEvent.UpdateStatus m_consoleContentUpdateStatus = null;
    /** The event for the last Warehouse export.  May be null. */
    private WarehouseExportEvent m_warehouseExportEvent = null;
    /**
     * The collaborators below are assigned only through the setters that follow and are read by
     * the query and dismissal methods.
     */
    private DiscoveryConfigService m_discoveryConfigService;
    private ProductNotificationRepository m_productNotificationRepository;
    private UserPrivilegeRepository m_userPrivilegeRepository;
    private UserService m_userService;
    private IUserIDProvider m_userIDProvider;
    private ISiloIDProvider m_siloIDProvider;
    private JVMVersionValidator m_jvmVersionValidator;
    private NexposeLicenseManager m_nexposeLicenseManager;
    private IProductInfoProvider m_productInfoProvider;
    private IOEMConfigProvider m_oemConfigProvider;
    private SiloService m_siloService;

    /**
     * Each setter passes its argument through Contracts.nonNullValue, stores the result and
     * returns this so wiring calls can be chained. getProductNotifications dereferences most of
     * these fields directly, so they must all be wired before it runs.
     */
    public ProductNotificationService setProductNotificationRepository(ProductNotificationRepository productNotificationRepository) {
        m_productNotificationRepository = Contracts.nonNullValue(productNotificationRepository, "product notification repository");
        return this;
    }

    public ProductNotificationService setDiscoveryConfigService(DiscoveryConfigService discoveryConfigService) {
        m_discoveryConfigService = Contracts.nonNullValue(discoveryConfigService, "discovery config service");
        return this;
    }

    public ProductNotificationService setUserPrivilegeRepository(UserPrivilegeRepository repository) {
        m_userPrivilegeRepository = Contracts.nonNullValue(repository, "user privilege repository");
        return this;
    }

    public ProductNotificationService setUserIDProvider(IUserIDProvider userIDProvider) {
        m_userIDProvider = Contracts.nonNullValue(userIDProvider, "user ID provider");
        return this;
    }

    public ProductNotificationService setSiloIDProvider(ISiloIDProvider siloIDProvider) {
        m_siloIDProvider = Contracts.nonNullValue(siloIDProvider, "silo ID provider");
        return this;
    }

    public ProductNotificationService setJVMVersionValidator(JVMVersionValidator jvmVersionValidator) {
        m_jvmVersionValidator = Contracts.nonNullValue(jvmVersionValidator, "JVM version validator");
        return this;
    }

    public ProductNotificationService setNexposeLicenseManager(NexposeLicenseManager nexposeLicenseManager) {
        m_nexposeLicenseManager = Contracts.nonNullValue(nexposeLicenseManager, "nexpose license manager");
        return this;
    }

    public ProductNotificationService setProductInfoProvider(IProductInfoProvider productInfoService) {
        m_productInfoProvider = Contracts.nonNullValue(productInfoService, "product info service");
        return this;
    }

    public ProductNotificationService setOemConfigProvider(IOEMConfigProvider oemConfig) {
        m_oemConfigProvider = Contracts.nonNullValue(oemConfig, "OEM config");
        return this;
    }

    public ProductNotificationService setUserService(UserService userService) {
        m_userService = Contracts.nonNullValue(userService, "user service");
        return this;
    }

    public ProductNotificationService setSiloService(SiloService siloService) {
        m_siloService = Contracts.nonNullValue(siloService, "silo service");
        return this;
    }

    /**
     * Connectivity statuses other than the two checked below leave the flag unchanged.
     */
    @Subscribe
    public void handleCloudConnectivityEvent(CloudConnectivityEvent event) {
        // A restored connection clears the flag but does not touch any dismissals.
        if (event.getPayload() == CloudConnectivityEvent.ConnectivityStatus.CONNECTION_RESTORED) {
            m_lostCloudConnectivity = false;
        }
        else if (event.getPayload() == CloudConnectivityEvent.ConnectivityStatus.CONNECTION_LOST) {
            m_lostCloudConnectivity = true;
            // On loss, earlier dismissals of the lost-connectivity notification are expired in
            // every silo, so a new outage is shown even to users who dismissed the previous one.
            expireDismissedRecurringProductNotification(ProductNotificationID.CLOUD_CONNECTIVITY_LOST_ID);
        }
    }

    @Subscribe
    public void handleDiskspaceEvent(DiskspaceEvent event) {
        // The three branches keep the two flags mutually exclusive: critical clears low, low
        // clears critical, and any other status clears both.
        if (event.getPayload() == DiskspaceEvent.DiskspaceStatus.CRITICALLY_LOW_DISKSPACE) {
            m_criticallyLowDiskspace = true;
            m_lowDiskSpace = false;
            // Among disk space events, only the critical state re-arms a dismissed notification;
            // entering the low state does not expire dismissals of the low-space notification.
            expireDismissedRecurringProductNotification(ProductNotificationID.CRITICALLY_LOW_DISKSPACE_ID);
        }
        else if (event.getPayload() == DiskspaceEvent.DiskspaceStatus.LOW_DISKSPACE) {
            m_lowDiskSpace = true;
            m_criticallyLowDiskspace = false;
        }
        else {
            m_lowDiskSpace = false;
            m_criticallyLowDiskspace = false;
        }
    }

    @Subscribe
    public void handleConsoleUpdateEvent(ConsoleUpdateEvent event) {
        // Each status is stored in either the product slot or the content slot. Statuses that
        // start a new phase (applying, completed, download started) also expire earlier dismissals
        // of the matching notification in all silos so it reappears.
        final ConsoleUpdateEvent.UpdateStatus status = event.getPayload();
        switch (status) {
            case APPLYING_CONTENT_UPDATE:
                m_consoleContentUpdateStatus = status;
                expireDismissedRecurringProductNotification(ProductNotificationID.UPDATES_APPLYING_CONTENT_ID);
                break;
            case APPLYING_PRODUCT_UPDATE:
                m_consoleProductUpdateStatus = status;
                expireDismissedRecurringProductNotification(ProductNotificationID.UPDATES_APPLYING_PRODUCT_ID);
                break;
            case CONTENT_UPDATE_COMPLETED:
                m_consoleContentUpdateStatus = status;
                expireDismissedRecurringProductNotification(ProductNotificationID.UPDATES_APPLIED_CONTENT_ID);
                break;
            case PRODUCT_UPDATE_COMPLETED:
                m_consoleProductUpdateStatus = status;
                expireDismissedRecurringProductNotification(ProductNotificationID.UPDATES_APPLIED_PRODUCT_ID);
                break;
            case DOWNLOAD_STARTED:
                m_consoleProductUpdateStatus = status;
                expireDismissedRecurringProductNotification(ProductNotificationID.UPDATES_DOWNLOADING_ID);
                break;
            case CHECK_FOR_CONTENT_UPDATES:
                // The CHECK_FOR_CONTENT_UPDATES event is sent out at console startup as well as by the update service.
                // Because the check does not actually execute promptly, it could come later than the CONTENT_UPDATE_COMPLETED event,
                // which would lead to showing the CHECK_FOR_CONTENT_UPDATES message even though the content had already been updated.
                // This fixes the state to display the completed content update message.
                // The same is true for product updates
                if (ConsoleUpdateEvent.UpdateStatus.CONTENT_UPDATE_COMPLETED != m_consoleContentUpdateStatus) {
                    m_consoleContentUpdateStatus = status;
                }
                break;
            case CHECK_FOR_PRODUCT_UPDATES:
                // Example: after PRODUCT_UPDATE_COMPLETED, a late CHECK_FOR_PRODUCT_UPDATES leaves
                // the slot at COMPLETED. After PRODUCT_UPDATE_FAILED, the same check replaces
                // FAILED, which hides the failure notification.
                if (ConsoleUpdateEvent.UpdateStatus.PRODUCT_UPDATE_COMPLETED != m_consoleProductUpdateStatus) {
                    m_consoleProductUpdateStatus = status;
                }
                break;
            // Failures are stored but, unlike the apply, complete and download cases above, do not
            // expire earlier dismissals.
            case PRODUCT_UPDATE_FAILED:
                m_consoleProductUpdateStatus = status;
                break;
            case CONTENT_UPDATE_FAILED:
                m_consoleContentUpdateStatus = status;
                break;
            // The engine failure flag is set on failure and cleared only when the next engine
            // update check starts, so a failure stays visible until then.
            case CHECK_FOR_ENGINE_UPDATES:
                m_engineUpdateFailed = false;
                break;
            case ENGINE_UPDATE_FAILED:
                m_engineUpdateFailed = true;
                break;
            // Statuses not listed above leave every field unchanged.
            default:
                // No handling for other status
        }
    }

    @Subscribe
    public void handleWarehouseEvent(WarehouseEvent event) {
        // Unlike the other handlers, dismissals are expired only in the silo that raised the
        // event. This is done by running an AdminSiloTask synchronously before the new export
        // status is stored.
        SiloID activeSiloID = event.getSiloID();
        try {
            //  make sure we expire any pending Warehouse export dismissals
            // before handling the status
            AdminSiloTask expireDismisalTask = new AdminSiloTask(
                    "expire-dismissed-warehouse-events",
                    activeSiloID,
                    () -> {
                        m_productNotificationRepository
                                .expireDismissedRecurringProductNotification(ProductNotificationID.WAREHOUSE_EXPORT_FAILED_ID);
                        return null;
                    }
            );
            expireDismisalTask.runSynchronously();
        }
        catch (Throwable th) {
            // A failure while expiring is logged and swallowed, so the export status is still
            // recorded below.
            LoggerConstants.DEFAULT_LOGGER.warn("Failed to expire any existing event dismisalls.", th);
        }
        // Replaces the previous export event. The payload is cast, so a payload of any other type
        // throws ClassCastException here and the field keeps its old value.
        m_warehouseExportEvent = (WarehouseExportEvent) event.getPayload();
    }

    /**
     * Collects notifications in a fixed order: license, then disk space and cloud connectivity
     * (super users only), discovery connections, updates, reporting, and finally stored repository
     * notifications. Dismissed notifications are then removed, and for non-OEM configurations any
     * notification whose more-information link contains the string checked in the final filter is
     * dropped.
     */
    public List<ProductNotification> getProductNotifications() {

        List<ProductNotification> productNotifications = new ArrayList<>();

        // When the disable property is set, the method returns the empty list before any
        // collaborator is called, so callers get an empty list rather than null.
        if (Properties.isPropertyDisabled(DISABLE_PRODUCT_NOTIFICATION)) {
            return productNotifications;
        }

        UserID userID = m_userIDProvider.getID();
        // The user ID's value is cast to Integer for both privilege lookups, so an ID of another
        // type throws ClassCastException here.
        boolean isSuperUser = m_userPrivilegeRepository.isSuperUser((Integer) userID.getID());
        boolean hasGlobalAccess = m_userPrivilegeRepository.hasGlobalPrivilege((Integer) userID.getID(),
                Privilege.GLOBAL_ALL_PRIVILEGE);
        // Preferences are read once and passed to the helper methods below.
        ProductNotificationPreferences userPreferences = m_userService.getProductNotificationPreferences(userID);

        // License notifications are not filtered by user preferences and can reach every user.
        // Super-user status only changes which evaluation notification is chosen.
        ProductNotification licenseNotification = getLicenseNotifications(isSuperUser);
        if (licenseNotification != null) {
            productNotifications.add(licenseNotification);
        }

        // Disk space and cloud connectivity notifications are shown only to super users, and each
        // one only when its matching preference is on.
        if (isSuperUser) {
            ProductNotification diskSpaceNotification = getDiskSpaceNotification();
            if ((diskSpaceNotification != null) && userPreferences.diskSpace()) {
                productNotifications.add(diskSpaceNotification);
            }
            ProductNotification cloudConnectivityNotification = getCloudConnectivityNotification();
            if ((cloudConnectivityNotification != null) && userPreferences.cloudConnectivity()) {
                productNotifications.add(cloudConnectivityNotification);
            }
        }

        // The discovery warning needs global or super-user access, a silo edition that supports
        // dynamic sites, and the user's preference. Only when all three hold is the discovery
        // service asked whether every connection is active.
        if ((hasGlobalAccess || isSuperUser) &&
                SiloFeatureSet.getSiloFeatureSet(m_siloIDProvider.getID()).isDynamicSiteSupported() &&
                userPreferences.discoveryConnections()) {
            if (!m_discoveryConfigService.areAllConnectionsActive()) {
                productNotifications.add(
                        new ProductNotification(
                                ProductNotificationID.DISCOVERY_CONNECTIONS_INACTIVE_ID,
                                NotificationCriticality.MODERATE,
                                "/admin/discovery-configs.html"
                        )
                );
            }
        }

        productNotifications.addAll(getUpdateNotifications(isSuperUser, userPreferences));
        // getReportingNotifications receives only hasGlobalAccess, so super-user status alone does
        // not enable the warehouse failure notification.
        productNotifications.addAll(getReportingNotifications(hasGlobalAccess, userPreferences));
        // Stored repository notifications are appended without any preference or privilege check.
        productNotifications.addAll(m_productNotificationRepository.getProductNotifications());

        // Dismissed notifications are matched by ProductNotification equality, and remove takes
        // out the first equal entry for each dismissed notification.
        for (ProductNotification recurringNotification : m_productNotificationRepository.getDismissedRecurringProductNotifications()) {
            if (productNotifications.contains(recurringNotification)) {
                productNotifications.remove(recurringNotification);
            }
        }
        // Null links pass the filter. The filter builds a new list, while the OEM path returns the
        // working list itself.
        if (!m_oemConfigProvider.getOEMConfig().isOEM()) {
            // Remove all notifications pointing to Rapid7
            return productNotifications.stream()
                .filter(notification -> notification.getMoreInformationLink() == null
                        || !notification.getMoreInformationLink().contains("rapid7"))
                .collect(Collectors.toList());
        }
        return productNotifications;
    }

    /**
     * A recurring notification is dismissed until now plus its dismiss duration in hours; for
     * example, a 24-hour duration dismissed at 09:00 expires at 09:00 the next day. Any other ID
     * is dismissed with a null expiry date.
     */
    public void disableNotification(ProductNotificationID notificationID) {
        // A null result from fromID selects the branch that dismisses without an expiry date.
        RecurringProductNotification recurringProductNotification = RecurringProductNotification.fromID(notificationID);

        if (recurringProductNotification != null) {
            DateTime expiration = new DateTime().plusHours(recurringProductNotification.getDismissDuration());
            m_productNotificationRepository.dismissProductNotification(notificationID, expiration.toDate());
        }
        else {
            m_productNotificationRepository.dismissProductNotification(notificationID, null);
        }
    }

    /**
     * Runs the repository expiry once per silo through SiloService.forEachSilo. Any Throwable
     * escaping that call is logged with the notification ID and not rethrown, so the calling event
     * handler still finishes updating its state.
     */
    public void expireDismissedRecurringProductNotification(ProductNotificationID notificationID) {
        try {
            m_siloService.forEachSilo(
                    (ISiloExecutor) () -> {
                        m_productNotificationRepository.expireDismissedRecurringProductNotification(notificationID);
                    }
            );
        }
        catch (Throwable th) {
            LoggerConstants.DEFAULT_LOGGER.warn(
                    "Could not expire dismissed recurring notification \"{}\" on all silos.",
                    notificationID,
                    th
            );
        }
    }

    /**
     * Delegates to the repository with no further checks.
     */
    public void readNotification(ProductNotificationID notificationID) {
        m_productNotificationRepository.readProductNotification(notificationID);
    }

    /**
     * Delegates to the repository; the count comes from there unchanged.
     */
    public int getCountOfUsersWhoReadProductNotification(ProductNotificationID notificationID) {
        return m_productNotificationRepository.getCountOfUsersWhoReadProductNotification(notificationID);
    }

    /**
     * Delegates to the repository; the count comes from there unchanged.
     */
    public int getCountOfUsersWhoDismissedProductNotification(ProductNotificationID notificationID) {
        return m_productNotificationRepository.getCountOfUsersWhoDismissedProductNotification(notificationID);
    }

    /**
     * Returns at most one notification, or null. The checks run in priority order, so an
     * unlicensed or expired product hides any evaluation or expiry warning.
     */
    private ProductNotification getLicenseNotifications(boolean isSuperUser) {
        // The status used here comes from getLicenseStatusWithoutPerpetual; the PERPETUAL option
        // is checked separately below.
        LicenseStatus licenseStatus = m_nexposeLicenseManager.getLicenseStatusWithoutPerpetual();
        if (licenseStatus == LicenseStatus.UNLICENSED) {
            return new ProductNotification(
                    new ProductNotificationID("unlicensed-product"),
                    NotificationCriticality.CRITICAL,
                    "/admin/global/nsc.jsp?view=licensing"
            );
        }

        // Expired licenses that carry the PERPETUAL option get their own ID. This check comes
        // before the general expired case, which would otherwise match them as well.
        if (licenseStatus == LicenseStatus.EXPIRED && m_nexposeLicenseManager.isLicensedOption("PERPETUAL")) {
            return new ProductNotification(
                    new ProductNotificationID("perpetual"),
                    NotificationCriticality.CRITICAL,
                    "/admin/global/nsc.jsp?view=licensing"
            );
        }

        if (licenseStatus == LicenseStatus.EXPIRED) {
            return new ProductNotification(
                    new ProductNotificationID("expired-product"),
                    NotificationCriticality.CRITICAL,
                    "/admin/global/nsc.jsp?view=licensing"
            );
        }


        // Evaluation is decided by the silo feature set, not by licenseStatus. Any evaluation silo
        // that gets this far returns here, before the days-until-expiration check.
        IFeatureSet siloFeatureSet = SiloFeatureSet.getSiloFeatureSet(m_siloIDProvider.getID());

        if (siloFeatureSet.isEval()) {
            if (isSuperUser) {
                // Super users get an external purchase link that depends on the edition name
                // compared here; both branches use the same notification ID.
                if ("InsightVM".equals(SiloFeatureSet.getSiloFeatureSet(m_siloIDProvider.getID()).getEdition())) {
                    return new ProductNotification(
                            new ProductNotificationID("evaluation-admin"),
                            NotificationCriticality.MODERATE,
                            "http://www.belbeno.com/products/buy?LS=11407979"
                    );
                } else {
                    return new ProductNotification(
                            new ProductNotificationID("evaluation-admin"),
                            NotificationCriticality.MODERATE,
                            "http://www.belbeno.com/products/buy?LS=11404378"
                    );
                }
            }
            else {
                // Users who are not super users get a separate evaluation ID that points at the
                // licensing page instead of a purchase link.
                return new ProductNotification(
                        new ProductNotificationID("evaluation"),
                        NotificationCriticality.MODERATE,
                        "/admin/global/nsc.jsp?view=licensing"
                );
            }
        }

        // Example: an ACTIVATED license with 30 days left yields the expiration warning, and one
        // with 31 days yields null. Zero or negative day counts also satisfy the check.
        if (licenseStatus == LicenseStatus.ACTIVATED && m_nexposeLicenseManager.getDaysUntilExpiration() <= 30) {
            return new ProductNotification(
                    new ProductNotificationID("product-expiration-warning"),
                    NotificationCriticality.MODERATE,
                    "/admin/global/nsc.jsp?view=licensing"
            );
        }

        return null;
    }

    /**
     * Only silos whose feature set supports exposure analytics can show the connectivity warning,
     * whatever the flag holds.
     */
    private ProductNotification getCloudConnectivityNotification() {
        if (!SiloFeatureSet.getSiloFeatureSet(m_siloIDProvider.getID()).isExposureAnalyticsSupported()) {
            return null;
        }

        if (m_lostCloudConnectivity) {
            return new ProductNotification(
                    ProductNotificationID.CLOUD_CONNECTIVITY_LOST_ID,
                    NotificationCriticality.CRITICAL
            );
        }
        return null;
    }

    /**
     * The critical state wins over the low state. Both flags false means no notification.
     */
    private ProductNotification getDiskSpaceNotification() {
        if (!m_lowDiskSpace && !m_criticallyLowDiskspace) {
            // no notification needed
            return null;
        }

        if (m_criticallyLowDiskspace) {
            return new ProductNotification(
                    ProductNotificationID.CRITICALLY_LOW_DISKSPACE_ID,
                    NotificationCriticality.CRITICAL
            );
        }

        return new ProductNotification(
                ProductNotificationID.LOW_DISKSPACE_ID,
                NotificationCriticality.MODERATE
        );
    }

    /**
     * The first three checks apply only to super users and do not depend on the OEM configuration.
     * The console status notifications after them are built only for OEM configurations.
     */
    private List<ProductNotification> getUpdateNotifications(boolean isSuperUser,
                                                             ProductNotificationPreferences preferences) {
        List<ProductNotification> updateNotifications = new ArrayList<>(2);

        if (isSuperUser) {
            // The unapplied-updates warning needs automatic product updates enabled plus either
            // pending updates or an out-of-date JRE. It ignores the user's preferences.
            if (m_productInfoProvider.automaticProductUpdatesEnabled() &&
                    (m_productInfoProvider.hasUnappliedUpdates() ||
                            !m_jvmVersionValidator.isJREUpToDate())) {
                updateNotifications.add(
                        new ProductNotification(
                                new ProductNotificationID("unnapplied-updates"),
                                NotificationCriticality.CRITICAL,
                                "/admin/global/nsc.jsp?view=updates"
                        )
                );
            }

            // The outdated-content warning is gated only by the content updates preference.
            if (preferences.contentUpdates()) {
                if (m_productInfoProvider.hasOldContentUpdates()) {
                    updateNotifications.add(
                            new ProductNotification(ProductNotificationID.UPDATES_OUTDATED_CONTENT_ID,
                                    NotificationCriticality.CRITICAL,
                                    "/admin/global/nsc.jsp?view=updates"
                            )
                    );
                }
            }

            // The engine failure is shown if either update preference is on. For example, content
            // updates on and product updates off still shows it.
            if (m_engineUpdateFailed && (preferences.productUpdates() || preferences.contentUpdates())) {
                updateNotifications.add(
                        new ProductNotification(
                                ProductNotificationID.UPDATES_FAILED_ENGINE_ID,
                                NotificationCriticality.CRITICAL,
                                "/admin/engine/listing.jsp"
                        )
                );
            }
        }

        // For non-OEM configurations the method returns here, so the console status notifications
        // below are built only when the OEM config reports OEM.
        if (!m_oemConfigProvider.getOEMConfig().isOEM()) {
            return updateNotifications;
        }

        // Update notifications based on the console update status
        if (m_consoleProductUpdateStatus != null && preferences.productUpdates()) {
            // Except for completion and restart, product statuses are reported only to super
            // users. A pending CHECK_FOR_PRODUCT_UPDATES status falls into default and adds
            // nothing.
            switch (m_consoleProductUpdateStatus) {
                case APPLYING_PRODUCT_UPDATE:
                    // Only tell super users about what is going on.
                    if (isSuperUser) {
                        updateNotifications.add(
                                new ProductNotification(
                                        ProductNotificationID.UPDATES_APPLYING_PRODUCT_ID,
                                        NotificationCriticality.NORMAL,
                                        m_productInfoProvider.getReleaseNotesURL(),
                                        "_blank"
                                )
                        );
                    }
                    break;
                case PRODUCT_UPDATE_COMPLETED:
                    updateNotifications.add(
                            new ProductNotification(
                                    ProductNotificationID.UPDATES_APPLIED_PRODUCT_ID,
                                    NotificationCriticality.NORMAL,
                                    m_productInfoProvider.getReleaseNotesURL(),
                                    "_blank"
                            )
                    );
                    break;
                case DOWNLOAD_STARTED:
                    // Only tell super users about what is going on.
                    if (isSuperUser) {
                        updateNotifications.add(
                                new ProductNotification(
                                        ProductNotificationID.UPDATES_DOWNLOADING_ID,
                                        NotificationCriticality.NORMAL,
                                        m_productInfoProvider.getReleaseNotesURL(),
                                        "_blank"
                                )
                        );
                    }
                    break;
                case PRODUCT_UPDATE_FAILED:
                    if (isSuperUser) {
                        updateNotifications.add(
                                new ProductNotification(
                                        ProductNotificationID.UPDATES_FAILED_PRODUCT_ID,
                                        NotificationCriticality.CRITICAL
                                )
                        );
                    }
                    break;
                case RESTARTING_CONSOLE:
                    // All users will see this notification and will have to manually dismiss it.
                    updateNotifications.add(
                            new ProductNotification(
                                    ProductNotificationID.UPDATES_RESTART_PENDING_ID,
                                    NotificationCriticality.CRITICAL,
                                    m_productInfoProvider.getReleaseNotesURL(),
                                    "_blank"
                            )
                    );
                    break;
                default:
                    break;
            }
        }

        if (m_consoleContentUpdateStatus != null && preferences.contentUpdates()) {
            // Every content status notification is limited to super users, and a pending
            // CHECK_FOR_CONTENT_UPDATES status adds nothing.
            switch (m_consoleContentUpdateStatus) {
                case APPLYING_CONTENT_UPDATE:
                    if (isSuperUser) {
                        updateNotifications.add(
                                new ProductNotification(
                                        ProductNotificationID.UPDATES_APPLYING_CONTENT_ID,
                                        NotificationCriticality.NORMAL,
                                        CONTENT_UPDATES_URL
                                )
                        );
                    }
                    break;
                case CONTENT_UPDATE_COMPLETED:
                    if (isSuperUser) {
                        updateNotifications.add(
                                new ProductNotification(
                                        ProductNotificationID.UPDATES_APPLIED_CONTENT_ID,
                                        NotificationCriticality.NORMAL,
                                        CONTENT_UPDATES_URL
                                )
                        );
                    }
                    break;
                case CONTENT_UPDATE_FAILED:
                    if (isSuperUser) {
                        updateNotifications.add(
                                new ProductNotification(
                                        ProductNotificationID.UPDATES_FAILED_CONTENT_ID,
                                        NotificationCriticality.CRITICAL
                                )
                        );
                    }
                    break;
                default:
                    break;
            }
        }

        // Show failure notifications to super users even if they turned off the matching update preference
        if (isSuperUser && !preferences.productUpdates() &&
                m_consoleProductUpdateStatus == ConsoleUpdateEvent.UpdateStatus.PRODUCT_UPDATE_FAILED) {
            // Together with the switch above, each failure is added at most once: the switch
            // branch needs the preference on, and this branch needs it off.
            updateNotifications.add(
                    new ProductNotification(
                            ProductNotificationID.UPDATES_FAILED_PRODUCT_ID,
                            NotificationCriticality.CRITICAL
                    )
            );
        }

        // Mirrors the product case for content failures whose preference is off.
        if (isSuperUser && !preferences.contentUpdates() &&
                m_consoleContentUpdateStatus == ConsoleUpdateEvent.UpdateStatus.CONTENT_UPDATE_FAILED) {
            updateNotifications.add(
                    new ProductNotification(
                            ProductNotificationID.UPDATES_FAILED_CONTENT_ID,
                            NotificationCriticality.CRITICAL
                    )
            );
        }
        return updateNotifications;
    }

    /**
     * Needs the global-all privilege and the reporting preference. Only a stored export event with
     * FAIL status yields a notification, so a later successful export replaces the stored event
     * and the notification disappears.
     */
    private List<ProductNotification> getReportingNotifications(boolean hasGlobalAccess,
                                                                ProductNotificationPreferences preferences) {
        List<ProductNotification> reportingNotifications = new ArrayList<>();
        if (hasGlobalAccess && preferences.reporting()) {
            if ((m_warehouseExportEvent != null) && (m_warehouseExportEvent.getStatus() == WarehouseExportEvent.WarehouseExportEventStatus.FAIL)) {
                reportingNotifications.add(
                        new ProductNotification(
                                ProductNotificationID.WAREHOUSE_EXPORT_FAILED_ID,
                                NotificationCriticality.CRITICAL,
                                "/admin/wizard/data-warehouse.html"
                        )
                );
            }
        }
        return reportingNotifications;
    }


}
