package com.belbeno.spring.jdbc.query.parameters;

public interface IQueryParameterFactory<T> {
}
