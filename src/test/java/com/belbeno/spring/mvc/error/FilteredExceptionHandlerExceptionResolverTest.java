package com.belbeno.spring.mvc.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.belbeno.nex.cmd.NoSuchCommandException;
import com.belbeno.nexpose.nsc.api.administration.AdministrationResourceController;
import com.belbeno.spring.rest.error.RESTException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.objenesis.ObjenesisStd;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.support.StaticWebApplicationContext;
import org.springframework.web.method.HandlerMethod;

/**
 * An unknown console command: the commands controller's handler answers it with a RESTException,
 * which the handler of that exception answers with its status.
 */
class FilteredExceptionHandlerExceptionResolverTest
{
    /** Answers a RESTException with its status and message, as the API's error handler does. */
    @ControllerAdvice
    public static class RESTExceptionAdvice
    {
        @ExceptionHandler(RESTException.class)
        public void handle(RESTException exception, HttpServletResponse response) throws Exception
        {
            response.sendError(exception.getStatus().value(), exception.getMessage());
        }
    }

    @Test
    void anUnknownCommandIsABadRequestWithTheCommand() throws Exception
    {
        StaticWebApplicationContext context = new StaticWebApplicationContext();
        context.registerSingleton("advice", RESTExceptionAdvice.class);
        context.refresh();
        FilteredExceptionHandlerExceptionResolver resolver = new FilteredExceptionHandlerExceptionResolver(null, null,
            Collections.singletonList(new StringHttpMessageConverter()), new String[] { "/data/**" });
        resolver.setApplicationContext(context);
        resolver.afterPropertiesSet();

        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                switch (method.getName())
                {
                    case "getRequestURI":
                        return "/api/3/administration/commands";
                    case "getContextPath":
                        return "";
                    default:
                        return null;
                }
            });
        List<Object> answer = new ArrayList<>();
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                if (method.getName().equals("sendError"))
                    Collections.addAll(answer, args);
                return null;
            });
        // The handlers use nothing of the controller's links, so it is made without them.
        HandlerMethod handler = new HandlerMethod(new ObjenesisStd().newInstance(AdministrationResourceController.class),
            AdministrationResourceController.class.getMethod("commandsExecute", String.class));

        assertNotNull(resolver.resolveException(request, response, handler, new NoSuchCommandException("ver bogus")));
        assertEquals(List.of(400, "ver bogus"), answer);
    }
}
