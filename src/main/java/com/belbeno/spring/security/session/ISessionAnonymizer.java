package com.belbeno.spring.security.session;

public interface ISessionAnonymizer {
}
