package com.belbeno.spring.mvc.request;

public class RequestContextServerHttpRequestProvider {
}
