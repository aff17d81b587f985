package com.belbeno.spring.rest.json.view;

public class JacksonRequestViewResponseBodyAdvice {
}
