package com.belbeno.spring.rest.error.response;

import com.belbeno.spring.mvc.error.ExceptionMessageSource;
import com.belbeno.spring.rest.error.resource.ErrorResource;
import com.belbeno.spring.rest.error.response.naming.INameResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.hateoas.Link;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Builds the error responses of REST requests: the localized message of the exception, with the
 * parameters, headers and status that the handler adds.
 */
public class ErrorResponseBuilderFactory {

    private final ExceptionMessageSource m_messageSource;
    private final INameResolver m_nameResolver;

    public ErrorResponseBuilderFactory(MessageSource messageSource, INameResolver nameResolver) {
        m_messageSource = new ExceptionMessageSource(messageSource);
        m_nameResolver = nameResolver;
    }

    public ErrorResponseBuilder build(HttpServletRequest request, Throwable exception, Locale locale) {
        return new ErrorResponseBuilder(request, exception, locale);
    }

    /**
     * Builds one error response.
     */
    public class ErrorResponseBuilder {

        private final HttpServletRequest m_request;
        private final Throwable m_exception;
        private final Locale m_locale;
        private final List<Object> m_parameters = new ArrayList<>();
        private final HttpHeaders m_headers = new HttpHeaders();

        ErrorResponseBuilder(HttpServletRequest request, Throwable exception, Locale locale) {
            m_request = request;
            m_exception = exception;
            m_locale = locale;
        }

        /**
         * Adds a parameter of the message.
         */
        public ErrorResponseBuilder withParameter(Object parameter) {
            m_parameters.add(parameter);
            return this;
        }

        public ErrorResponseBuilder withParameters(Object... parameters) {
            m_parameters.addAll(Arrays.asList(parameters));
            return this;
        }

        public ErrorResponseBuilder withHeader(String name, String value) {
            m_headers.add(name, value);
            return this;
        }

        /**
         * @return the response with the status
         */
        public ResponseEntity<ErrorResource> withStatus(HttpStatus status) {
            ErrorResource resource = new ErrorResource(status.value(), m_messageSource.getLocalizedExceptionMessage(m_exception, m_locale, m_parameters.toArray()));
            String url = m_request.getRequestURL() + (m_request.getQueryString() == null ? "" : "?" + m_request.getQueryString());
            resource.add(new Link(url));
            return new ResponseEntity<>(resource, m_headers, status);
        }
    }
}
