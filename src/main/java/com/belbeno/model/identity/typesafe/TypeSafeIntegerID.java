package com.belbeno.model.identity.typesafe;

/**
 * A type-safe identifier that wraps a Integer.
 */
public class TypeSafeIntegerID extends TypeSafeID<Integer> {

    private static final long serialVersionUID = 1L;

    protected TypeSafeIntegerID() {
    }

    public TypeSafeIntegerID(Integer id) {
        super(id);
    }
}
