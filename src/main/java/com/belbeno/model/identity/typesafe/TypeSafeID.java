package com.belbeno.model.identity.typesafe;

public class TypeSafeID<T> {
}
