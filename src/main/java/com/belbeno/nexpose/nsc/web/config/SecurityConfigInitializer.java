package com.belbeno.nexpose.nsc.web.config;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.SessionTrackingMode;

import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.filter.DelegatingFilterProxy;

/**
 * Registers the servlet filters around Spring Security's chain, in a fixed order.
 */
public class SecurityConfigInitializer implements WebApplicationInitializer {
	public final void onStartup(final ServletContext servletContext) throws ServletException {

		// only the root context gets the filters and cookie session tracking
		if (servletContext.getContextPath().equals("")) {

			// Filters added with isMatchAfter false run in the order they are registered. The
			// order of these three calls is therefore the filter order.
			beforeSpringSecurityFilterChain(servletContext);

			// Cookie-only tracking keeps session ids out of URLs, matching the disabled URL
			// rewriting in SecurityConfig. It must be set during startup; the servlet API rejects
			// it after the context is initialized.
			servletContext.setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE));

			insertSpringSecurityFilterChain(servletContext);

			afterSpringSecurityFilterChain(servletContext);
		}
	}

	/**
	 * Register the filters that have to be ahead of the spring security filter chain.
	 */
	private void beforeSpringSecurityFilterChain(ServletContext servletContext) {
		registerFilter(servletContext, "threadNamingFilter", "/*");
		registerFilter(servletContext, "accessLogFilter", "/*", "/*");
		registerFilter(servletContext, "encodingFilter", "/*");
		registerFilter(servletContext, "responseHeadersFilter", "/*");
		registerFilter(servletContext, "corsFilter", "/*");
	}

	/**
	 * Register the spring defined security filter chain.
	 */
	private void insertSpringSecurityFilterChain(ServletContext servletContext) {
		registerFilter(servletContext, "springSecurityFilterChain", "/*");
	}

	/**
	 * Register the filters that have to be after the spring security filter chain.
	 */
	private void afterSpringSecurityFilterChain(ServletContext servletContext) {
		registerFilter(servletContext, "accessLogAuthenticationFilter", "/*", "/*");
		// These redirects apply only to page requests, not to data or static resources.
		registerFilter(servletContext, "startingRedirectionFilter", "*.html", "*.jsp");
		registerFilter(servletContext, "maintenanceModeRedirectionFilter", "*.html", "*.jsp");
	}

	/**
	 * DelegatingFilterProxy looks up a bean named after the filter, so each name must match a bean
	 * in the context. All four dispatcher types are mapped, so forwards, errors and async
	 * dispatches pass through the filters as well.
	 */
	private void registerFilter(ServletContext servletContext, String name, String... patterns) {
		// patterns are used as given, without the context path prepended
		servletContext.addFilter(name, DelegatingFilterProxy.class).addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD, DispatcherType.ERROR, DispatcherType.ASYNC), false, patterns);
	}
}
