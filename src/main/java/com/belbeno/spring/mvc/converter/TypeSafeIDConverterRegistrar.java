package com.belbeno.spring.mvc.converter;

public class TypeSafeIDConverterRegistrar {
}
