package com.belbeno.model.scap;

public enum SupportedSchema {
}
