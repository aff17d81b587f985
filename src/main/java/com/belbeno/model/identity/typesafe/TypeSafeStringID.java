package com.belbeno.model.identity.typesafe;

/**
 * A type-safe identifier that wraps a String.
 */
public class TypeSafeStringID extends TypeSafeID<String> {

    private static final long serialVersionUID = 1L;

    protected TypeSafeStringID() {
    }

    public TypeSafeStringID(String id) {
        super(id);
    }
}
