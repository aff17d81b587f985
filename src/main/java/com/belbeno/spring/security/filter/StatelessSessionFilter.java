package com.belbeno.spring.security.filter;

public class StatelessSessionFilter {
}
