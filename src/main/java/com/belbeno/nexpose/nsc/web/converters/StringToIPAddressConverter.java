/*
 * Builds an IPAddress from bound request text through its String constructor, which alone decides
 * how input is parsed or rejected.
 */
package com.belbeno.nexpose.nsc.web.converters;

import com.belbeno.model.asset.types.IPAddress;

import org.springframework.core.convert.converter.Converter;

/**
 * Spring converter from String to IPAddress objects.
 */
public class StringToIPAddressConverter implements Converter<String, IPAddress> {
  
  @Override
  public IPAddress convert(String source) {
    return new IPAddress(source);
  }
}
