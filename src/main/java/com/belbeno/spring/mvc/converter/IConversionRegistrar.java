package com.belbeno.spring.mvc.converter;

public interface IConversionRegistrar {
}
