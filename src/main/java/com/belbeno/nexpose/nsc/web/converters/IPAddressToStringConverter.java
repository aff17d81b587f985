/*
 * Renders an IPAddress as text for Spring data binding using its toString form;
 * AssetModelConverterRegistrar registers it.
 */
package com.belbeno.nexpose.nsc.web.converters;

import com.belbeno.model.asset.types.IPAddress;

import org.springframework.core.convert.converter.Converter;

/**
 * Spring converter from IPAddress objects to String.
 */
public class IPAddressToStringConverter implements Converter<IPAddress, String> {
  @Override
  public String convert(IPAddress source) {
    return source.toString();
  }
}
