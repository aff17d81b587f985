package com.belbeno.spring.mvc.locale;

public class LocalizedHTTPMessageConverter {
}
