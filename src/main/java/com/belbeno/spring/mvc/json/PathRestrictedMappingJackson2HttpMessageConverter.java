package com.belbeno.spring.mvc.json;

public class PathRestrictedMappingJackson2HttpMessageConverter {
}
