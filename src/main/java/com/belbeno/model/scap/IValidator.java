package com.belbeno.model.scap;

public interface IValidator {
}
