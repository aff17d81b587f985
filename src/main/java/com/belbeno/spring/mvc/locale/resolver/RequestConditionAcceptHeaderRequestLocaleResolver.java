package com.belbeno.spring.mvc.locale.resolver;

public class RequestConditionAcceptHeaderRequestLocaleResolver {
}
