package com.belbeno.spring.jdbc.query.parameters;

public class BatchableParameterFactory<T> {
}
