/*
 * Declares the web tier's servlet filters as Spring beans, each registered under a public constant
 * name so other configuration can refer to it by string. The two redirection filters share the
 * injected virtual host, and the access-log filter gets the injected session anonymizer. The
 * response headers depend on a property checked when the bean is built. Cross-origin access is
 * configured only for session data paths. The order in which the filters run is not set here.
 */
package com.belbeno.nexpose.nsc.web.config;

import com.belbeno.lang.Collections;
import com.belbeno.lang.Properties;
import com.belbeno.nexpose.nsc.http.IVirtualHost;
import com.belbeno.nexpose.nsc.web.filter.MaintenanceModeRedirectionFilter;
import com.belbeno.nexpose.nsc.web.filter.StartingRedirectionFilter;
import com.belbeno.nexpose.nsc.web.filter.ThreadNamingFilter;
import com.belbeno.nexpose.nsc.web.filter.access.AccessLogContextAuthenticationFilter;
import com.belbeno.nexpose.nsc.web.filter.access.AccessLogFilter;
import com.belbeno.nexpose.nsc.web.security.SessionAnonymizer;
import com.belbeno.spring.mvc.filter.ResponseHeadersFilter;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.filter.CorsFilter;

/**
 * Spring configuration of servlet filters
 */
@Configuration
@Import(SecurityConfig.class)
public class FilterConfig {

    /**
     * These values are the registered bean names, so changing one renames the bean for every
     * lookup that uses the string.
     */
    public static final String THREAD_NAMING_FILTER_BEAN_NAME = "threadNamingFilter";
    public static final String ENCODING_FILTER_BEAN_NAME = "encodingFilter";
    public static final String RESPONSE_HEADERS_FILTER_BEAN_NAME = "responseHeadersFilter";
    public static final String MAINTENANCE_MODE_REDIRECTION_FILTER_BEAN_NAME = "maintenanceModeRedirectionFilter";
    public static final String STARTING_REDIRECTION_FILTER_BEAN_NAME = "startingRedirectionFilter";
    public static final String ACCESS_LOG_FILTER_BEAN_NAME = "accessLogFilter";
    public static final String ACCESS_LOG_AUTHENTICATION_FILTER_BEAN_NAME = "accessLogAuthenticationFilter";
    public static final String CORS_FILTER_BEAN_NAME = "corsFilter";

    /**
     * These fields are injected into this configuration instance, and the bean methods below read
     * them only once Spring has populated them.
     */
    @Autowired
    private IVirtualHost m_virtualHost;
    @Autowired
    private SessionAnonymizer m_sessionAnonymizer;

    /**
     * Filter naming threads according to what is being done on the thread.
     */
    @Bean(name = THREAD_NAMING_FILTER_BEAN_NAME)
    public ThreadNamingFilter threadNamingFilter() {
        return new ThreadNamingFilter();
    }

    /**
     * Ensure that the character encoding for requests will be UTF-8.
     */
    @Bean(name = ENCODING_FILTER_BEAN_NAME)
    public CharacterEncodingFilter encodingFilter() {
        final CharacterEncodingFilter characterEncodingFilter = new CharacterEncodingFilter();
        characterEncodingFilter.setEncoding("UTF-8");
        // Forcing the encoding also overrides a charset that the request already declares, not
        // only requests that declare none.
        characterEncodingFilter.setForceEncoding(true);
        return characterEncodingFilter;
    }

    /**
     * Filter to add response headers
     */
    @Bean(name = RESPONSE_HEADERS_FILTER_BEAN_NAME)
    public ResponseHeadersFilter responseHeadersFilter() {
        // This map of header name to value goes to ResponseHeadersFilter. X-UA-Compatible is
        // always included, while X-Frame-Options depends on the property below.
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-UA-Compatible", "IE=edge,chrome=1");

        /*
         * Add the X-Frame-Options header unless the property disables it.
         */
        if (!Properties.isPropertyEnabled("com.belbeno.nexpose.nsc.web.xframe.sameorigin.disabled")) {
            // The property is read once, when this singleton bean is built, so a later change to
            // it takes effect only after the context is rebuilt.
            headers.put("X-Frame-Options", "SAMEORIGIN");
        }
        return new ResponseHeadersFilter(headers);
    }

    /**
     * Filter that will redirect to a maintenance page when the app is in maintenance mode.
     */
    @Bean(name = MAINTENANCE_MODE_REDIRECTION_FILTER_BEAN_NAME)
    public MaintenanceModeRedirectionFilter maintenanceModeRedirectionFilter() {
        // The maintenance and startup redirection filters both receive the same injected virtual
        // host instance.
        return new MaintenanceModeRedirectionFilter(m_virtualHost);
    }

    /**
     * Redirection filter used while the product is starting up
     */
    @Bean(name = STARTING_REDIRECTION_FILTER_BEAN_NAME)
    public StartingRedirectionFilter startingRedirectionFilter() {
        return new StartingRedirectionFilter(m_virtualHost);
    }

    @Bean(name = ACCESS_LOG_FILTER_BEAN_NAME)
    public AccessLogFilter accessLogFilter() {
        // The access-log filter is built around the field-injected session anonymizer.
        return new AccessLogFilter(m_sessionAnonymizer);
    }

    /**
     * Filter to add authentication details to the access logging context.
     */
    @Bean(name = ACCESS_LOG_AUTHENTICATION_FILTER_BEAN_NAME)
    public AccessLogContextAuthenticationFilter securityContextAccessLogFilter() {
        // The method name differs from the registered bean name, so lookups by name must use
        // ACCESS_LOG_AUTHENTICATION_FILTER_BEAN_NAME.
        return new AccessLogContextAuthenticationFilter();
    }

    @Bean(name = CORS_FILTER_BEAN_NAME)
    public CorsFilter corsFilter() {
        final CorsConfiguration corsConfiguration = new CorsConfiguration();
        // Under the CORS standard, credentials cannot be combined with a wildcard origin, which is
        // why the allowed origins are listed explicitly.
        corsConfiguration.setAllowCredentials(true);
        corsConfiguration.setAllowedOrigins(Collections.listOf("https://eu.cloud-portal.example",
                "https://cloud-portal.example"));
        // Only these request headers, including the custom session header, are accepted. A
        // cross-origin request that sends any other custom header fails the preflight check.
        corsConfiguration.setAllowedHeaders(Collections.listOf("nexposeCCSessionID",
                "Content-Type",
                "X-Requested-With",
                "accept",
                "Origin",
                "Access-Control-Request-Method",
                "Access-Control-Request-Headers"));
        // Every HTTP method is permitted for the listed origins.
        corsConfiguration.addAllowedMethod("*");
        final UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        // The pattern covers /data/session and everything beneath it. Other paths get no CORS
        // headers from this filter, so browsers refuse cross-origin reads of them.
        source.registerCorsConfiguration("/data/session/**", corsConfiguration);
        return new CorsFilter(source);
    }
}
