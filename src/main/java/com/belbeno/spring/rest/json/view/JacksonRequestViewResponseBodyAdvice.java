package com.belbeno.spring.rest.json.view;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJacksonValue;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.AbstractMappingJacksonResponseBodyAdvice;

/**
 * Writes a JSON response in the view that the request names in its {@value #VIEW_PARAMETER}
 * parameter; without one, all properties are written.
 */
@ControllerAdvice
public class JacksonRequestViewResponseBodyAdvice extends AbstractMappingJacksonResponseBodyAdvice {

    /** The request parameter that names the view. */
    public static final String VIEW_PARAMETER = "view";

    private final IPropertyViewProvider m_viewProvider;

    public JacksonRequestViewResponseBodyAdvice(IPropertyViewProvider viewProvider) {
        m_viewProvider = viewProvider;
    }

    @Override
    protected void beforeBodyWriteInternal(MappingJacksonValue bodyContainer, MediaType contentType, MethodParameter returnType,
                                           ServerHttpRequest request, ServerHttpResponse response) {
        if (!(request instanceof ServletServerHttpRequest)) {
            return;
        }
        HttpServletRequest servletRequest = ((ServletServerHttpRequest) request).getServletRequest();
        String name = servletRequest.getParameter(VIEW_PARAMETER);
        if (name == null) {
            return;
        }
        for (IPropertyView view : m_viewProvider.getViews()) {
            if (view.getName().equalsIgnoreCase(name)) {
                bodyContainer.setSerializationView(view.getClass());
                return;
            }
        }
    }
}
