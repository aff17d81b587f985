package com.belbeno.spring.hateoas.rel;

public class StaticRelProvider {
}
