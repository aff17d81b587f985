package com.belbeno.spring.security.handler;

public class ExceptionResolvingAuthenticationFailureHandler {
}
