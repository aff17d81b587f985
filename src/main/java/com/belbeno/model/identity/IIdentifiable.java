package com.belbeno.model.identity;

public interface IIdentifiable<T> {
}
