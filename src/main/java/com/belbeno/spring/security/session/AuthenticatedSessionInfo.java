package com.belbeno.spring.security.session;

public class AuthenticatedSessionInfo {
}
