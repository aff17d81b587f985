package com.belbeno.spring.jdbc.query.parameters;

import java.util.List;

/**
 * Makes the query parameters of a batch of values, one set a value.
 *
 * @param <T> the value type
 */
public interface IQueryBatchParameterFactory<T> {

    List<Parameters> batchParameters(Iterable<? extends T> values);
}
