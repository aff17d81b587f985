package com.belbeno.spring.jdbc.query.parameters;

public interface IQueryBatchParameterFactory<T> {
}
