/*
 * Turns exceptions raised while serving the public API into error responses with chosen HTTP
 * statuses, using the error response builder factory inherited from RESTExceptionHandler. Each
 * handler builds an ErrorResource for the request and locale, adds parameters or headers where the
 * exception carries useful data, and then sets the status. Authentication failures first ask the
 * virtual host whether logins are accepted. A closed client connection is only logged, and no
 * response is built for it.
 */
package com.belbeno.nexpose.nsc.api;

import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nexpose.nsc.http.IVirtualHost;
import com.belbeno.nexpose.usermanage.AmbiguousLoginException;
import com.belbeno.spring.mvc.error.ExceptionResolverFilter;
import com.belbeno.spring.rest.error.RESTExceptionHandler;
import com.belbeno.spring.rest.error.resource.ErrorResource;
import com.belbeno.spring.rest.error.response.ErrorResponseBuilderFactory;
import com.belbeno.spring.rest.error.response.naming.INameResolver;
import com.belbeno.spring.security.AuthenticationServicesNotAvailableException;

import java.io.IOException;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.tomcat.util.http.fileupload.FileUploadBase;
import org.apache.tomcat.util.http.fileupload.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.session.SessionAuthenticationException;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The resolver filter names the /api/3 and /api/experimental patterns, which match the URL strings
 * of the two APIVersion constants.
 */
@Component
@ControllerAdvice
@ExceptionResolverFilter({ "/api/3/**", "/api/experimental/**" })
public class PublicAPIExceptionHandler extends RESTExceptionHandler
{
    @Autowired
    public PublicAPIExceptionHandler(final ErrorResponseBuilderFactory errorResponseBuilderFactory, final INameResolver nameResolver, IVirtualHost virtualHost)
    {
        super(errorResponseBuilderFactory, nameResolver);

        // Fails at construction on a null virtual host, since handleAuthenticationFailure calls it
        // on every authentication error.
        m_virtualHost = Contracts.nonNullValue(virtualHost, "virtual host");
    }

    @ExceptionHandler
    @SuppressWarnings("unused")
    public ResponseEntity<ErrorResource> handlePrivilegeException(HttpServletRequest request, PrivilegeException exception, Locale locale)
    {
        // PrivilegeException is reported as a 404
        return m_errorResponseBuilderFactory.build(request, exception, locale).withStatus(HttpStatus.NOT_FOUND);
    }

    /**
     * A login matched in more than one scope; the possible silo names are returned
     * in the error parameters and in the "Silo" response header.
     */
    @ExceptionHandler(AmbiguousLoginException.class)
    public ResponseEntity<ErrorResource> handleAmbiguousLoginException(HttpServletRequest request, AmbiguousLoginException exception, Locale locale)
    {
        // Collects the ID of every matching login scope, sorts them and joins them with commas.
        // Scopes "b" and "a" give "a, b", so the text does not depend on the order the scopes
        // arrive in.
        String possibleSiloNames = exception.getLoginScopes().stream().map(scope -> scope.getScopeID().getID()).sorted().collect(Collectors.joining(", "));

        return m_errorResponseBuilderFactory.build(request, exception, locale)
            .withParameter("Silo").withParameters(possibleSiloNames)
            .withHeader("Silo", possibleSiloNames)
            .withStatus(HttpStatus.UNAUTHORIZED);
    }

    /**
     * Handle a request whose size exceeds the permitted size.
     */
    @ExceptionHandler(FileUploadBase.SizeException.class)
    @ResponseBody
    public ResponseEntity<ErrorResource> handlePostRequestTooLarge(HttpServletRequest request, FileUploadBase.SizeException exception, Locale locale)
        throws IOException, ServletException
    {
        // Spring picks the handler whose exception type is closest, so size errors land here with
        // 413 rather than in the broader FileUploadException handler below. The parameters are the
        // actual size first, then the permitted size.
        return m_errorResponseBuilderFactory.build(request, exception, locale)
            .withParameters(exception.getActualSize(), exception.getPermittedSize())
            // 413 Payload Too Large
            .withStatus(HttpStatus.PAYLOAD_TOO_LARGE);
    }

    /**
     * Handle an invalid multipart request.
     */
    @ExceptionHandler(FileUploadException.class)
    @ResponseBody
    public ResponseEntity<ErrorResource> handleMultipartInvalid(HttpServletRequest request, FileUploadException exception, Locale locale)
        throws IOException, ServletException
    {
        // Any other upload or multipart parsing failure becomes a plain 400 with no extra
        // parameters.
        return m_errorResponseBuilderFactory.build(request, exception, locale).withStatus(HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(ClientAbortException.class)
    @SuppressWarnings("unused")
    public void handleClientClosedConnection(ClientAbortException ignored, HttpServletRequest request)
    {
        // Nothing is written back because the client has already gone. The URI is logged only at
        // debug level on the access logger.
        LoggerConstants.ACCESS_LOGGER.debug("Client closed connection before request completed for resource {}.", request.getRequestURI());
    }

    @ExceptionHandler({ AuthenticationException.class, SessionAuthenticationException.class })
    @ResponseBody
    public ResponseEntity<ErrorResource> handleAuthenticationFailure(HttpServletRequest request, Throwable t, Locale locale)
        throws ServletException
    {
        // While the virtual host refuses logins, an authentication error is turned into a
        // services-unavailable exception instead of a 401, so an outage is not reported as bad
        // credentials.
        if (!m_virtualHost.isAcceptingLogins())
        {
            // The message ID travels with the thrown exception; this handler does not resolve it.
            final int AbstractFilterChainLifecycle_ServicesUnavailableMessageID = 5000;

            // logins are not being accepted, so show an unavailable message
            throw new AuthenticationServicesNotAvailableException(
                "Authentication services are currently unavailable.",
                AbstractFilterChainLifecycle_ServicesUnavailableMessageID);
        }

        // In the normal case, both listed exception types are answered with 401 and an error
        // resource built from the exception.
        return m_errorResponseBuilderFactory.build(request, t, locale).withStatus(HttpStatus.UNAUTHORIZED);
    }

    // Set once in the constructor and non-null from then on.
    private IVirtualHost m_virtualHost;
}
