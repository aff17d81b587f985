/*
 * Builds a MACAddress from bound request text through its String constructor, which alone decides
 * how input is parsed or rejected.
 */
package com.belbeno.nexpose.nsc.web.converters;

import com.belbeno.model.asset.types.MACAddress;

import org.springframework.core.convert.converter.Converter;

/**
 * Spring converter from String to MACAddress objects.
 */
public class StringToMACAddressConverter implements Converter<String, MACAddress> {
  @Override
  public MACAddress convert(String source) {
    return new MACAddress(source);
  }
}
