/*
 * Logs at warn level each request whose handler finished with an exception, with the request URI,
 * the handler and the exception's stack trace. It never blocks or alters a request.
 */
package com.belbeno.nexpose.nsc.web.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static com.belbeno.logging.LogContext.context;
import static com.belbeno.logging.LogMessageBuilder.log;

public class LoggingInterceptor implements HandlerInterceptor
{
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception
    {
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {}

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception
    {
        // A null exception produces no entry, so requests that end normally add nothing here.
        if (ex != null)
        {
            DEFAULT_LOGGER.warn(log("Encountered error handling request.").with(context("URI", request.getRequestURI()), context("Handler", handler)), ex);
        }
    }
}
