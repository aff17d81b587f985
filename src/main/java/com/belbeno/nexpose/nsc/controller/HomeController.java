/*
 * Spring MVC handlers for the home page view, startup progress text, a four-part risk summary and
 * the application details the front end loads on startup. Collaborators arrive through setters
 * that reject null, although several handlers still check for null before use. User preferences
 * saved by the notification, has-seen-tour and in-app-training endpoints are read back by
 * getUserPrefData to decide tour, training and news flags. When the maintenance manager reports
 * maintenance boot mode, getUserPrefData uses the global feature set and returns early with fixed
 * flags.
 */
package com.belbeno.nexpose.nsc.controller;

import com.belbeno.editions.IFeatureSet;
import com.belbeno.editions.LicensedOption;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.IUserIDProvider;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.repo.types.Duration;
import com.belbeno.nex.system.repo.types.Interval;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.ProductNotificationPreferences;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.assessments.AssessmentSummaryComparison;
import com.belbeno.nexpose.assetgroups.IAssetGroupService;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.editions.FeatureSetProvider;
import com.belbeno.nexpose.notification.ProductNotificationService;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.controller.dto.ApplicationDetailsDTO;
import com.belbeno.nexpose.nsc.controller.dto.FeatureSetDTO;
import com.belbeno.nexpose.nsc.controller.dto.OEMConfigDTO;
import com.belbeno.nexpose.nsc.maintenance.MaintenanceManager;
import com.belbeno.nexpose.nsc.oem.OEMConfigProvider;
import com.belbeno.nexpose.product.info.IProductInfoProvider;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.statistics.StatisticsService;
import com.belbeno.nexpose.tags.ITagService;
import com.belbeno.nexpose.tenant.UserServiceException;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@PrivateAPI
public class HomeController extends BaseTableController
{
    /**
     * Boot mode labels sent to the client in ApplicationDetailsDTO, chosen by getUserPrefData from
     * the maintenance manager's boot mode.
     */
    public static final String BOOTMODE_REGULAR= "BOOTMODE_REGULAR";
    public static final String BOOTMODE_MAINTENANCE = "BOOTMODE_MAINTENANCE";

    /**
     * Preference key saved by hasSeenTour with value "true" and read back in getUserPrefData,
     * where only a stored "true" (any case) counts as viewed.
     */
    public static final String NEXPOSE_TOUR = "sixo-tour";
    public static final String DASHBOARD_TOUR = "dashboard-tour";
    /**
     * Preference key saved by inAppTraining; getUserPrefData treats any stored entry under it as
     * training viewed, whatever the value.
     */
    public final String NEXPOSE_IN_APP_TRAINING = "in-app-training";

    private SiteService m_siteService;
    private StatisticsService m_statisticsService;
    private ITagService m_tagService;
    private AssetService m_assetService;
    private IAssetGroupService m_assetGroupService;
    private IUserIDProvider m_userIDProvider;
    private IRequestUserProvider m_requestUserProvider;
    private OEMConfigProvider m_oemConfigProvider;
    private MaintenanceManager m_maintenanceManager;
    private ProductNotificationService m_productNotificationService;

    /**
     * Created here rather than injected, so no setter supplies it.
     */
    private FeatureSetProvider m_featureSetProvider = new FeatureSetProvider();
    private ISiloIDProvider m_siloIDProvider;
    private IProductInfoProvider m_productInfoProvider;

    /**
     * Each setter fails fast with NullPointerException and its message, so a missing collaborator
     * shows up when the setter is called rather than in a request.
     */
    public void setSiteService(SiteService siteService)
    {
        m_siteService = Objects.requireNonNull(siteService, "The site service parameter cannot be null");
    }

    public void setStatisticsService(StatisticsService statisticsService)
    {
        m_statisticsService = Objects.requireNonNull(statisticsService, "The statistics service parameter cannot be null");
    }

    public void setTagService(ITagService tagService)
    {
        m_tagService = Objects.requireNonNull(tagService, "The tag service parameter cannot be null");
    }

    public void setAssetGroupService(IAssetGroupService assetGroupService)
    {
        m_assetGroupService = Objects.requireNonNull(assetGroupService, "The asset group service cannot be null.");
    }

    public void setAssetService(AssetService assetService)
    {
        m_assetService = Objects.requireNonNull(assetService, "The asset service cannot be null.");
    }

    public void setUserIDProvider(IUserIDProvider userIDProvider)
    {
        m_userIDProvider = Objects.requireNonNull(userIDProvider, "The user ID provider parameter cannot be null");
    }

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
    {
        m_siloIDProvider = Objects.requireNonNull(siloIDProvider, "The siloID provider cannot be null");
    }

    public void setOemConfigProvider(OEMConfigProvider oemConfigProvider)
    {
        m_oemConfigProvider = Objects.requireNonNull(oemConfigProvider, "The oemConfig provider parameter cannot be null");
    }

    public void setMaintenanceManager(MaintenanceManager maintenanceManager)
    {
        m_maintenanceManager = Objects.requireNonNull(maintenanceManager, "The maintenance manager parameter cannot be null");
    }

    public void setRequestUserProvider(IRequestUserProvider requestUserProvider)
    {
        m_requestUserProvider = Objects.requireNonNull(requestUserProvider, "The request user provider cannot be null");
    }

    public void setProductNotificationService(ProductNotificationService productNotificationService)
    {
        m_productNotificationService = Objects.requireNonNull(productNotificationService, "The product notification service cannot be null.");
    }

    public void setProductInfoProvider(IProductInfoProvider productInfoProvider)
    {
        m_productInfoProvider = Objects.requireNonNull(productInfoProvider, "The product info provider cannot be null.");
    }

    @RequestMapping(value = "/startupMessage", method = {RequestMethod.GET, RequestMethod.HEAD})
    public @ResponseBody
    String startupMessage() throws IOException
    {
        // A null init message yields an empty body, which the caller can read as no startup
        // progress to show.
        String initMessage = NSC.getInitMessage();
        if (initMessage == null)
        {
            return "";
        }

        // Formats progress and message together, e.g. progress 40 with "Loading" gives "40% :
        // Loading".
        return NSC.getStartupMessageProgress() + "% : " + initMessage;
    }

    @OverrideTypeRequestMapping
    @RequestMapping(value = {"/", "/home.jsp", "/home.html"}, method = {RequestMethod.GET, RequestMethod.HEAD})
    public String forwardHomePage(HttpServletRequest request, HttpServletResponse response)
    {
        // View attributes mix Boolean objects and the strings "true"/"false", so the view must
        // accept both forms.
        request.setAttribute("isViewOnly", true);
        request.setAttribute("activeOnly", true);
        request.setAttribute("hideScanEngine", "false");
        request.setAttribute("hideSiteName", "false");
        request.setAttribute("showDefaultColumns", "true");
        request.setAttribute("showAdminColumns", "false");
        request.setAttribute("accessOldSiteWizard",  Boolean.FALSE.toString());
        // The dashboard preview is hidden whenever the global feature set is licensed for
        // INSIGHT_VM.
        request.setAttribute("hideDashboadPreview", FeatureSet.getFeatureSet().isLicensedOption(LicensedOption.INSIGHT_VM));
        request.setAttribute("dashboardTourViewed", NSC.getConfig().hasDashboardTourViewed());

        Cookie[] cookies = request.getCookies();
        // The servlet API returns null rather than an empty array when the request carries no
        // cookies.
        if (cookies != null)
        {
            for (Cookie cookie : cookies)
            {
                // Only the first cookie named "resolution" is handled: its value feeds the
                // statistics, then it is sent back with max age 0 so the browser deletes it and
                // the figure is not counted again.
                if (cookie.getName().equals("resolution"))
                {
                    m_statisticsService.updateResolutionStatistics(cookie.getValue());

                    cookie.setMaxAge(0);
                    response.addCookie(cookie);

                    return "/home";
                }
            }
        }

        return "/home";
    }

    @OverrideTypeRequestMapping
    @RequestMapping(value = "/beta/index.jsp", method = {RequestMethod.GET, RequestMethod.HEAD})
    public String forwardBetaReactPage(HttpServletRequest request) throws SQLException
    {
        return "/beta/index";
    }

    @RequestMapping(value = "/overall/summary", method = {RequestMethod.GET, RequestMethod.HEAD})
    public @ResponseBody
    Map<String, AssessmentSummaryComparison> getSummary(@RequestParam(value = "sort", required = false, defaultValue = "riskScore") String sort,
                                                        @RequestParam(value = "date", required = false) String date,
                                                        @RequestParam(value = "durationQty", required = false, defaultValue = "1") int durationQuantity,
                                                        @RequestParam(value = "durationUnit", required = false, defaultValue = "week") String durationUnit)
    {
        // The end date comes from the optional date parameter, and the start date is derived from
        // it and an interval built from durationQty and durationUnit, which default to 1 and
        // "week".
        Date ld = Duration.parseEndDate(date);
        Date sd = Duration.calculateStartDate(ld, new Interval(durationQuantity, durationUnit));

        // The result has four keys: sites and groups are sorted by the sort parameter in
        // descending order, assets use only the date range, and tags use neither sort nor dates.
        Map<String, AssessmentSummaryComparison> assetSummaryMap = new HashMap<>();
        assetSummaryMap.put(
                "sites",
                m_siteService.getSiteAssessmentBaselineComparison(
                        sort,
                        Page.SortDirection.DESC, sd, ld)
        );
        assetSummaryMap.put(
                "groups",
                m_assetGroupService.getAssetGroupAssessmentBaselineComparison(
                        sort,
                        Page.SortDirection.DESC, sd, ld)
        );
        assetSummaryMap.put(
                "assets",
                m_assetService.getAssetAssessmentBaselineComparison(sd, ld)
        );
        assetSummaryMap.put(
                "tags",
                m_tagService.getRiskiestTagSummary()
        );

        return assetSummaryMap;
    }

    @RequestMapping(value = "/notification", method = RequestMethod.POST)
    public @ResponseStatus(HttpStatus.OK)
    void hideNotification(@RequestParam(value = "hide", required = true) final String hide,
                          HttpServletRequest request) throws UserServiceException
    {
        // Only "cumulative_feature" is acted on; any other value is ignored and the response is
        // still 200 OK.
        switch (hide)
        {
            case "cumulative_feature":
                Map<String, String> preferences = new HashMap<>();
                preferences.put("hide_cumulative_feature", "true");

                // Stores hide_cumulative_feature=true against the current user's ID from the user
                // ID provider.
                m_userService.savePreferences(m_userIDProvider.getID(), preferences);
                break;

            default:
                break;
        }
    }


    @RequestMapping(value = "/application-details", method = {RequestMethod.GET, RequestMethod.HEAD})
    public
    @ResponseBody
    ApplicationDetailsDTO getUserPrefData() throws UserServiceException
    {
        ApplicationDetailsDTO applicationDetailsDTO = new ApplicationDetailsDTO();
        // Stays null when no request user is available, which later keeps Centrics disabled.
        User user = null;

        if (m_requestUserProvider != null && m_requestUserProvider.getUser() != null)
        {
            user = m_requestUserProvider.getUser();
            applicationDetailsDTO.setAdmin(user.isAdmin());
            applicationDetailsDTO.setUserName(user.getUserName());
        }

        if (m_featureSetProvider != null)
        {
            IFeatureSet fs = null;

            // In maintenance mode the global feature set is used instead of the silo's.
            if (m_maintenanceManager != null && m_maintenanceManager.getBootMode() == 2)
            {
                fs = (IFeatureSet) FeatureSet.getFeatureSet();
            }
            else
            {
                // Outside maintenance mode the feature set is looked up for the current silo.
                SiloID siloID = m_siloIDProvider.getID();
                fs = m_featureSetProvider.getSiloFeatureSet(siloID);
            }

            applicationDetailsDTO.setFeatureSetDTO(new FeatureSetDTO(fs));

            // Centrics is only enabled for admins on single-tenant OEM builds licensed for it
            // and with the asset model not disabled.
            if (!fs.isMultiTenantSupported() &&
                    fs.isLicensedOption(LicensedOption.CENTRICS) &&
                    !"1".equals(System.getProperty("com.belbeno.scan.assetmodel.disabled")) &&
                    m_oemConfigProvider.getOEMConfig().isOEM() &&
                    user != null && user.isAdmin())
            {
                applicationDetailsDTO.setCentricsEnabled(true);
            }
        }

        // The OEM config is set before the maintenance check, so both the reduced and the full
        // response carry it.
        applicationDetailsDTO.setOemConfigDTO(new OEMConfigDTO(this.m_oemConfigProvider.getOEMConfig()));

        // A null user ID skips the privilege, tour and notification-preference steps below.
        UserID userId = m_userIDProvider == null ? null : m_userIDProvider.getID();

        // In maintenance mode return a reduced details object with the maintenance boot mode
        if (m_maintenanceManager != null && m_maintenanceManager.getBootMode() == 2)
        {
            // In this branch the privileges, notifications and release notes URL are left unset,
            // and every tour, training and news flag is fixed to true so the client shows none of
            // them.
            applicationDetailsDTO.setBootMode(BOOTMODE_MAINTENANCE);
            applicationDetailsDTO.setCanUserSeeAdminTab(false);

            applicationDetailsDTO.setIsTourViewed(true);

            applicationDetailsDTO.setDashboardTourViewed(true);
            applicationDetailsDTO.setIsInAppTrainingViewed(true);
            applicationDetailsDTO.setHasLatestNews(true);

            return applicationDetailsDTO;
        }

        applicationDetailsDTO.setBootMode(BOOTMODE_REGULAR);

        if (m_userService != null && userId != null)
        {
            List<String> privileges = new ArrayList<>();
            // Keeps only the privilege names whose flag is true, e.g. {A=true, B=false} gives [A].
            m_userService.getUserPrivileges(userId).forEach((name, held) -> { if (held) privileges.add(name); });
            applicationDetailsDTO.setUserPrivileges(privileges);
            applicationDetailsDTO.setCanUserSeeAdminTab(m_userService.hasAdminAppPrivilege(((UserID) userId)));
            // Boolean.valueOf returns false for a missing entry (null) or any value other than
            // "true", so the tour counts as unseen until hasSeenTour has run.
            applicationDetailsDTO.setIsTourViewed(Boolean.valueOf(m_userService.getPreferences(userId, NEXPOSE_TOUR).get(NEXPOSE_TOUR)));
            applicationDetailsDTO.setDashboardTourViewed(NSC.getConfig().hasDashboardTourViewed());

            applicationDetailsDTO.setIsInAppTrainingViewed(!m_userService.getPreferences(userId, NEXPOSE_IN_APP_TRAINING).isEmpty());
        }

        // Product notifications; fall back to none if they cannot be loaded
        List productNotifications;
        try
        {
            // Any failure loading notifications is swallowed and the response carries an empty
            // list instead.
            productNotifications = m_productNotificationService.getProductNotifications();
        } catch (Exception e)
        {
            productNotifications = Collections.emptyList();
        }
        applicationDetailsDTO.setNotifications(productNotifications);
        // Defaults to true (nothing new to show) and is set false only when every condition below
        // holds.
        applicationDetailsDTO.setHasLatestNews(true);

        if (userId != null)
        {
            ProductNotificationPreferences notificationPreferences = m_userService.getProductNotificationPreferences(userId);

            Map<String, String> hasSeenNotifications = m_userService.getPreferences(userId, "hasSeenNotifications");
            // News is flagged when the user has no seen-record or one holding "false", wants
            // notifications after login, and notifications exist; an admin on an OEM build who has
            // not viewed the tour is excluded, while non-admins, admins who saw the tour, or
            // non-OEM builds qualify.
            if ((hasSeenNotifications.isEmpty() || hasSeenNotifications.containsValue("false")) &&
                    notificationPreferences.showNotificationsAfterLogin() &&
                    !productNotifications.isEmpty() &&
                    (!applicationDetailsDTO.isAdmin() || applicationDetailsDTO.isTourViewed() || !m_oemConfigProvider.getOEMConfig().isOEM()))
            {
                applicationDetailsDTO.setHasLatestNews(false);
            }
            // The seen flag is saved after the check, so news is flagged on this call but the next
            // call finds "true" and reports no news.
            m_userService.savePreference("hasSeenNotifications", "true");
        }

        // Only reached outside maintenance mode, so the reduced response has no release notes URL.
        applicationDetailsDTO.setReleaseNotesURL(m_productInfoProvider.getReleaseNotesURL());

        return applicationDetailsDTO;
    }

    @RequestMapping(value = "/has-seen-tour", method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public boolean hasSeenTour() throws UserServiceException
    {

        // The ID is fetched twice, once for the null check and again for the save.
        if (m_userIDProvider != null && m_userService != null
                && m_userIDProvider.getID() != null)
        {
            UserID userId = m_userIDProvider.getID();
            Map<String, String> preferences = new HashMap<>();
            preferences.put(NEXPOSE_TOUR, "true");
            m_userService.savePreferences(userId, preferences);
        }

        // Returns true whether or not the preference could be saved.
        return true;
    }

    @RequestMapping(value = "/in-app-training", method = RequestMethod.POST)
    @ResponseBody
    public boolean inAppTraining() throws UserServiceException
    {
        if (m_userIDProvider != null && m_userService != null
                && m_userIDProvider.getID() != null)
        {
            Map<String, String> preferences = new HashMap<>();
            preferences.put(NEXPOSE_IN_APP_TRAINING, "true");
            m_userService.savePreferences(m_userIDProvider.getID(), preferences);
            return true;
        }

        // False means no preference was saved because the provider, service or user ID was
        // missing.
        return false;
    }
}
