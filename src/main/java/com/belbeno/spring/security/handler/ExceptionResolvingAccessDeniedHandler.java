package com.belbeno.spring.security.handler;

public class ExceptionResolvingAccessDeniedHandler {
}
