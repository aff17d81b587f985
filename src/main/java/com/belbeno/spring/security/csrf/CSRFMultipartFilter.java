package com.belbeno.spring.security.csrf;

public class CSRFMultipartFilter {
}
