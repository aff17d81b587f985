package com.belbeno.nexpose.nsc.web.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.belbeno.nexpose.nsc.web.config.LocalizationConfig;

import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.junit.jupiter.api.Test;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * What a console page answers when its handler fails: the error page, included with the status
 * that the failure calls for and the failure's message; nothing for a client that went away.
 */
class DefaultExceptionHandlerTest
{
    private final Map<String, Object> m_attributes = new HashMap<>();
    private final List<String> m_answer = new ArrayList<>();

    private String fail(Exception failure)
    {
        m_attributes.clear();
        m_answer.clear();
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                switch (method.getName())
                {
                    case "getRequestURI":
                        return "/site/config.jsp";
                    case "setAttribute":
                        m_attributes.put((String) args[0], args[1]);
                        return null;
                    case "getAttribute":
                        return m_attributes.get(args[0]);
                    case "getRequestDispatcher":
                        return (RequestDispatcher) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { RequestDispatcher.class },
                            (p, m, a) -> m_answer.add("include " + args[0]) ? null : null);
                    default:
                        return null;
                }
            });
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                if (method.getName().equals("setStatus") || method.getName().equals("setContentType"))
                    m_answer.add(String.valueOf(args[0]));
                return null;
            });
        assertNotNull(new DefaultExceptionHandler(new SessionLocaleResolver(), new LocalizationConfig().messageSource())
            .resolveException(request, response, null, failure));
        return String.join(" ", m_answer);
    }

    @Test
    void answersEachFailureWithItsStatusAndTheErrorPage()
    {
        assertEquals("403 text/html include /exceptionHandler.jsp", fail(new AccessDeniedException("no site access")));
        assertEquals("no site access", m_attributes.get("errorText"));
        assertEquals(403, m_attributes.get("errorCode"));
        assertEquals("/site/config.jsp", m_attributes.get("errorPage"));

        assertEquals("401 text/html include /exceptionHandler.jsp", fail(new BadCredentialsException("bad password")));
        assertEquals("404 text/html include /exceptionHandler.jsp", fail(new FileNotFoundException("report.pdf")));
        assertEquals("405 text/html include /exceptionHandler.jsp", fail(new HttpRequestMethodNotSupportedException("DELETE")));
        assertEquals("400 text/html include /exceptionHandler.jsp", fail(new MissingServletRequestParameterException("siteid", "int")));
        assertEquals("500 text/html include /exceptionHandler.jsp", fail(new IllegalStateException("broken")));
        assertEquals("broken", m_attributes.get("errorText"));

        // a client that closed its connection gets nothing
        assertEquals("", fail(new ClientAbortException("gone")));
    }
}
