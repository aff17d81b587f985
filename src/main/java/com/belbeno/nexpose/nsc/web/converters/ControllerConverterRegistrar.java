package com.belbeno.nexpose.nsc.web.converters;

import com.belbeno.spring.mvc.converter.IConversionRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.convert.converter.Converter;
import org.springframework.format.FormatterRegistry;

/**
 * Registers the converters that the console's controllers reach through the web conversion
 * service (controller/converter); the controllers' bean file gives them with what they use.
 */
public class ControllerConverterRegistrar implements IConversionRegistrar {
  private List<Converter<?, ?>> m_converters = new ArrayList<>();

  public void setConverters(List<Converter<?, ?>> converters) {
    m_converters = converters;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public void registerConverters(FormatterRegistry registry) {
    // Spring derives each converter's source and target types from its class's generic
    // declaration.
    m_converters.forEach(c -> registry.addConverter((Converter) c));
  }
}
