package com.belbeno.spring.rest.error.response.naming;

import com.belbeno.spring.hateoas.version.IVersion;
import com.belbeno.spring.hateoas.version.SupportedVersionProcessor;
import com.belbeno.spring.rest.json.JacksonRESTIntrospector;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;

import java.lang.reflect.Method;

/**
 * Names properties as the REST object mapper writes them.
 */
public class JacksonNameResolver implements INameResolver {

    private final ObjectMapper m_objectMapper;

    /**
     * @param objectMapper the mapper whose names are given; the REST introspector is set on a copy
     *        of it, so that the names follow the resources' annotations
     */
    public <V extends IVersion<V>> JacksonNameResolver(ObjectMapper objectMapper, SupportedVersionProcessor<V> versionProcessor,
                                                       JacksonRESTIntrospector introspector) {
        m_objectMapper = objectMapper.copy().setAnnotationIntrospector(introspector);
    }

    /**
     * @return the name of the getter's property in JSON; its bean name where the mapper writes no
     *         property of it
     */
    @Override
    public String getName(Method getter) {
        BeanDescription description = m_objectMapper.getSerializationConfig().introspect(m_objectMapper.constructType(getter.getDeclaringClass()));
        for (BeanPropertyDefinition property : description.findProperties()) {
            AnnotatedMethod method = property.getGetter();
            if (method != null && method.getAnnotated().equals(getter)) {
                return property.getName();
            }
        }
        String bean = getter.getName().replaceFirst("^(get|is)", "");
        return bean.isEmpty() ? getter.getName() : Character.toLowerCase(bean.charAt(0)) + bean.substring(1);
    }
}
