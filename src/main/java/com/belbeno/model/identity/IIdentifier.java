package com.belbeno.model.identity;

public interface IIdentifier {
}
