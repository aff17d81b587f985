package com.belbeno.nexpose.nsc.web.converters;

import com.belbeno.lang.Collections;
import com.belbeno.spring.mvc.converter.IConversionRegistrar;

import java.util.List;

import org.springframework.core.convert.converter.Converter;
import org.springframework.format.FormatterRegistry;

/**
 * Registrar used to register converters with the web converter service for asset related models
 * which require conversion when binding to controllers.
 */
public class AssetModelConverterRegistrar implements IConversionRegistrar {
  /**
   * Each registrar instance builds its own list in the instance initializer.
   */
  private List<Converter<?, ?>> m_converters;

  {
    // Both directions are listed for each type, so bound values can be read from text and rendered
    // back.
    m_converters = Collections.listOf(
        new IPAddressToStringConverter(),
        new MACAddressToStringConverter(),
        new StringToIPAddressConverter(),
        new StringToMACAddressConverter());

  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public void registerConverters(FormatterRegistry registry) {
    // Spring derives each converter's source and target types from its class's generic
    // declaration.
    m_converters.forEach(c -> registry.addConverter((Converter) c));
  }
}
