package com.belbeno.spring.mvc.request.condition;

public class RequestConditionFactory {
}
