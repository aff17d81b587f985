package com.belbeno.spring.rest.media;

public class RESTMediaTypes {
}
