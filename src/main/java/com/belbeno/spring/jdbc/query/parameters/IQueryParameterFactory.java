package com.belbeno.spring.jdbc.query.parameters;

/**
 * Makes the query parameters of one value.
 *
 * @param <T> the value type
 */
public interface IQueryParameterFactory<T> {

    Parameters newParameters(T value);
}
