package com.belbeno.model.identity.typesafe;

public class TypeSafeLongID {
}
