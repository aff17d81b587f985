package com.belbeno.spring.mvc.resource;

public class GZIPResource {
}
