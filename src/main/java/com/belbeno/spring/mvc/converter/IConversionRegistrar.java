package com.belbeno.spring.mvc.converter;

import org.springframework.format.FormatterRegistry;

/**
 * Registers converters with the conversion service of the web application.
 */
public interface IConversionRegistrar {

    void registerConverters(FormatterRegistry registry);
}
