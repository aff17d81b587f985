package com.belbeno.spring.mvc.filter;

public class ResponseHeadersFilter {
}
