package com.belbeno.spring.rest.auth;

public class ExceptionResolvingAuthenticationEntryPoint {
}
