package com.belbeno.spring.mvc.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Type;

import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.mvc.condition.RequestCondition;

/**
 * A JSON converter, with its own object mapper, for the requests that a condition matches only.
 */
public class PathRestrictedMappingJackson2HttpMessageConverter extends MappingJackson2HttpMessageConverter {

    private final RequestCondition<?> m_condition;

    public PathRestrictedMappingJackson2HttpMessageConverter(RequestCondition<?> condition, ObjectMapper objectMapper) {
        super(objectMapper);
        m_condition = condition;
    }

    /**
     * @return whether the current request matches the condition; false outside of a request
     */
    protected boolean isCurrentRequestMatching() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        return attributes instanceof ServletRequestAttributes
            && m_condition.getMatchingCondition(((ServletRequestAttributes) attributes).getRequest()) != null;
    }

    @Override
    public boolean canRead(Type type, Class<?> contextClass, MediaType mediaType) {
        return isCurrentRequestMatching() && super.canRead(type, contextClass, mediaType);
    }

    @Override
    public boolean canWrite(Class<?> clazz, MediaType mediaType) {
        return isCurrentRequestMatching() && super.canWrite(clazz, mediaType);
    }

    @Override
    public boolean canWrite(Type type, Class<?> clazz, MediaType mediaType) {
        return isCurrentRequestMatching() && super.canWrite(type, clazz, mediaType);
    }
}
