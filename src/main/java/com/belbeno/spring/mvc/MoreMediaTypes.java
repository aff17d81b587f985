package com.belbeno.spring.mvc;

public class MoreMediaTypes {
}
