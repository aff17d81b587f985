package com.belbeno.spring.mvc.request;

public interface IServerHttpRequestProvider {
}
