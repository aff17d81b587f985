/*
 * Renders a MACAddress for Spring binding in its colon notation, the counterpart of
 * StringToMACAddressConverter.
 */
package com.belbeno.nexpose.nsc.web.converters;

import com.belbeno.model.asset.types.MACAddress;

import org.springframework.core.convert.converter.Converter;

/**
 * Spring converter from MACAddress objects to String.
 */
public class MACAddressToStringConverter implements Converter<MACAddress, String> {
  @Override
  public String convert(MACAddress source) {
    return source.colonNotation();
  }
}
