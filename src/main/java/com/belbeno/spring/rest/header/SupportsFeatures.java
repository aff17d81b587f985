package com.belbeno.spring.rest.header;

public class SupportsFeatures {
}
