package com.belbeno.spring.rest.error;

import com.belbeno.spring.rest.error.resource.ErrorResource;
import com.belbeno.spring.rest.error.response.ErrorResponseBuilderFactory;
import com.belbeno.spring.rest.error.response.naming.INameResolver;
import com.belbeno.validation.ValidationException;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.TypeMismatchException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.NoHandlerFoundException;

/**
 * Answers the failures of REST requests with error resources: a {@link RESTException} with its
 * status, a failed validation, an unreadable body or a value that does not convert with 400, a
 * path that no handler maps with 404, anything else with 500.
 */
public abstract class RESTExceptionHandler {

    protected final ErrorResponseBuilderFactory m_errorResponseBuilderFactory;
    protected final INameResolver m_nameResolver;

    protected RESTExceptionHandler(ErrorResponseBuilderFactory errorResponseBuilderFactory, INameResolver nameResolver) {
        m_errorResponseBuilderFactory = errorResponseBuilderFactory;
        m_nameResolver = nameResolver;
    }

    @ExceptionHandler(RESTException.class)
    public ResponseEntity<ErrorResource> handleRESTException(HttpServletRequest request, RESTException exception, Locale locale) {
        return m_errorResponseBuilderFactory.build(request, exception, locale).withStatus(exception.getStatus());
    }

    @ExceptionHandler({ValidationException.class, HttpMessageNotReadableException.class, TypeMismatchException.class})
    public ResponseEntity<ErrorResource> handleBadRequest(HttpServletRequest request, Exception exception, Locale locale) {
        return m_errorResponseBuilderFactory.build(request, exception, locale).withStatus(HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(NoHandlerFoundException.class)
    public ResponseEntity<ErrorResource> handleNotFound(HttpServletRequest request, Exception exception, Locale locale) {
        return m_errorResponseBuilderFactory.build(request, exception, locale).withStatus(HttpStatus.NOT_FOUND);
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<ErrorResource> handleException(HttpServletRequest request, Exception exception, Locale locale) {
        return m_errorResponseBuilderFactory.build(request, exception, locale).withStatus(HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
