/*
 * Maps exceptions thrown by web controllers to HTTP status codes and renders them through one
 * shared error page. Each @ExceptionHandler method picks a status for its exception types and
 * passes it to forwardError. forwardError sets that status, stores the request URI, the status and
 * a localized message as request attributes, then includes /exceptionHandler.jsp to render the
 * body. Spring picks the handler whose declared exception type is closest to the thrown one, so
 * the Throwable handler runs only when no narrower handler matches. The only path that skips the
 * error page is an authenticated user denied access to the login page, who is redirected to the
 * home page instead.
 */
package com.belbeno.nexpose.nsc.web.exception;

import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.http.HTTPException;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nexpose.nsc.http.IVirtualHost;
import com.belbeno.spring.mvc.error.ExceptionMessageSource;
import com.belbeno.spring.mvc.error.ExceptionResolverFilter;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tomcat.util.http.fileupload.FileUploadBase;
import org.springframework.context.MessageSource;
import org.springframework.data.rest.webmvc.ResourceNotFoundException;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.session.SessionAuthenticationException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.mvc.multiaction.NoSuchRequestHandlingMethodException;

/**
 * Converts exceptions into the appropriate HTTP error code in web controller classes.
 */
@ControllerAdvice
@ExceptionResolverFilter({"/**/*.html", "/**/*.jsp"})
public class WebExceptionHandler {
    // Supplies the login and home page paths that the access-denied handler compares against and
    // redirects to.
    private IVirtualHost m_virtualHost;
    // Wraps the injected MessageSource; forwardError asks it for the localized text of each
    // exception.
    private ExceptionMessageSource m_messageSource;

    // Both arguments are null-checked here, so the handlers use the fields without further checks.
    public WebExceptionHandler(IVirtualHost virtualHost, MessageSource messageSource) {
        this.m_virtualHost = Contracts.nonNullValue(virtualHost, "virtual host");
        this.m_messageSource = new ExceptionMessageSource(Contracts.nonNullValue(messageSource, "message source"));
    }

    // Catch-all for any exception with no more specific handler below. It becomes a 500 and is
    // logged with its stack trace, which none of the other handlers do.
    @ExceptionHandler({Throwable.class})
    public void handleException(HttpServletRequest request,
                                HttpServletResponse response,
                                Throwable e,
                                Locale locale) throws IOException, ServletException {
        LoggerConstants.DEFAULT_LOGGER.warn("Encountered an internal server error.", e);
        forwardError(request, response, HttpStatus.INTERNAL_SERVER_ERROR, e, locale);
    }

    // Uses the status code carried by the exception itself, so an HTTPException with code 404
    // renders as NOT_FOUND. HttpStatus.valueOf throws IllegalArgumentException for a code with no
    // matching constant.
    @ExceptionHandler({HTTPException.class})
    public void handleHttpException(HttpServletRequest request,
                                    HttpServletResponse response,
                                    HTTPException e,
                                    Locale locale) throws IOException, ServletException {
        forwardError(request, response, HttpStatus.valueOf(e.statusCode()), e, locale);
    }

    // Malformed or unbindable request input maps to 400 instead of falling through to the 500
    // catch-all.
    @ExceptionHandler({IllegalArgumentException.class, ServletRequestBindingException.class})
    public void handleBadRequest(HttpServletRequest request,
                                 HttpServletResponse response,
                                 Throwable e,
                                 Locale locale) throws IOException, ServletException {
        forwardError(request, response, HttpStatus.BAD_REQUEST, e, locale);
    }

    /**
     * Redirects the request if the user is authenticated and attempts to return to a log-in page.
     */
    @ExceptionHandler({AccessDeniedException.class})
    public void handleAuthenticationFailure(HttpServletRequest request,
                                            HttpServletResponse response,
                                            AccessDeniedException e,
                                            Locale locale) throws IOException, ServletException {
        // Only an authenticated user whose request URI exactly equals the login page is
        // redirected. An anonymous user, or an authenticated one on any other page, gets the 403
        // error page.
        if (SecurityContextHolderFacade.isAuthenticated() && request.getRequestURI().equals(m_virtualHost.getDefaultLoginPage())) {
            // The redirect sets only the Location header and a 302 status and writes no body, so
            // no error page is rendered.
            response.addHeader("Location", m_virtualHost.getDefaultHomePage());
            response.setStatus(HttpServletResponse.SC_FOUND);
        } else {
            forwardError(request, response, HttpStatus.FORBIDDEN, e, locale);
        }
    }

    // Failed or rejected authentication, including session authentication failures, maps to 401.
    // It shares its name with the AccessDeniedException handler; the two are told apart by their
    // parameter types.
    @ExceptionHandler({AuthenticationException.class, SessionAuthenticationException.class})
    public void handleAuthenticationFailure(HttpServletRequest request,
                                            HttpServletResponse response,
                                            Throwable e,
                                            Locale locale) throws IOException, ServletException {
        forwardError(request, response, HttpStatus.UNAUTHORIZED, e, locale);
    }

    // Both unsupported HTTP methods and UnsupportedOperationException thrown by application code
    // map to 405.
    @ExceptionHandler({HttpRequestMethodNotSupportedException.class, UnsupportedOperationException.class})
    public void handleNotSupported(HttpServletRequest request,
                                   HttpServletResponse response,
                                   Throwable e,
                                   Locale locale) throws IOException, ServletException {
        forwardError(request, response, HttpStatus.METHOD_NOT_ALLOWED, e, locale);
    }

    // Missing repository resources and requests with no matching handler or handler method all map
    // to 404.
    @ExceptionHandler({
            ResourceNotFoundException.class,
            NoHandlerFoundException.class,
            NoSuchRequestHandlingMethodException.class
    })
    public void handleNotFound(HttpServletRequest request,
                               HttpServletResponse response,
                               Throwable e,
                               Locale locale) throws IOException, ServletException {
        forwardError(request, response, HttpStatus.NOT_FOUND, e, locale);
    }

    // Upload size limit violations raised by the file upload parser map to 413.
    @ExceptionHandler({FileUploadBase.SizeException.class})
    public void handlePostRequestTooLarge(HttpServletRequest request,
                                          HttpServletResponse response,
                                          FileUploadBase.SizeException e,
                                          Locale locale) throws IOException, ServletException {
        forwardError(request, response, HttpStatus.PAYLOAD_TOO_LARGE, e, locale);
    }

    // Privilege failures map to 403, the same status as access-denied errors, but they always
    // render the error page and never redirect.
    @ExceptionHandler({PrivilegeException.class})
    public void handlePostRequestTooLarge(HttpServletRequest request,
                                          HttpServletResponse response,
                                          PrivilegeException e,
                                          Locale locale) throws IOException, ServletException {
        forwardError(request, response, HttpStatus.FORBIDDEN, e, locale);
    }

    // Every caller in this class passes no extra arguments, so the message is always resolved with
    // an empty argument array.
    private void forwardError(HttpServletRequest request,
                              HttpServletResponse response,
                              HttpStatus errorCode,
                              Throwable throwable,
                              Locale locale, Object... arguments) throws IOException, ServletException {
        // Status and content type are set before the include because a resource included through a
        // RequestDispatcher cannot change the response status or headers.
        response.setStatus(errorCode.value());
        response.setContentType("text/html");
        // These attributes carry the error details to /exceptionHandler.jsp, which runs with this
        // same request object.
        request.setAttribute("errorPage", request.getRequestURI());
        request.setAttribute("errorCode", errorCode);
        request.setAttribute("errorText", m_messageSource.getLocalizedExceptionMessage(throwable, locale, arguments));
        request.getRequestDispatcher("/exceptionHandler.jsp").include(request, response);
    }
}
