package com.belbeno.spring.mvc.converter;

import com.belbeno.model.identity.typesafe.TypeSafeID;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Set;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.format.FormatterRegistry;

/**
 * Registers the conversions of type-safe identifiers: an identifier is written as the value that
 * it wraps, and read through the constructor of its class that takes one Integer, Long or
 * String, or one int or long.
 */
public class TypeSafeIDConverterRegistrar implements IConversionRegistrar {

    @Override
    public void registerConverters(FormatterRegistry registry) {
        registry.addConverter(new GenericConverter() {
            @Override
            public Set<ConvertiblePair> getConvertibleTypes() {
                return Collections.singleton(new ConvertiblePair(TypeSafeID.class, String.class));
            }

            @Override
            public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
                return source == null ? null : String.valueOf(((TypeSafeID<?>) source).getID());
            }
        });
        registry.addConverter(new GenericConverter() {
            @Override
            public Set<ConvertiblePair> getConvertibleTypes() {
                return Collections.singleton(new ConvertiblePair(String.class, TypeSafeID.class));
            }

            @Override
            public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
                if (source == null || ((String) source).isEmpty()) {
                    return null;
                }
                return newID(targetType.getType(), ((String) source).trim());
            }
        });
    }

    private static Object newID(Class<?> type, String text) {
        for (Class<?> valueType : new Class<?>[] {Integer.class, Long.class, String.class, int.class, long.class}) {
            try {
                Constructor<?> constructor = type.getConstructor(valueType);
                Object value = valueType == Integer.class || valueType == int.class ? Integer.valueOf(text)
                        : valueType == Long.class || valueType == long.class ? (Object) Long.valueOf(text) : text;
                return constructor.newInstance(value);
            } catch (NoSuchMethodException e) {
                // try the next value type
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new IllegalArgumentException("Cannot make a " + type.getSimpleName() + " of " + text, e);
            }
        }
        throw new IllegalArgumentException("No constructor of " + type.getName() + " takes one Integer, Long, String, int or long.");
    }
}
