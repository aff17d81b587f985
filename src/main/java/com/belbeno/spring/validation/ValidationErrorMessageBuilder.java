package com.belbeno.spring.validation;

public class ValidationErrorMessageBuilder {
}
