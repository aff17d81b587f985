package com.belbeno.spring.mvc.error;

public class FilteredExceptionHandlerExceptionResolver {
}
