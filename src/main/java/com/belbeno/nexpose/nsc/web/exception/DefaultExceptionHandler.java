/*
 * Turns exceptions raised during request handling into an HTML error page with a chosen HTTP
 * status. Spring's standard resolution runs first and reaches the overridden per-type hooks, each
 * of which maps one MVC exception to a status. Exceptions the superclass leaves unresolved are
 * sorted by type in doResolveException. Every error path except client disconnects ends in
 * handleException, which sets the status, stores the URI, code and localized message as request
 * attributes and includes /exceptionHandler.jsp. Client disconnects only log at debug level. An
 * empty ModelAndView is returned to mark the exception as handled.
 */
package com.belbeno.nexpose.nsc.web.exception;

import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.spring.mvc.error.ExceptionMessageSource;
import com.belbeno.spring.security.csrf.CSRFTokenMissingException;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.ConversionNotSupportedException;
import org.springframework.beans.TypeMismatchException;
import org.springframework.context.MessageSource;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.csrf.CsrfException;
import org.springframework.validation.BindException;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingPathVariableException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.multipart.support.MissingServletRequestPartException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;
import org.springframework.web.servlet.mvc.multiaction.NoSuchRequestHandlingMethodException;
import org.springframework.web.servlet.mvc.support.DefaultHandlerExceptionResolver;

/**
 * Exception handler enabling custom handling of exceptions encountered by the application.
 */
@Order(Ordered.LOWEST_PRECEDENCE)
public class DefaultExceptionHandler extends DefaultHandlerExceptionResolver {
  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultExceptionHandler.class);

  /**
   * Supplies the request locale for the localized error text; this field and the message source
   * are set once in the constructor and are never null.
   */
  private SessionLocaleResolver m_localeResolver;
  private ExceptionMessageSource m_messageSource;

  /**
   * Sole constructor for this class.
   * 
   * @param localeResolver The locale resolver used to find the locale associated with the user
   *        making the request.
   * @param messageSource The message source providing the localized exception messages.
   */
  public DefaultExceptionHandler(SessionLocaleResolver localeResolver, MessageSource messageSource) {
    // Null arguments are rejected here, so handleException never meets a missing resolver or
    // message source.
    m_localeResolver = Contracts.nonNullValue(localeResolver, "locale resolver");
    // Wrapped in ExceptionMessageSource, whose getLocalizedExceptionMessage is called by
    // handleException with the exception, locale and message arguments.
    m_messageSource = new ExceptionMessageSource(Contracts.nonNullValue(messageSource, "message source"));
  }

  @Override
  protected ModelAndView doResolveException(HttpServletRequest request,
      HttpServletResponse response, Object handler, Exception exception) {
    
    // The superclass gets the first chance, which routes known Spring MVC exceptions to the handle
    // overrides below.
    ModelAndView view = super.doResolveException(request, response, handler, exception);
    // null means the superclass did not recognize the exception; the type tests below then apply
    // in order, and the first match wins.
    if (view == null) {
      try {
        if (exception instanceof ClientAbortException) {
          view = handleClientAbortException((ClientAbortException) exception, request, response, handler);
        } else if (exception instanceof EOFException) {
          view = handleEOFException((EOFException) exception, request, response, handler);
        } else if (exception instanceof CsrfException) {
          view = handleCSRFException((CsrfException) exception, request, response, handler);
        } else  if (exception instanceof AccessDeniedException || exception instanceof PrivilegeException) {
          // Both a Spring Security denial and the application's privilege failure produce 403. For
          // example, an AccessDeniedException from a controller is unknown to the superclass,
          // yields null above, and ends here.
          view = handleException(request, response, exception, HttpStatus.FORBIDDEN);
        } else if (exception instanceof AuthenticationException) {
          view = handleException(request, response, exception, HttpStatus.UNAUTHORIZED);
        } else if (exception instanceof FileNotFoundException) {
          view = handleException(request, response, exception, HttpStatus.NOT_FOUND);
        } else {
          // Any remaining type becomes 500, which handleException also logs at warn level with its
          // stack trace.
          view = handleException(request, response, exception, HttpStatus.INTERNAL_SERVER_ERROR);
        }
      } catch (IOException e) {
        // If rendering the error page fails, view stays null and the exception is left unresolved
        // for any later resolver or the container.
        LOGGER.warn("Failed to resolve exception from handler {}.", handler, exception);
      } 
    }
    return view;
  }
  
  /**
   * Each override from here on replaces the superclass's plain sendError response with the shared
   * error page, using the status passed in its call; a missing request parameter, for example,
   * yields 400.
   */
  @Override
  protected ModelAndView handleNoSuchRequestHandlingMethod(NoSuchRequestHandlingMethodException ex,
      HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
    return handleException(request, response, ex, HttpStatus.NOT_FOUND);
  }

  @Override
  protected ModelAndView handleHttpRequestMethodNotSupported(HttpRequestMethodNotSupportedException ex, 
      HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
    return handleException(request, response, ex, HttpStatus.METHOD_NOT_ALLOWED);
  }

  @Override
  protected ModelAndView handleHttpMediaTypeNotSupported(HttpMediaTypeNotSupportedException ex,
      HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
    // The request's Content-Type is passed as a message argument so the localized text can name
    // the rejected media type.
    return handleException(request, response, ex, HttpStatus.UNSUPPORTED_MEDIA_TYPE, request.getContentType());
  }
  
  @Override
  protected ModelAndView handleHttpMediaTypeNotAcceptable(HttpMediaTypeNotAcceptableException ex,
      HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
    return handleException(request, response, ex, HttpStatus.NOT_ACCEPTABLE);
  }
  
  @Override
  protected ModelAndView handleMissingPathVariable(MissingPathVariableException ex,
      HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
    // Reported as a server error, so it is logged, because the handler and its mapping disagree
    // rather than the client sending bad input.
    return handleException(request, response, ex, HttpStatus.INTERNAL_SERVER_ERROR);
  }
  
  @Override
  protected ModelAndView handleMissingServletRequestParameter(MissingServletRequestParameterException ex,
      HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
    return handleException(request, response, ex, HttpStatus.BAD_REQUEST);
  }
  
  @Override
  protected ModelAndView handleServletRequestBindingException(ServletRequestBindingException ex,
      HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
    return handleException(request, response, ex, HttpStatus.INTERNAL_SERVER_ERROR);
  }
  
  @Override
  protected ModelAndView handleConversionNotSupported(ConversionNotSupportedException ex,
      HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
    return handleException(request, response, ex, HttpStatus.INTERNAL_SERVER_ERROR);
  }
  
  @Override
  protected ModelAndView handleTypeMismatch(TypeMismatchException ex, HttpServletRequest request, 
      HttpServletResponse response, Object handler) throws IOException {
    return handleException(request, response, ex, HttpStatus.BAD_REQUEST);
  }
  
  @Override
  protected ModelAndView handleHttpMessageNotReadable(HttpMessageNotReadableException ex,
      HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
    return handleException(request, response, ex, HttpStatus.BAD_REQUEST);
  }
  
  @Override
  protected ModelAndView handleHttpMessageNotWritable(HttpMessageNotWritableException ex,
      HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
    return handleException(request, response, ex, HttpStatus.INTERNAL_SERVER_ERROR);
  }
  
  @Override
  protected ModelAndView handleMethodArgumentNotValidException(MethodArgumentNotValidException ex,
      HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
    return handleException(request, response, ex, HttpStatus.BAD_REQUEST);
  }
  
  @Override
  protected ModelAndView handleMissingServletRequestPartException(MissingServletRequestPartException ex,
      HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
    return handleException(request, response, ex, HttpStatus.BAD_REQUEST);
  }
  
  @Override
  protected ModelAndView handleBindException(BindException ex, HttpServletRequest request,
      HttpServletResponse response, Object handler) throws IOException {
    return handleException(request, response, ex, HttpStatus.BAD_REQUEST);
  }

  @Override
  protected ModelAndView handleNoHandlerFoundException(NoHandlerFoundException ex,
      HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
    // This exception is thrown only because the dispatcher is configured with
    // throwExceptionIfNoHandlerFound; an unmapped URL gets a 404 page here.
    return handleException(request, response, ex, HttpStatus.NOT_FOUND);
  }
  
  /**
   * The client has gone, so nothing is written. Only a debug line is logged, and the empty view
   * still marks the exception handled.
   */
  protected ModelAndView handleClientAbortException(ClientAbortException ex,
      HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
    // This exception occurs if the client terminates the connection.
    LoggerConstants.DEFAULT_LOGGER.debug("Client closed connection before request completed for resource {}.", request.getRequestURI());
    return new ModelAndView();
  }
  
  /**
   * Treated like a client abort: debug log with the URI, no status change and no body.
   */
  protected ModelAndView handleEOFException(EOFException ex, HttpServletRequest request,
      HttpServletResponse response, Object handler) throws IOException {
    // This exception occurs if the client terminates the connection prematurely.
    LoggerConstants.DEFAULT_LOGGER.debug("Client closed connection before request completed for resource {}.", request.getRequestURI());
    return new ModelAndView();
  }
  
  protected ModelAndView handleCSRFException(CsrfException ex, HttpServletRequest request, 
      HttpServletResponse response, Object handler) throws IOException {
    // A missing-token failure adds its token type and parameter name as message arguments; every
    // CSRF failure gets 401 either way.
    if (ex instanceof CSRFTokenMissingException) {
      CSRFTokenMissingException ex2 = (CSRFTokenMissingException) ex;
      return handleException(request, response, ex, HttpStatus.UNAUTHORIZED, ex2.getTokenType(), ex2.getParameterName());
    } else {
      return handleException(request, response, ex, HttpStatus.UNAUTHORIZED);
    }
  }

  /**
   * Shared renderer; p carries optional arguments for the localized message. For example, a
   * TypeMismatchException on /site?id=x gives status 400, errorCode 400, errorPage "/site" (the
   * query string is excluded) and no warn log.
   */
  private ModelAndView handleException(HttpServletRequest request, HttpServletResponse response, 
      Exception ex, HttpStatus status, Object... p) throws IOException {
    
    // Only 5xx statuses are logged with the exception; client errors such as 400 or 404 are
    // rendered without a log entry.
    if (status.is5xxServerError()) {
      LoggerConstants.DEFAULT_LOGGER.warn("Encountered an internal server error.", ex);
    }
    
    response.setStatus(status.value());
    response.setContentType(MediaType.TEXT_HTML_VALUE);
    
    // Exposed as request attributes for the included page to display.
    request.setAttribute("errorPage", request.getRequestURI());
    request.setAttribute("errorCode", status.value());
    request.setAttribute("errorText", m_messageSource.getLocalizedExceptionMessage(
          ex, m_localeResolver.resolveLocale(request), p));

    // An include is used rather than a forward: the servlet spec ignores status and header changes
    // from included content, so the status and content type set above stay in force.
    try {
      request.getRequestDispatcher("/exceptionHandler.jsp").include(request, response);
    } catch (ServletException e) {
      // Wrapped as IOException to fit the handler signatures; doResolveException then logs it and
      // returns null.
      throw new IOException("Failed to include exception handler content in response.", e);
    }

    // An empty ModelAndView tells the dispatcher the response is already written and no view
    // should be rendered.
    return new ModelAndView();
  }
}
