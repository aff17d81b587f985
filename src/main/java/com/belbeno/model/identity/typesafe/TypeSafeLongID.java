package com.belbeno.model.identity.typesafe;

/**
 * A type-safe identifier that wraps a Long.
 */
public class TypeSafeLongID extends TypeSafeID<Long> {

    private static final long serialVersionUID = 1L;

    protected TypeSafeLongID() {
    }

    public TypeSafeLongID(Long id) {
        super(id);
    }
}
