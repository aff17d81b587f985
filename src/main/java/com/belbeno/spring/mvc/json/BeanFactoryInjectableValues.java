package com.belbeno.spring.mvc.json;

import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.InjectableValues;

import org.springframework.beans.factory.BeanFactory;

/**
 * Injects the beans of a bean factory into the objects that Jackson reads: a value ID that names
 * a bean gives that bean, else the bean of the property's type.
 *
 * @param <T> the bean factory type
 */
public class BeanFactoryInjectableValues<T extends BeanFactory> extends InjectableValues {

    private final T m_beanFactory;

    public BeanFactoryInjectableValues(T beanFactory) {
        m_beanFactory = beanFactory;
    }

    @Override
    public Object findInjectableValue(Object valueId, DeserializationContext context, BeanProperty forProperty, Object beanInstance) {
        if (valueId instanceof String && m_beanFactory.containsBean((String) valueId)) {
            return m_beanFactory.getBean((String) valueId);
        }
        return m_beanFactory.getBean(forProperty.getType().getRawClass());
    }
}
