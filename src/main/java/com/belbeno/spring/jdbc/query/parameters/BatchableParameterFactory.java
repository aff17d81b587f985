package com.belbeno.spring.jdbc.query.parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter factory whose batches hold the parameters of each value in turn.
 *
 * @param <T> the value type
 */
public abstract class BatchableParameterFactory<T> implements IQueryParameterFactory<T>, IQueryBatchParameterFactory<T> {

    @Override
    public List<Parameters> batchParameters(Iterable<? extends T> values) {
        List<Parameters> parameters = new ArrayList<>();
        if (values != null) {
            for (T value : values) {
                parameters.add(newParameters(value));
            }
        }
        return parameters;
    }
}
