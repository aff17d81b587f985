package com.belbeno.spring.jdbc.query;

import com.belbeno.model.identity.typesafe.TypeSafeID;

import java.util.LinkedHashMap;

/**
 * The variables that are put into the text of a query before it runs, by name. {@code set}
 * calls chain, and a type-safe identifier stands for the value that it wraps.
 */
public class Variables extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * @return new, empty variables
     */
    public static Variables vars() {
        return new Variables();
    }

    public Variables set(String name, Object value) {
        put(name, value instanceof TypeSafeID ? ((TypeSafeID<?>) value).getID() : value);
        return this;
    }
}
