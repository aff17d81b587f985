package com.belbeno.spring.mvc.request;

import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Gives the request that Spring's request context holds for the current thread.
 */
public class RequestContextServerHttpRequestProvider implements IServerHttpRequestProvider {

    @Override
    public ServletServerHttpRequest getRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes) {
            return new ServletServerHttpRequest(((ServletRequestAttributes) attributes).getRequest());
        }
        return null;
    }
}
