package com.belbeno.spring.rest.controller;

public class RESTController {
}
