package com.belbeno.spring.security.matcher;

public class RequestMatcherFactory {
}
