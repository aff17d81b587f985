/*
 * Keeps seven web-layer collaborators in static fields so that code outside dependency injection
 * can reach them through static getters. They cover security and session handling, request
 * mappings, caching and localized resources. Each setter is an instance method that writes the
 * shared static field and returns this, so one instance can be chained to fill them all, and every
 * instance sees the same values. Getters return null until the matching setter has run, so
 * population must happen before any consumer reads them.
 */
package com.belbeno.nexpose.nsc.legacy;

import com.belbeno.nex.container.tomcat.session.TomcatSessionRegistry;
import com.belbeno.nexpose.nsc.i18n.LocalizedResourceLoader;
import com.belbeno.nexpose.nsc.web.cache.WebCache;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Final, and all state is static; creating instances only serves the chained setters.
 */
public final class MVCAvoidUsingMeBeanProvider {
    /**
     * Static fields are shared by every instance and every static getter call within the class's
     * loader.
     */
    private static SessionAuthenticationStrategy ms_sessionAuthenticationStrategy;
    private static SecurityContextRepository ms_securityContextRepository;
    private static AuthenticationProvider ms_authenticationProvider;
    private static TomcatSessionRegistry ms_sessionRegistry;
    private static RequestMappingHandlerMapping ms_requestMappingHandlerMapping;
    private static WebCache ms_webCache;
    private static LocalizedResourceLoader ms_localizedResourceLoader;

    public static SessionAuthenticationStrategy getSessionAuthenticationStrategy() {
        return ms_sessionAuthenticationStrategy;
    }

    /**
     * Assigning through an instance still overwrites the value seen by all callers; a later call
     * replaces an earlier one.
     */
    public MVCAvoidUsingMeBeanProvider setSessionAuthenticationStrategy(SessionAuthenticationStrategy sessionAuthenticationStrategy) {
        ms_sessionAuthenticationStrategy = sessionAuthenticationStrategy;
        return this;
    }

    public static SecurityContextRepository getSecurityContextRepository() {
        return ms_securityContextRepository;
    }

    public MVCAvoidUsingMeBeanProvider setSecurityContextRepository(SecurityContextRepository securityContextRepository) {
        ms_securityContextRepository = securityContextRepository;
        return this;
    }

    public static AuthenticationProvider getAuthenticationProvider() {
        return ms_authenticationProvider;
    }

    public MVCAvoidUsingMeBeanProvider setAuthenticationProvider (AuthenticationProvider authenticationProvider) {
        ms_authenticationProvider = authenticationProvider;
        return this;
    }

    public static TomcatSessionRegistry getSessionRegistry() {
        return ms_sessionRegistry;
    }

    public MVCAvoidUsingMeBeanProvider setSessionRegistry (TomcatSessionRegistry sessionRegistry) {
        ms_sessionRegistry = sessionRegistry;
        return this;
    }

    public static RequestMappingHandlerMapping getRequestMappingHandlerMapping() {
        return ms_requestMappingHandlerMapping;
    }

    public MVCAvoidUsingMeBeanProvider setRequestMappingHandlerMapping (RequestMappingHandlerMapping requestMappingHandlerMapping) {
        ms_requestMappingHandlerMapping = requestMappingHandlerMapping;
        return this;
    }

    public static WebCache getWebCache() {
        return ms_webCache;
    }

    public MVCAvoidUsingMeBeanProvider setWebCache (WebCache webCache) {
        ms_webCache = webCache;
        return this;
    }

    public static LocalizedResourceLoader getLocalizedResourceLoader() {
        return ms_localizedResourceLoader;
    }

    /**
     * Returning this lets a chain end here or continue in any order, since no setter depends on
     * another.
     */
    public MVCAvoidUsingMeBeanProvider setLocalizedResourceLoader (LocalizedResourceLoader localizedResourceLoader) {
        ms_localizedResourceLoader = localizedResourceLoader;
        return this;
    }
}
