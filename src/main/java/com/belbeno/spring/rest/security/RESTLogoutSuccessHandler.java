package com.belbeno.spring.rest.security;

public class RESTLogoutSuccessHandler {
}
