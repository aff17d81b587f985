package com.belbeno.spring.mvc.locale;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * Resolves the locale from the session; without one there, from the header resolver, else the
 * default locale.
 */
public class SessionAndHeaderLocaleResolver extends SessionLocaleResolver {

    private final LocaleResolver m_headerResolver;

    public SessionAndHeaderLocaleResolver(Locale defaultLocale, LocaleResolver headerResolver) {
        setDefaultLocale(defaultLocale);
        m_headerResolver = headerResolver;
    }

    @Override
    protected Locale determineDefaultLocale(HttpServletRequest request) {
        Locale locale = m_headerResolver.resolveLocale(request);
        return locale != null ? locale : super.determineDefaultLocale(request);
    }
}
