package com.belbeno.spring.rest.controller;

public class URLVersionedController<T> {
}
