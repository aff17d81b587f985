package com.belbeno.spring.mvc.handler;

public class StaticResourceHandler {
}
