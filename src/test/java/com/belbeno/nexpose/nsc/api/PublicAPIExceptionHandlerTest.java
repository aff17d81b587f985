package com.belbeno.nexpose.nsc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.nexpose.nsc.http.IVirtualHost;
import com.belbeno.spring.rest.error.resource.ErrorResource;
import com.belbeno.spring.rest.error.response.ErrorResponseBuilderFactory;

import java.lang.reflect.Proxy;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.TypeMismatchException;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.method.annotation.ExceptionHandlerMethodResolver;
import org.springframework.web.servlet.NoHandlerFoundException;

/**
 * The status and JSON error body that /api/3 and /api/experimental answer a failure with: the
 * handler method that Spring picks for the exception, as the console's resolver does.
 */
class PublicAPIExceptionHandlerTest
{
    private static String answer(Exception failure) throws Exception
    {
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class },
            (proxy, method, args) -> method.getName().equals("getRequestURL") ? new StringBuffer("https://127.0.0.1/api/3/x") : null);
        IVirtualHost virtualHost = (IVirtualHost) Proxy.newProxyInstance(IVirtualHost.class.getClassLoader(),
            new Class<?>[] { IVirtualHost.class }, (proxy, method, args) -> null);
        PublicAPIExceptionHandler handler = new PublicAPIExceptionHandler(new ErrorResponseBuilderFactory(new StaticMessageSource(), null), null, virtualHost);

        ResponseEntity<?> response = (ResponseEntity<?>) new ExceptionHandlerMethodResolver(PublicAPIExceptionHandler.class)
            .resolveMethod(failure).invoke(handler, request, failure, Locale.US);
        ErrorResource body = (ErrorResource) response.getBody();
        assertEquals(String.valueOf(response.getStatusCodeValue()), body.getStatus());
        return body.getStatus() + " " + body.getMessage();
    }

    @Test
    void answersAnUnmappedPathWith404AndAValueThatDoesNotConvertWith400() throws Exception
    {
        assertEquals("404 No handler found for GET /api/3/foo", answer(new NoHandlerFoundException("GET", "/api/3/foo", new HttpHeaders())));
        assertEquals("400 Failed to convert value of type 'java.lang.String' to required type 'java.lang.Long'",
            answer(new TypeMismatchException("abc", Long.class)));
        assertEquals("500 boom", answer(new IllegalStateException("boom")));
    }
}
