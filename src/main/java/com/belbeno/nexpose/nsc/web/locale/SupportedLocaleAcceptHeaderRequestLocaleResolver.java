/*
 * Resolves a request's locale through the parent resolver and returns it only when the
 * LocalizationService reports it as supported; otherwise the result is null.
 */
package com.belbeno.nexpose.nsc.web.locale;

import com.belbeno.contracts.Contracts;
import com.belbeno.multitenant.task.AdminGlobalTask;
import com.belbeno.nex.nsc.locale.LocalizationService;
import com.belbeno.spring.mvc.locale.resolver.RequestConditionAcceptHeaderRequestLocaleResolver;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.mvc.condition.RequestCondition;

public class SupportedLocaleAcceptHeaderRequestLocaleResolver extends RequestConditionAcceptHeaderRequestLocaleResolver
{
    private LocalizationService m_localizationService;

    public SupportedLocaleAcceptHeaderRequestLocaleResolver(final RequestCondition<?> requestCondition, final LocalizationService localizationService)
    {
        super(requestCondition);
        m_localizationService = Contracts.nonNullValue(localizationService, "localization service");
    }

    @Override
    public Locale resolveLocale(final HttpServletRequest request)
    {
        try
        {
            // The parent lookup and the support check both run inside a synchronous
            // AdminGlobalTask, and the task's result becomes the return value.
            return new AdminGlobalTask<>("locale-supported-check", () -> {
                Locale originalLocale = super.resolveLocale(request);
                // A null parent result short-circuits before localeSupported is called, so the
                // service never receives null.
                return originalLocale != null && m_localizationService.localeSupported(originalLocale) ? originalLocale : null;
            }).runSynchronously();
        }
        catch (Throwable e)
        {
            // Any failure, including errors thrown by the task, is reported as no locale instead
            // of being propagated.
            return null;
        }
    }
}
