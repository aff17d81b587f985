package com.belbeno.spring.jdbc.query.parameters;

import com.belbeno.model.identity.typesafe.TypeSafeID;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.BasePolicyObjectID;
import com.belbeno.multitenant.user.IUserIDProvider;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * The named parameters of a query. {@code set} calls chain; a type-safe identifier is bound as
 * the value that it wraps, and a user ID provider as the ID of the current user.
 */
public class Parameters extends MapSqlParameterSource {

    /** The parameter that limits the rows of a page. */
    public static final String LIMIT = "limit";
    /** The parameter that skips the rows of the pages before. */
    public static final String OFFSET = "offset";

    /**
     * @return new, empty parameters
     */
    public static <K extends String, V> Parameters params() {
        return new Parameters();
    }

    /**
     * @return new parameters that hold the given values
     */
    public static <K extends String, V> Parameters params(Map<K, V> values) {
        Parameters parameters = new Parameters();
        for (Map.Entry<K, V> entry : values.entrySet()) {
            parameters.set(entry.getKey(), entry.getValue());
        }
        return parameters;
    }

    /**
     * @return new, empty parameters, for a query that takes none
     */
    public static Parameters noParams() {
        return new Parameters();
    }

    /**
     * @return the value to bind: the wrapped value of a type-safe identifier, a silo ID or a policy
     *         object's ID (its name), the current user's ID of a user ID provider, else the value itself
     */
    private static Object unwrap(Object value) {
        Object bound = value instanceof IUserIDProvider ? ((IUserIDProvider) value).getID() : value;
        if (bound instanceof SiloID) {
            return ((SiloID) bound).getID();
        }
        if (bound instanceof BasePolicyObjectID) {
            return ((BasePolicyObjectID) bound).getID();
        }
        return bound instanceof TypeSafeID ? ((TypeSafeID<?>) bound).getID() : bound;
    }

    public Parameters set(String name, Object value) {
        super.addValue(name, unwrap(value));
        return this;
    }

    public Parameters set(String name, Object value, int sqlType) {
        super.addValue(name, unwrap(value), sqlType);
        return this;
    }

    /**
     * Sets a collection, whose values a query takes in an IN list.
     */
    public Parameters setCollection(String name, Collection<?> values) {
        List<Object> unwrapped = new ArrayList<>();
        for (Object value : values) {
            unwrapped.add(unwrap(value));
        }
        return set(name, unwrapped);
    }

    /**
     * Sets the values as one SQL array, which a query takes with {@code = ANY(:name)}.
     */
    public Parameters setArray(String name, Collection<?> values) {
        List<Object> unwrapped = new ArrayList<>();
        for (Object value : values) {
            unwrapped.add(unwrap(value));
        }
        Object array;
        if (!unwrapped.isEmpty() && unwrapped.stream().allMatch(Long.class::isInstance)) {
            array = unwrapped.stream().mapToLong(Long.class::cast).toArray();
        } else if (!unwrapped.isEmpty() && unwrapped.stream().allMatch(Integer.class::isInstance)) {
            array = unwrapped.stream().mapToInt(Integer.class::cast).toArray();
        } else {
            array = unwrapped.stream().map(String::valueOf).toArray(String[]::new);
        }
        return set(name, array, Types.ARRAY);
    }

    /**
     * Sets the {@link #LIMIT} and {@link #OFFSET} of the page.
     */
    public Parameters set(Pageable pageable) {
        set(LIMIT, pageable.getPageSize());
        return set(OFFSET, pageable.getOffset());
    }

    @Override
    public Parameters addValue(String name, Object value) {
        return set(name, value);
    }

    @Override
    public Parameters addValue(String name, Object value, int sqlType) {
        return set(name, value, sqlType);
    }
}
