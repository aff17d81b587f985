package com.belbeno.spring.mvc.json;

public class BeanFactoryInjectableValues<T> {
}
