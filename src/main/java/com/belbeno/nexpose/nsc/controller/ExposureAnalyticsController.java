/*
 * Handles the console's Exposure Analytics endpoints under /ea: registering and deregistering with
 * a chosen region, refreshing and publishing SAML identity-provider metadata, IdP logout, listing
 * regions, and an IdP-initiated sign-on that builds a SAML response from the current user and
 * forwards to a template page. Registration first asks CloudConnectivityService for clock skew and
 * failed connections, and it calls the registration service only when neither reports a problem.
 * Collaborators are injected through the setters, and the constructor prepares the parser pool and
 * the RestTemplate converters. An IllegalStateException thrown by a handler here, such as the
 * expired-license check, is turned into a 403 error forward by handleException.
 */
package com.belbeno.nexpose.nsc.controller;

import com.belbeno.contracts.Contracts;
import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.silo.SiloAccessConfig;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.nsc.NSCConfig;
import com.belbeno.nexpose.nsc.exposure.analytics.CloudConnectivityService;
import com.belbeno.nexpose.nsc.exposure.analytics.ExposureAnalyticsRegion;
import com.belbeno.nexpose.nsc.exposure.analytics.ExposureAnalyticsService;
import com.belbeno.nexpose.nsc.exposure.analytics.ExposureAnalyticsUrlManager;
import com.belbeno.saml.IdpService;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.xml.parse.StaticBasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.client.RestTemplate;

@PrivateAPI
public class ExposureAnalyticsController extends BaseTableController
{

    private static final Logger LOGGER = LoggerFactory.getLogger(ExposureAnalyticsController.class);

    private NSCConfig m_nscConfig;
    private ISiloIDProvider m_siloIdProvider;
    private ExposureAnalyticsService m_exposureAnalyticsService;
    private IdpService m_idpService;
    /**
     * Initialized once in the constructor, so construction fails with XMLParserException if
     * initialization fails.
     */
    private StaticBasicParserPool parserPool = new StaticBasicParserPool();
    /**
     * The constructor replaces its default message converters with a fixed list of four.
     */
    private RestTemplate restTemplate = new RestTemplate();
    private IRequestUserProvider m_userProvider;
    private ExposureAnalyticsUrlManager m_exposureAnalyticsUrlManager;
    private CloudConnectivityService m_cloudConnectivityService;
    private ILocaleProvider m_localeProvider;

    /**
     * Upper bound on the absolute value returned by checkTimeDifference; for example 30000 or
     * -30000 passes, while 30001 or -45000 adds ERROR_MESSAGE to the registration result.
     */
    public static final int MAX_TIME_DIFFERENCE = 30000;
    /**
     * Token placed first in the registration result when the clock check fails, ahead of any
     * connectivity failures.
     */
    public static final String ERROR_MESSAGE = "time_error";

    public void setNscConfig(NSCConfig nscConfig)
    {
        this.m_nscConfig = Contracts.nonNullValue(nscConfig, "nscConfig");
    }

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
    {
        this.m_siloIdProvider = Contracts.nonNullValue(siloIDProvider, "siloID provider");
    }

    public void setRequestUserProvider(IRequestUserProvider userProvider)
    {
        this.m_userProvider = Contracts.nonNullValue(userProvider, "user provider");
    }

    public void setIdpService(IdpService idpService)
    {
        this.m_idpService = Contracts.nonNullValue(idpService, "IDP service");
    }

    public void setExposureAnalyticsService(ExposureAnalyticsService exposureAnalyticsService)
    {
        this.m_exposureAnalyticsService = Contracts.nonNullValue(exposureAnalyticsService,
            "exposure analytics service");
    }

    /**
     * No non-null contract here, unlike the setters above; the URL manager is read only when
     * building the SAML relay URL in idpInitiatedRedirectToEA.
     */
    public void setExposureAnalyticsUrlManager(ExposureAnalyticsUrlManager exposureAnalyticsUrlManager)
    {
        this.m_exposureAnalyticsUrlManager = exposureAnalyticsUrlManager;
    }

    public void setCloudConnectivityService(CloudConnectivityService cloudConnectivityService)
    {
        this.m_cloudConnectivityService = cloudConnectivityService;
    }

    public void setLocaleProvider(ILocaleProvider localeProvider)
    {
        // The locale provider is read only to localize the expired-license message.
        this.m_localeProvider = localeProvider;
    }

    /**
     * RestTemplate uses the first converter that can handle a type, so the order matters: JSON,
     * then bytes, then form data, then plain strings.
     */
    public ExposureAnalyticsController() throws XMLParserException
    {
        this.parserPool.initialize();
        MappingJackson2HttpMessageConverter jsonConverter = new MappingJackson2HttpMessageConverter();
        ByteArrayHttpMessageConverter byteConverter = new ByteArrayHttpMessageConverter();
        List<MediaType> mediaTypes = new ArrayList<>();
        mediaTypes.add(new MediaType("application", "samlmetadata+xml"));
        // Replaces the byte converter's default media types, so it reads and writes byte arrays
        // only as application/samlmetadata+xml.
        byteConverter.setSupportedMediaTypes(mediaTypes);
        FormHttpMessageConverter formConverter = new FormHttpMessageConverter();
        StringHttpMessageConverter stringConverter = new StringHttpMessageConverter();
        List<HttpMessageConverter<?>> converters = new ArrayList<>();
        converters.add(jsonConverter);
        converters.add(byteConverter);
        converters.add(formConverter);
        converters.add(stringConverter);
        this.restTemplate.setMessageConverters(converters);
    }

    /**
     * Returns null, which gives an empty 200 body, when registration ran without error. Otherwise
     * it returns the failures collected so far, and an empty list means an exception was caught
     * before any failure was recorded. The optional body may be null and is passed on unchanged.
     */
    @RequestMapping(value = "/ea/register", method = RequestMethod.POST, produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public List<String> registerWithSp(@RequestParam("region") ExposureAnalyticsRegion region,
        @RequestBody(required = false) String cookieHeader) throws Exception
    {
        List<String> result = new ArrayList<>();
        try
        {
            // A null difference skips the clock check.
            Long timeDifference = m_cloudConnectivityService.checkTimeDifference(region);
            if (timeDifference != null && Math.abs(timeDifference) > MAX_TIME_DIFFERENCE)
            {
                result.add(ERROR_MESSAGE);
                LOGGER.warn("Nexpose console time and EA time does not match: {}", timeDifference);
            }
            // Connectivity is checked even after a clock failure, so the caller sees every problem
            // at once; for example, a skew of 45000 plus one failed connection yields two entries.
            result.addAll(m_cloudConnectivityService.checkConnectivity(region));
            // Any entry blocks registration, including the clock token on its own.
            if (!result.isEmpty())
            {
                LOGGER.warn("Failed connections: {}", result);
            }
            else
            {
                // Registration runs only with an empty result, and the null return tells the
                // caller it succeeded.
                m_exposureAnalyticsService.registerWithExposureAnalytics(region, cookieHeader);
                return null;
            }
        }
        catch (Exception e)
        {
            // Exceptions from any step are logged and swallowed, so the endpoint still answers 200
            // with the partial result.
            LOGGER.warn("Failed to register:", e);
        }
        return result;
    }

    /**
     * Service exceptions propagate to Spring, and an IllegalStateException is handled by
     * handleException below.
     */
    @RequestMapping(value = "/ea/deregister", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    public void deregisterWithSp() throws Exception
    {
        m_exposureAnalyticsService.deregisterWithExposureAnalytics();
    }

    @RequestMapping(value = "/ea/refresh", method = RequestMethod.POST)
    public void refreshIdpMetadata() throws Exception
    {
        m_exposureAnalyticsService.refreshIdpMetadata();
    }

    @RequestMapping(value = "/ea/idp/metadata", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = "text/xml")
    @ResponseBody
    public String idpMetadata() throws org.opensaml.xml.security.SecurityException
    {
        return m_idpService.getIdpMetadata().getMetadata();
    }

    @RequestMapping(value = "/ea/logout", method = {RequestMethod.GET, RequestMethod.HEAD})
    public void logout(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // request.getSession() creates a session if the request has none, so the IdP logout always
        // receives a session object.
        m_idpService.executeIdpLogout(request, response, request.getUserPrincipal(), request.getSession());
    }

    /**
     * Builds an IdP-initiated SAML sign-on; the returned view name resolves to a page template
     * that reads the three request attributes set at the end.
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/ea/redirect.jsp", method = {RequestMethod.GET, RequestMethod.HEAD})
    public String idpInitiatedRedirectToEA(@RequestParam("page") String page, HttpServletRequest request,
        HttpServletResponse response) throws Exception
    {
        // Checked before any user data is read. The exception carries the localized message and
        // becomes a 403 through handleException.
        if (m_exposureAnalyticsService.isLicenseExpired()) {
            throw new IllegalStateException(
                    m_messageSource.getMessage("ea.redirect.license.expired",
                            null,  m_localeProvider.getLocale()
                    )
            );
        }
        HashMap attributes = new HashMap<>();
        User user = m_userProvider.getUser();
        SiloID siloID = m_siloIdProvider.getID();
        // Role and group/site access come from the user's access config for the current silo.
        SiloAccessConfig accessConfig = m_userService.getSiloAccessConfig(user.toAppUser(), siloID);
        attributes.put("ROLES", accessConfig.getRoleName().getID());
        // FullName and Email are sent only when present, and nex-admin-priv only for admins;
        // otherwise these keys are absent.
        if (user.getFullName() != null)
        {
            attributes.put("FullName", user.getFullName());
        }
        if (user.getEmail() != null)
        {
            attributes.put("Email", user.getEmail());
        }
        if (user.getAdminPriv())
        {
            attributes.put("nex-admin-priv", "true");
        }
        attributes.put("locale", m_userService.getUserLocale().toString());
        attributes.put("nex-silo", m_siloIdProvider.getID().getID());
        attributes.put("nex-console-id", m_nscConfig.getConsoleUuid());
        attributes.put("nex-user-id", Integer.toString(user.getUserID()));
        attributes.put("nex-theme", m_userService.getUserThemeType(user.getID()).name());
        attributes.put("product-edition", FeatureSet.getFeatureSet().getEdition());
        // "true" only when the config grants both all groups and all sites; for example, all sites
        // but not all groups gives "false".
        attributes.put("nex-full-access", Boolean.toString(accessConfig.isAllGroups() && accessConfig.isAllSites()));
        // The response is addressed to the first registered service provider, and the same entity
        // ID picks the consumer URL below, so both refer to one provider.
        String entityId = m_idpService.getFirstRegisteredSpEntityId();
        String samlResponse = m_idpService.buildIdpSamlResponse(entityId, request.getSession(),
            request.getUserPrincipal(), attributes);
        request.setAttribute("spAssertionConsumerUrl", m_idpService.getAssertionConsumerUrl(entityId));
        request.setAttribute("samlResponse", samlResponse);
        // The URL manager turns the page parameter into the SAML relay URL.
        request.setAttribute("samlRelay", m_exposureAnalyticsUrlManager.getSamlRelayUrl(page));
        return "/admin/global/idp-init-template";
    }

    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "/ea/regions", method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public List<String> getExposureAnalyticsRegions()
    {
        // Each constant's toString, in declaration order.
        return Stream.of(ExposureAnalyticsRegion.values()).map(ExposureAnalyticsRegion::toString).collect(Collectors.toList());
    }

    /**
     * Logs the message and forwards to the error page with 403, so an expired license ends here
     * with its localized text.
     */
    @ExceptionHandler(IllegalStateException.class)
    public void handleException(IllegalStateException e, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        LOGGER.warn(e.getMessage());
        forwardError(request, response, HttpStatus.FORBIDDEN, e, e.getMessage());
    }
}
